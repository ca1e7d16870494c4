/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.common;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public final class MinecraftForge {
    private static volatile Function<Screen, Screen> configScreenFactory;

    private MinecraftForge() {
    }

    /** The factory makes the mod's config screen over the screen it was opened from. */
    public static void registerConfigScreen(Function<Screen, Screen> factory) {
        configScreenFactory = factory;
    }

    public static Function<Screen, Screen> configScreenFactory() {
        return configScreenFactory;
    }
}
