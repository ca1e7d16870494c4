/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Records what a real pass would draw: pipeline, textures, uniform bytes and vertex count. */
public final class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTexture colorTarget;
    private final Consumer<Draw> recorder;
    private final Map<String, GpuTexture> samplers = new LinkedHashMap<>();
    private final Map<String, GpuBuffer> uniforms = new LinkedHashMap<>();
    private RenderPipeline pipeline;

    RenderPass(String label, GpuTexture colorTarget, Consumer<Draw> recorder) {
        this.label = label;
        this.colorTarget = colorTarget;
        this.recorder = recorder;
    }

    /** uniforms holds a copy of each bound buffer's bytes as they were at the draw. */
    public record Draw(String label, GpuTexture target, RenderPipeline pipeline, Map<String, GpuTexture> samplers,
                       Map<String, ByteBuffer> uniforms, int vertexCount) {
    }

    public void setPipeline(RenderPipeline renderPipeline) {
        pipeline = renderPipeline;
    }

    public void bindSampler(String name, GpuTexture texture) {
        samplers.put(name, texture);
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void draw(int firstVertex, int vertexCount) {
        if (pipeline == null) {
            throw new IllegalStateException("No pipeline set in " + label);
        }
        // A real pass refuses to draw with a sampler or uniform block of the pipeline left unbound.
        pipeline.samplers().stream().filter(name -> !samplers.containsKey(name)).findFirst().ifPresent(name -> {
            throw new IllegalStateException("Missing sampler " + name + " in " + label);
        });
        pipeline.uniformBlocks().stream().filter(name -> !uniforms.containsKey(name)).findFirst().ifPresent(name -> {
            throw new IllegalStateException("Missing uniform block " + name + " in " + label);
        });
        Map<String, ByteBuffer> bytes = new LinkedHashMap<>();
        uniforms.forEach((name, buffer) -> bytes.put(name, buffer.snapshot()));
        recorder.accept(new Draw(label, colorTarget, pipeline, Map.copyOf(samplers), bytes, vertexCount));
    }

    @Override
    public void close() {
    }
}
