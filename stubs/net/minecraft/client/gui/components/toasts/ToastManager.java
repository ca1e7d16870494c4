/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Shows a toast by printing its resolved texts. */
public final class ToastManager {
    private final List<String> shown = new CopyOnWriteArrayList<>();

    public void addToast(SystemToast toast) {
        String text = toast.title().getString() + ": " + toast.message().getString();
        shown.add(text);
        System.out.println("[toast] " + text);
    }

    /** The texts of the toasts shown so far. */
    public List<String> shown() {
        return List.copyOf(shown);
    }
}
