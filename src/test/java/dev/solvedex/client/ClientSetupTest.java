/*
 * Starts the game on Vulkan with shaders stored on, and checks four things: the stored setting is
 * rewritten to off and keeps the pack, one warning toast is shown, the switch is inactive, and the
 * backend decision is shown. The same settings on OpenGL serve as the contrast and stay on with no
 * toast.
 */
package dev.solvedex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvedex.TestPacks;
import dev.solvedex.config.OculusConfig;
import dev.solvedex.config.OculusConfigStore;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSetupTest {
    @Test
    void disabledBackendTurnsStoredShadersOffAndWarns(@TempDir Path dir) throws Exception {
        Path vulkanGame = TestPacks.gameWithSettings(dir.resolve("vulkan"), "Good", true);
        Main game = Main.start(vulkanGame, "Vulkan");

        // Read straight from the file, so this checks what was stored and not only what was shown.
        assertEquals(new OculusConfig(false, "Good"),
                new OculusConfigStore(vulkanGame.resolve("config/oculus.properties")).load());
        assertEquals(1, game.minecraft().gui.toastManager().shown().size());
        assertTrue(game.minecraft().gui.toastManager().shown().get(0).contains("Vulkan backend is not supported"));
        game.command("config");
        // The label reads OFF because the stored value was turned off, and the switch is inactive
        // because this backend has no pipeline.
        assertTrue(TestPacks.screen(game).contains("[Shaders: OFF] inactive"));
        assertTrue(TestPacks.screen(game).contains("Backend: Vulkan (VULKAN), decision DISABLE_VULKAN_UNSUPPORTED"));

        Path openGlGame = TestPacks.gameWithSettings(dir.resolve("opengl"), "Good", true);
        // A fresh game folder, so the Vulkan run's rewrite cannot affect this one.
        game = Main.start(openGlGame, "OpenGL");
        assertEquals(new OculusConfig(true, "Good"),
                new OculusConfigStore(openGlGame.resolve("config/oculus.properties")).load());
        assertTrue(game.minecraft().gui.toastManager().shown().isEmpty());
    }
}
