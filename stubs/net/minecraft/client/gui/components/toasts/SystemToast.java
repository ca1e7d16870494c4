/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(SystemToastId id, Component title, Component message) {
    public record SystemToastId(long displayTime) {
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }
}
