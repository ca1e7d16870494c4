/*
 * Turns a pack's final stage into something drawable, in two steps on two threads. prepare reads
 * final.vsh and final.fsh through the pack's file system, within the limits, runs both adapters
 * and returns strings with sampler and uniform lists and no GPU object. build then makes, on the
 * render thread, the render pipeline and, when uniforms exist, a ring buffer for them. prepare can
 * fail with IOException or ShaderCompatibilityException; build can throw runtime exceptions, which
 * ShaderPipelineManager.activate catches.
 */
package dev.solvedex.render.program;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.solvedex.SolveDex;
import dev.solvedex.shaderpack.PackFileSystem;
import dev.solvedex.shaderpack.ShaderPackDescriptor;
import dev.solvedex.shaderpack.ShaderPackLimits;
import dev.solvedex.shaderpack.ShaderSourceLoader;
import dev.solvedex.shaderpack.VirtualPath;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.resources.Identifier;

/**
 * Turns a pack's final.vsh and final.fsh into a PreparedPackPipeline off the render thread, and
 * that into a PackFinalProgram on it.
 */
public final class PackProgramCompiler {
    /** The name of the std140 block that LegacyFinalShaderAdapter declares. */
    public static final String UNIFORM_BLOCK = "OculusLegacyUniforms";
    /**
     * Used both in the pipeline's identifier path and as the program's stage name, which the
     * composite pass puts in its render pass label.
     */
    private static final String STAGE = "final";

    /**
     * Handed to both the pack reader and the source loader, so that they bound file counts and
     * sizes.
     */
    private final ShaderPackLimits limits;

    public PackProgramCompiler(ShaderPackLimits limits) {
        this.limits = limits;
    }

    /** Loads and adapts the pack's final stage; final.fsh is required, final.vsh optional. */
    public PreparedPackPipeline prepare(ShaderPackDescriptor pack)
            throws IOException, ShaderCompatibilityException {
        VirtualPath vertexPath = VirtualPath.parse("shaders/final.vsh");
        VirtualPath fragmentPath = VirtualPath.parse("shaders/final.fsh");
        // The pack's file system is closed as soon as both sources are loaded; the result keeps
        // only strings and lists.
        try (PackFileSystem files = pack.open(limits)) {
            ShaderSourceLoader loader = new ShaderSourceLoader(files, limits);
            // Without final.vsh the default source and outputs are used, so the fragment adapter
            // always gets a list of vertex outputs.
            LegacyFinalVertexAdapter.AdaptedVertex vertex = files.exists(vertexPath)
                    ? new LegacyFinalVertexAdapter().adapt(loader.load(vertexPath).source())
                    : new LegacyFinalVertexAdapter.AdaptedVertex(
                            LegacyFinalVertexAdapter.DEFAULT_SOURCE,
                            LegacyFinalVertexAdapter.DEFAULT_OUTPUTS);
            // final.fsh is loaded with no exists check, so a pack without it fails here rather
            // than getting a default.
            LegacyFinalShaderAdapter.AdaptedShader fragment = new LegacyFinalShaderAdapter()
                    .adapt(loader.load(fragmentPath).source(), vertex.outputs());
            return new PreparedPackPipeline(pack, vertex.source(), fragment);
        }
    }

    /** Creates the GPU side of a prepared pipeline. */
    public PackFinalProgram build(PreparedPackPipeline prepared) {
        RenderSystem.assertOnRenderThread();
        LegacyFinalShaderAdapter.AdaptedShader fragment = prepared.fragment();
        String packId = prepared.pack().id();
        // Identifier paths allow only [a-z0-9/._-], and pack ids are folder or file names.
        String location = "pipeline/" + packId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_")
                + "/" + STAGE;
        RenderPipeline pipeline = new RenderPipeline(
                Identifier.fromNamespaceAndPath(SolveDex.MOD_ID, location),
                prepared.vertexSource(),
                fragment.source(),
                fragment.samplers().stream().map(LegacyFinalShaderAdapter.SamplerBinding::name).toList(),
                fragment.uniforms().isEmpty() ? List.of() : List.of(UNIFORM_BLOCK)
        );
        // Sized from the uniform list; with no uniforms no buffer is made, and null is passed on.
        MappableRingBuffer uniformBuffer = fragment.uniforms().isEmpty()
                ? null
                : new MappableRingBuffer(
                        () -> "SolveDex legacy uniforms " + packId,
                        PackFinalProgram.uniformBufferSize(fragment.uniforms()));
        // The program receives the pipeline and the buffer; the manager closes it when replacing
        // or dropping it.
        return new PackFinalProgram(packId, STAGE, pipeline, fragment.samplers(), fragment.uniforms(), uniformBuffer);
    }
}
