package dev.solvedex.render.program;

import dev.solvedex.shaderpack.ShaderPackDescriptor;

/**
 * A pack's adapted final stage, made off the render thread. It holds no GPU object, so it can be
 * built into a program again later, as the fallback.
 */
public record PreparedPackPipeline(
        ShaderPackDescriptor pack,
        String vertexSource,
        LegacyFinalShaderAdapter.AdaptedShader fragment
) {
}
