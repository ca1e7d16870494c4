/*
 * Draws the manager's active program over the main colour target, on the render thread, once per
 * frame. Each run fills the uniform buffer, copies the colour target when a sampler reads COLOR,
 * opens a render pass on the target, binds every sampler by its meaning, draws three vertices, and
 * then calls finishFrame. The colour copy and the noise texture are made on first use and kept
 * across frames. The colour copy is remade when the target's size changes, and both are released
 * by close.
 */
package dev.solvedex.render.pipeline;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import dev.solvedex.render.program.LegacyFinalShaderAdapter;
import dev.solvedex.render.program.PackFinalProgram;
import dev.solvedex.render.program.PackProgramCompiler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraftforge.client.event.AddFramePassEvent;

/**
 * Draws the active pack program over the main render target as one fullscreen triangle.
 */
public final class OculusCompositePass implements AddFramePassEvent.FramePass, AutoCloseable {
    /**
     * Side in texels of the square noise texture, so it is 16 by 16.
     */
    private static final int NOISE_SIZE = 16;

    private final ShaderPipelineManager pipelineManager;
    /** The frame's colour as it was before this pass, since the pass draws into the target. */
    private GpuTexture colorCopy;
    /**
     * Made the first time a NOISE_FALLBACK sampler is bound, then kept until close.
     */
    private GpuTexture noiseFallback;

    public OculusCompositePass(ShaderPipelineManager pipelineManager) {
        this.pipelineManager = pipelineManager;
    }

    @Override
    public void execute(LevelRenderState levelRenderState) {
        RenderSystem.assertOnRenderThread();
        PackFinalProgram program = pipelineManager.activeProgram();
        // With no active program the pass does nothing, and the frame stays as the game drew it.
        if (program == null) {
            return;
        }
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        GpuDevice device = RenderSystem.getDevice();
        // Filled before the pass opens, with the target's current size; null for a program without
        // uniforms, and then no block is bound.
        GpuBuffer uniforms = program.hasUniforms()
                ? program.updateUniforms(levelRenderState, target.width, target.height)
                : null;
        // The copy is made only when some sampler reads COLOR, and before the pass opens, so that
        // it holds the image as it was before this draw.
        if (program.samplers().stream().anyMatch(sampler -> sampler.texture() == LegacyFinalShaderAdapter.TextureSemantic.COLOR)) {
            copyColor(device, target);
        }
        try (RenderPass pass = device.createRenderPass(() -> "SolveDex " + program.stageName(), target.getColorTexture())) {
            pass.setPipeline(program.pipeline());
            for (LegacyFinalShaderAdapter.SamplerBinding sampler : program.samplers()) {
                // The switch covers all three meanings; COLOR binds the copy, which this same
                // sampler list caused to be filled just above.
                pass.bindSampler(sampler.name(), switch (sampler.texture()) {
                    case COLOR -> colorCopy;
                    case DEPTH -> target.getDepthTexture();
                    case NOISE_FALLBACK -> noiseFallback(device);
                });
            }
            if (uniforms != null) {
                pass.setUniform(PackProgramCompiler.UNIFORM_BLOCK, uniforms);
            }
            // No vertex buffer: the adapted final.vsh derives the triangle from gl_VertexID.
            pass.draw(0, 3);
        } finally {
            // Runs in finally, so it happens even when binding or drawing throws; the
            // try-with-resources closes the render pass before this runs.
            program.finishFrame();
        }
    }

    private void copyColor(GpuDevice device, RenderTarget target) {
        GpuTexture source = target.getColorTexture();
        // Remade when missing or when the size differs, for example after a resize from 1920x1080
        // to 1280x720; the old texture is closed first, so it is not left open.
        if (colorCopy == null || colorCopy.getWidth() != source.getWidth() || colorCopy.getHeight() != source.getHeight()) {
            if (colorCopy != null) {
                colorCopy.close();
            }
            colorCopy = device.createTexture("SolveDex colour copy", source.getWidth(), source.getHeight());
        }
        // Copied on every frame that needs it, since the target changes each frame.
        device.copyTextureToTexture(source, colorCopy);
    }

    private GpuTexture noiseFallback(GpuDevice device) {
        if (noiseFallback == null) {
            noiseFallback = device.createTexture("SolveDex noise fallback", NOISE_SIZE, NOISE_SIZE);
        }
        return noiseFallback;
    }

    /** Releases the textures that the pass made. */
    @Override
    public void close() {
        // The fields are nulled, so a second close does nothing and a later execute makes new
        // textures.
        RenderSystem.assertOnRenderThread();
        if (colorCopy != null) {
            colorCopy.close();
            colorCopy = null;
        }
        if (noiseFallback != null) {
            noiseFallback.close();
            noiseFallback = null;
        }
    }
}
