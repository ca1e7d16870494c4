/*
 * Checks the two adapters that rewrite an old-style final pass into code for a newer GLSL core
 * profile. The fragment adapter maps known uniform and sampler names to semantic bindings, moves
 * the uniforms into one std140 block and rewrites sampling and output. It refuses, with a specific
 * message, anything it cannot map. The vertex adapter replaces built-in inputs and reports its
 * varyings as typed outputs, and the fragment adapter can then check its own varyings against
 * them.
 */
package dev.solvedex.render.program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvedex.render.program.LegacyFinalShaderAdapter.SamplerBinding;
import dev.solvedex.render.program.LegacyFinalShaderAdapter.TextureSemantic;
import dev.solvedex.render.program.LegacyFinalShaderAdapter.UniformBinding;
import dev.solvedex.render.program.LegacyFinalShaderAdapter.UniformSemantic;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LegacyAdaptersTest {
    /**
     * Both adapters keep no state between the calls shown, so one of each serves every test.
     */
    private final LegacyFinalShaderAdapter fragment = new LegacyFinalShaderAdapter();
    private final LegacyFinalVertexAdapter vertex = new LegacyFinalVertexAdapter();

    /**
     * Only the start of the message is compared, so details added after it do not break these
     * checks.
     */
    private void assertRefused(String message, String source) {
        assertTrue(assertThrows(ShaderCompatibilityException.class, () -> fragment.adapt(source)).getMessage()
                .startsWith(message));
    }

    @Test
    void uniformsAndSamplersMapToBindings() throws Exception {
        LegacyFinalShaderAdapter.AdaptedShader adapted = fragment.adapt("""
                #version 120
                uniform sampler2D ColorTex3;
                uniform sampler2D shadowtex0;
                uniform sampler2D noisetex;
                uniform float near, far;
                uniform vec3 cameraPosition;
                uniform float unknownButUnused;
                uniform float strength = 0.5;
                void main() {
                    gl_FragColor = texture2D(ColorTex3, vec2(near, far)) + texture2D(noisetex, cameraPosition.xy)
                            + texture2D(shadowtex0, vec2(strength));
                }
                """);
        // Samplers keep the order in which they are declared, and the name is matched regardless
        // of case (ColorTex3). shadowtex0 counts as depth, and noisetex maps to a fallback.
        assertEquals(List.of(new SamplerBinding("ColorTex3", TextureSemantic.COLOR),
                new SamplerBinding("shadowtex0", TextureSemantic.DEPTH),
                new SamplerBinding("noisetex", TextureSemantic.NOISE_FALLBACK)), adapted.samplers());
        // One declaration of near and far yields two bindings. unknownButUnused yields none
        // because the body never reads it, and strength yields none because it has an initializer.
        assertEquals(List.of(new UniformBinding("near", UniformSemantic.NEAR), new UniformBinding("far", UniformSemantic.FAR),
                new UniformBinding("cameraPosition", UniformSemantic.CAMERA_POSITION)), adapted.uniforms());
        String source = adapted.source();
        // The version is raised, and the output variable replaces gl_FragColor.
        assertTrue(source.startsWith("#version 330 core\nout vec4 oculus_FragColor;\n"), source);
        // The block members follow the order of the bindings above.
        assertTrue(source.contains("layout(std140) uniform OculusLegacyUniforms {\n    float near;\n    float far;\n"
                + "    vec3 cameraPosition;\n};\n"), source);
        // A uniform with an initial value becomes a constant.
        assertTrue(source.contains("const float strength = 0.5;"), source);
        // The original declarations are gone, including the unknown one that was never read.
        assertFalse(source.contains("uniform float near") || source.contains("unknownButUnused"), source);
    }

    @Test
    void unmappableDeclarationsAreRefused() {
        // Each refusal has its own cause: an unknown name that is read, a known name with the
        // wrong type, a shadow sampler type, a texture name beyond those mapped, an interface
        // block, attribute in a fragment shader, and a write to a second output.
        assertRefused("Unsupported final-pass uniforms [float mysteryValue]",
                "uniform float mysteryValue;\nvoid main() { gl_FragColor = vec4(mysteryValue); }");
        assertRefused("Uniform 'near' must be declared as float, not int",
                "uniform int near;\nvoid main() { gl_FragColor = vec4(near); }");
        assertRefused("Unsupported final-pass sampler type sampler2DShadow for shadowtex0",
                "uniform sampler2DShadow shadowtex0;\nvoid main() { gl_FragColor = vec4(shadow2D(shadowtex0, vec3(0.0)).r); }");
        assertRefused("Unsupported final-pass texture uniforms [colortex16]",
                "uniform sampler2D colortex16;\nvoid main() { gl_FragColor = texture2D(colortex16, vec2(0.0)); }");
        assertRefused("Unsupported uniform declaration in final.fsh: uniform Block {",
                "uniform Block { float a; };\nvoid main() { gl_FragColor = vec4(a); }");
        assertRefused("Fragment shader uses the vertex-only 'attribute' qualifier",
                "attribute vec2 uv;\nvoid main() { gl_FragColor = vec4(uv, 0.0, 1.0); }");
        // Writing index 1 is refused, while the next test shows gl_FragData[0] accepted.
        assertRefused("final.fsh writes gl_FragData[1]", "void main() { gl_FragData[1] = vec4(1.0); }");
    }

    @Test
    void depthSamplesAreReversedAndColourSamplesUseTexture() throws Exception {
        // Samples from a depth texture go through helper functions, while other textures keep
        // using plain texture.
        String source = fragment.adapt("""
                uniform sampler2D depthtex0;
                uniform sampler2D gcolor;
                void main() {
                    float depth = texture2D(depthtex0, vec2(0.5)).r + texture2DLod(depthtex0, vec2(0.5), 0.0).r;
                    gl_FragData[0] = texture2D(gcolor, vec2(depth));
                }
                """).source();
        // Both the plain and the Lod depth reads are rewritten to helpers.
        assertTrue(source.contains("oculus_textureDepth(depthtex0, vec2(0.5)).r + oculus_textureDepthLod(depthtex0, vec2(0.5), 0.0)"),
                source);
        // Inside the helpers the depth value is flipped: a stored 0.25 is returned as 0.75.
        assertTrue(source.contains("sampleValue.r = 1.0 - sampleValue.r;"), source);
        assertTrue(source.contains("oculus_FragColor = texture(gcolor, vec2(depth));"), source);
    }

    @Test
    void varyingsMustMatchTheVertexOutputs() throws Exception {
        // The vertex adapter reports each varying with its type and rewrites the built-in inputs
        // to generated ones.
        LegacyFinalVertexAdapter.AdaptedVertex adapted = vertex.adapt("""
                #version 120
                varying vec2 texcoord;
                varying vec4 tint;
                void main() {
                    gl_Position = ftransform();
                    texcoord = gl_MultiTexCoord0.xy;
                    tint = gl_Vertex;
                }
                """);
        assertEquals(Map.of("texcoord", "vec2", "tint", "vec4"), adapted.outputs());
        // ftransform becomes the generated position, and gl_MultiTexCoord0 becomes the uv widened
        // to vec4, so the original .xy still applies.
        assertTrue(adapted.source().contains("gl_Position = oculus_position;\n    texcoord = vec4(oculus_uv, 0.0, 1.0).xy;"),
                adapted.source());
        // The pack's main is renamed and called at the end of a generated main.
        assertTrue(adapted.source().contains("void oculus_pack_main()") && adapted.source().endsWith("oculus_pack_main();\n}\n"));

        // When the vertex outputs are passed in, a matching varying turns into an in declaration.
        assertTrue(fragment.adapt("varying vec4 tint;\nvoid main() { gl_FragColor = tint; }", adapted.outputs())
                .source().contains("in vec4 tint;"));
        // A matching name alone is not enough: vec3 against the vec4 output is refused.
        ShaderCompatibilityException mismatch = assertThrows(ShaderCompatibilityException.class,
                () -> fragment.adapt("varying vec3 tint;\nvoid main() { gl_FragColor = vec4(tint, 1.0); }", adapted.outputs()));
        assertEquals("Fragment varying 'tint' (vec3) has no matching final.vsh output", mismatch.getMessage());
        // Without an outputs map, lmcoord finds no matching output and is refused.
        assertRefused("Fragment varying 'lmcoord' (vec2) has no matching final.vsh output",
                "varying vec2 lmcoord;\nvoid main() { gl_FragColor = vec4(lmcoord, 0.0, 1.0); }");

        // The vertex adapter refuses a uniform, an extra attribute, the old matrix built-ins, and
        // a missing main.
        for (String refused : List.of("uniform float viewWidth;\nvoid main() {}", "attribute vec4 mc_Entity;\nvoid main() {}",
                "void main() { gl_Position = gl_ModelViewMatrix * gl_Vertex; }", "void notMain() {}")) {
            assertThrows(ShaderCompatibilityException.class, () -> vertex.adapt(refused), refused);
        }
    }
}
