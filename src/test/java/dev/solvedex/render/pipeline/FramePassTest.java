/*
 * Starts the game with a folder pack already chosen and shaders on, then checks two frames in a
 * row. Each frame must hold exactly one full-screen draw of that pack's final pipeline. The draw
 * writes into the main colour target, reads a copy of it plus the main depth, and carries a
 * uniform block filled from that frame's level state. Quitting must close every buffer and texture
 * the device made.
 */
package dev.solvedex.render.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.solvedex.TestPacks;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FramePassTest {
    @Test
    void eachFrameDrawsThePackWithThatFramesUniforms(@TempDir Path dir) throws Exception {
        TestPacks.folder(dir.resolve("shaderpacks/Good"), TestPacks.GOOD);
        // The settings file that gameWithSettings writes selects Good with shaders on, so the
        // pipeline is active from the first frame.
        Main game = Main.start(TestPacks.gameWithSettings(dir, "Good", true), "OpenGL");

        for (int frame = 0; frame < 2; frame++) {
            List<RenderPass.Draw> draws = game.frame();
            assertEquals(1, draws.size());
            RenderPass.Draw draw = draws.get(0);
            // Three vertices are enough for one triangle over the screen.
            assertEquals(3, draw.vertexCount());
            // The pipeline id uses the pack name in lower case: Good becomes good.
            assertEquals("oculus:pipeline/good/final", draw.pipeline().location().toString());
            assertEquals("Main colour", draw.target().label());
            // colortex0 reads a copy of the main colour, so the pass never samples the texture it
            // is drawing into.
            assertEquals("SolveDex colour copy", draw.samplers().get("colortex0").label());
            assertEquals("Main depth", draw.samplers().get("depthtex0").label());

            LevelRenderState state = game.levelRenderState();
            ByteBuffer block = draw.uniforms().get("OculusLegacyUniforms");
            // The layout is width at 0, height at 4, frame counter at 8 and world time at 12. The
            // camera vec3 is aligned to 16 and ends at 28, and the block is 32 bytes.
            assertEquals(32, block.limit());
            assertEquals(854.0F, block.getFloat(0));
            assertEquals(480.0F, block.getFloat(4));
            // The counter equals the loop index, so it starts at 0 and rises by one each frame.
            assertEquals(frame, block.getInt(8));
            // World time is the game time modulo one 24000-tick day.
            assertEquals(state.gameTime % 24_000L, block.getInt(12));
            assertEquals((float) state.cameraRenderState.pos.x, block.getFloat(16));
            assertEquals((float) state.cameraRenderState.pos.y, block.getFloat(20));
            assertEquals((float) state.cameraRenderState.pos.z, block.getFloat(24));
        }

        game.command("quit");
        // openObjects lists only labels that are not closed, so an empty list means quitting
        // closed everything.
        assertEquals(List.of(), RenderSystem.getDevice().openObjects());
    }
}
