/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /** An inactive widget cannot be pressed. */
    public boolean active = true;
    private final Component message;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }
}
