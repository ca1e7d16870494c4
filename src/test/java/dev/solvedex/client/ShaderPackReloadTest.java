/*
 * Drives shader pack reloads and checks the pipeline state that follows. The first test shows that
 * a stored, enabled pack is active once the game starts. The second test selects packs one after
 * another on a service of its own, to cover four cases: a refused pack with nothing to fall back
 * to, a good pack, a refused pack while a good one is active, and a missing pack.
 */
package dev.solvedex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvedex.TestPacks;
import dev.solvedex.render.pipeline.ShaderPipelineManager.State;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackReloadTest {
    /**
     * Only the start of the message is compared, so any text the adapter adds after it does not
     * matter.
     */
    private static final String REFUSED = "Unsupported final-pass uniforms [float mysteryValue]";

    @Test
    void reloadActivatesTheSelectedPack(@TempDir Path dir) throws Exception {
        TestPacks.folder(dir.resolve("shaderpacks/Good"), TestPacks.GOOD);
        Main game = Main.start(TestPacks.gameWithSettings(dir, "Good", true), "OpenGL");

        game.command("config");
        assertTrue(TestPacks.screen(game).contains("Pipeline: READY, active pack: Good, drawing: yes"));
    }

    @Test
    void failedPreparationKeepsTheFallbackOrRejects(@TempDir Path dir) throws Exception {
        TestPacks.folder(dir.resolve("shaderpacks/Good"), TestPacks.GOOD);
        TestPacks.zip(dir.resolve("shaderpacks/Refused.zip"), TestPacks.REFUSED);
        // The game only supplies the packs folder here; the test makes and starts its own service
        // and drives reloads directly.
        Main.start(dir, "OpenGL");
        OculusClientService service = OculusClientService.createDefault();
        service.initializeOnRenderThread();

        // No program is active yet, so the refused pack leaves the pipeline REJECTED.
        select(service, "Refused.zip");
        assertEquals(State.REJECTED, service.pipelineState());
        assertTrue(service.pipelineError().startsWith(REFUSED), service.pipelineError());

        select(service, "Good");
        assertEquals(State.READY, service.pipelineState());
        assertEquals("", service.pipelineError());

        // With Good active, the refused pack falls back to Good: the state stays READY and the
        // refusal is kept as the error.
        select(service, "Refused.zip");
        assertEquals(State.READY, service.pipelineState());
        assertEquals("Good", service.activePackId());
        assertTrue(service.pipelineError().startsWith(REFUSED), service.pipelineError());

        // An id with no pack also keeps Good active and reports the missing id.
        select(service, "Gone");
        assertEquals("Good", service.activePackId());
        assertEquals("Selected shader pack 'Gone' was not found", service.pipelineError());
    }

    private static void select(OculusClientService service, String packId) {
        service.applySelection(packId, true);
        // The prepared result goes straight into applyReload, so each selection is complete before
        // the next assertion runs.
        service.applyReload(service.prepareReload());
    }
}
