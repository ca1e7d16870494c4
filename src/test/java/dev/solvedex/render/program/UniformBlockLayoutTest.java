/*
 * Checks that the uniform block size the program computes equals the bytes that updateUniforms
 * writes for a mix of scalars and 3-vectors. The shader is adapted first and then built with the
 * default vertex source on a device registered with RenderSystem. Offsets are read back from a
 * snapshot of the block for a fixed camera position at 640 by 360.
 */
package dev.solvedex.render.program;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.solvedex.shaderpack.ShaderPackDescriptor;
import dev.solvedex.shaderpack.ShaderPackLimits;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.junit.jupiter.api.Test;

class UniformBlockLayoutTest {
    @Test
    void blockSizeMatchesWhatUpdateUniformsWrites() throws Exception {
        LegacyFinalShaderAdapter.AdaptedShader shader = new LegacyFinalShaderAdapter().adapt("""
                uniform float viewWidth;
                uniform vec3 cameraPosition;
                uniform int frameCounter;
                uniform ivec3 cameraPositionInt;
                uniform float near;
                void main() {
                    gl_FragColor = vec4(cameraPosition + vec3(cameraPositionInt) * float(frameCounter), viewWidth + near);
                }
                """);
        // viewWidth sits at 0 to 4, and cameraPosition aligns to 16 and takes 16 to 28.
        // frameCounter takes 28 to 32, cameraPositionInt aligns to 32 and takes 32 to 44, and near
        // takes 44 to 48, giving 48.
        assertEquals(48, PackFinalProgram.uniformBufferSize(shader.uniforms()));

        // The compiler creates its objects on the device set here, so the device must be
        // registered before build.
        RenderSystem.initRenderer(new GpuDevice("OpenGL"));
        ShaderPackDescriptor pack = new ShaderPackDescriptor("Mix", "Mix", Path.of("Mix"), ShaderPackDescriptor.Kind.DIRECTORY);
        try (PackFinalProgram program = new PackProgramCompiler(ShaderPackLimits.DEFAULT).build(
                new PreparedPackPipeline(pack, LegacyFinalVertexAdapter.DEFAULT_SOURCE, shader))) {
            LevelRenderState state = new LevelRenderState();
            state.cameraRenderState.pos.set(-2.25, 70.5, 3.75);
            // snapshot copies the block, so the checks below do not depend on the buffer staying
            // open after the try block.
            ByteBuffer block = program.updateUniforms(state, 640, 360).snapshot();

            assertEquals(48, block.limit());
            assertEquals(640.0F, block.getFloat(0));
            assertEquals(-2.25F, block.getFloat(16));
            assertEquals(70.5F, block.getFloat(20));
            assertEquals(3.75F, block.getFloat(24));
            // frameCounter is 0 on the first update.
            assertEquals(0, block.getInt(28));
            // The integer camera position rounds down, not toward zero: -2.25 becomes -3, 70.5
            // becomes 70 and 3.75 becomes 3.
            assertEquals(-3, block.getInt(32));
            assertEquals(70, block.getInt(36));
            assertEquals(3, block.getInt(40));
            // near is a fixed 0.05, since nothing in the state sets it.
            assertEquals(0.05F, block.getFloat(44));
        }
    }
}
