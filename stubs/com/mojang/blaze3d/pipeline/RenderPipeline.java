/* Stand-in for Minecraft: not the game's code, only what this mod calls. See README. */
package com.mojang.blaze3d.pipeline;

import java.util.List;

import net.minecraft.resources.Identifier;

/** A shader program as the game would compile it: sources, sampler names and uniform block names. */
public record RenderPipeline(Identifier location, String vertexSource, String fragmentSource,
                             List<String> samplers, List<String> uniformBlocks) {
    public RenderPipeline {
        samplers = List.copyOf(samplers);
        uniformBlocks = List.copyOf(uniformBlocks);
    }
}
