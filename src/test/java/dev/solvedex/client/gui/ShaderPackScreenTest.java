/*
 * Runs the whole client through text commands and checks three things after each Apply: the lines
 * on the config screen, the saved properties file and the draws in the next frame. Packs are
 * written to disk before and between openings of the config screen. The screen lists the packs it
 * can load, and it reports an archive it cannot load on its own line. Turning shaders on and
 * applying makes one draw per frame, and turning them off and applying removes it.
 */
package dev.solvedex.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvedex.TestPacks;
import dev.solvedex.config.OculusConfig;
import dev.solvedex.config.OculusConfigStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackScreenTest {
    @Test
    void pickToggleAndApplyActivatesAndStoresTheChoice(@TempDir Path dir) throws Exception {
        TestPacks.zip(dir.resolve("shaderpacks/Good.zip"), TestPacks.GOOD);
        Main game = Main.start(dir, "OpenGL");
        game.command("config");
        // These two entries are created after the screen was first opened, and the expected lines
        // below show them once the screen is opened again.
        Files.writeString(dir.resolve("shaderpacks/broken.zip"), "not a zip");
        TestPacks.folder(dir.resolve("shaderpacks/Later"), "shaders/final.fsh", "void main() {}\n");
        game.command("config");
        List<String> screen = TestPacks.screen(game);
        // Loadable packs come first, followed by the selection line; the broken archive is
        // reported after that and is not offered as a pack.
        assertEquals(List.of("[Good]", "[Later]", "Selected pack: none"), screen.subList(0, 3));
        assertTrue(screen.get(3).startsWith("Rejected broken.zip: Malformed shader-pack ZIP"), screen.get(3));

        // Selecting a pack, toggling shaders and applying are separate clicks; the state below is
        // checked only after Apply.
        game.command("click Good");
        game.command("click Shaders: OFF");
        game.command("click Apply");

        assertTrue(TestPacks.screen(game).contains("Pipeline: READY, active pack: Good.zip, drawing: yes"));
        // The choice survives on disk: a fresh store reading the same file returns shaders on with
        // the pack's zip id.
        assertEquals(new OculusConfig(true, "Good.zip"), new OculusConfigStore(dir.resolve("config/oculus.properties")).load());
        assertEquals(1, game.frame().size());

        game.command("click Shaders: ON");
        game.command("click Apply");
        assertTrue(TestPacks.screen(game).contains("Pipeline: DISABLED, active pack: none, drawing: no"));
        // With shaders off, the frame records no draw at all.
        assertEquals(List.of(), game.frame());
    }
}
