/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A line of text. */
public final class StringWidget extends AbstractWidget {
    public StringWidget(Component message) {
        super(message);
    }
}
