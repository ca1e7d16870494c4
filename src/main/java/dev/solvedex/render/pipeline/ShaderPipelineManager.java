package dev.solvedex.render.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.solvedex.SolveDex;
import dev.solvedex.render.program.PackFinalProgram;
import dev.solvedex.render.program.PackProgramCompiler;
import dev.solvedex.render.program.PreparedPackPipeline;

/**
 * Holds the one active pack program and the state of the pipeline. Used on the render thread
 * only; a replaced or dropped program is closed.
 */
public final class ShaderPipelineManager {
    public enum State {
        /** No program, and nothing went wrong. */
        DISABLED,
        /** A program is active. */
        READY,
        /** No program, because the selected pack was refused. */
        REJECTED
    }

    private final PackProgramCompiler compiler;
    private PackFinalProgram activeProgram;
    private PreparedPackPipeline activePreparation;
    private State state = State.DISABLED;
    private String lastError = "";

    public ShaderPipelineManager(PackProgramCompiler compiler) {
        this.compiler = compiler;
    }

    /** Builds and installs the program; on failure the active program stays and lastError says why. */
    public boolean activate(PreparedPackPipeline prepared) {
        RenderSystem.assertOnRenderThread();
        PackFinalProgram program;
        try {
            program = compiler.build(prepared);
        } catch (RuntimeException exception) {
            SolveDex.LOGGER.error("Could not build shader pack '{}'", prepared.pack().id(), exception);
            lastError = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            return false;
        }
        install(program, prepared);
        state = State.READY;
        lastError = "";
        return true;
    }

    public void deactivate() {
        install(null, null);
        state = State.DISABLED;
        lastError = "";
    }

    /** Drops the active program and keeps the message. */
    public void reject(String message) {
        install(null, null);
        state = State.REJECTED;
        lastError = message;
    }

    /** Makes the fallback the active program again, keeping the message as the error. */
    public void restore(PreparedPackPipeline fallback, String message) {
        if (activePreparation != fallback && !activate(fallback)) {
            reject(message);
            return;
        }
        state = State.READY;
        lastError = message;
    }

    private void install(PackFinalProgram program, PreparedPackPipeline prepared) {
        if (activeProgram != null) {
            activeProgram.close();
        }
        activeProgram = program;
        activePreparation = prepared;
    }

    /** The program that the frame pass draws, or null when none is active. */
    public PackFinalProgram activeProgram() {
        return activeProgram;
    }

    public State state() {
        return state;
    }

    public String lastError() {
        return lastError;
    }

    public String activePackId() {
        return activeProgram == null ? "" : activeProgram.packId();
    }

    public void close() {
        deactivate();
    }
}
