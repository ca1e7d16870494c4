/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Button extends AbstractWidget {
    private final OnPress onPress;

    public Button(Component message, OnPress onPress) {
        super(message);
        this.onPress = onPress;
    }

    public interface OnPress {
        void onPress(Button button);
    }

    /** Does nothing while the button is inactive. */
    public void onPress() {
        if (active) {
            onPress.onPress(this);
        }
    }
}
