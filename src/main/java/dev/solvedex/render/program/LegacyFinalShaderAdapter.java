/*
 * Converts a legacy final-pass GLSL fragment shader into GLSL 330 core source, together with the
 * sampler and uniform bindings that source needs, and rejects anything it cannot map. adapt runs a
 * fixed sequence of text passes: it normalizes line endings, checks qualifiers and varyings
 * against the vertex outputs, splits and prunes uniform declarations, classifies samplers and
 * uniforms, then rewrites legacy built-ins and inserts generated declarations after a new #version
 * line. Most passes are regex rewrites over the whole text. withoutComments supplies a same-length
 * copy with comments blanked, for checks that must ignore commented-out code. Rejections are
 * raised as ShaderCompatibilityException.
 */
package dev.solvedex.render.program;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stateless apart from its immutable pattern and lookup tables, so one instance can adapt any
 * number of shaders.
 */
public final class LegacyFinalShaderAdapter {
    /**
     * Matches the whole #version line, including an optional profile word such as core, so that
     * replaceFirst in adapt swaps out the entire line.
     */
    private static final Pattern VERSION =
            Pattern.compile("(?m)^\\s*#\\s*version\\s+\\d+(?:\\s+\\w+)?\\s*$");
    /**
     * Only plain single-name sampler2D and sampler2DShadow declarations match, optionally followed
     * by a line comment; group 1 is the type and group 2 is the name.
     */
    private static final Pattern SAMPLER =
            Pattern.compile(
                    "(?m)^\\s*uniform\\s+(sampler2D|sampler2DShadow)\\s+([A-Za-z_][A-Za-z0-9_]*)"
                            + "\\s*;\\s*(?://.*)?$");
    /**
     * Matches any single "uniform type name;" line, samplers included, because the type is just an
     * identifier. Several passes rely on that, so sampler lines are pruned and removed along with
     * the others.
     */
    private static final Pattern UNIFORM =
            Pattern.compile(
                    "(?m)^\\s*uniform\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+([A-Za-z_][A-Za-z0-9_]*)"
                            + "\\s*;\\s*(?://.*)?$");
    /**
     * A uniform with an initializer, for example "uniform float gamma = 2.2;". adapt rewrites it
     * to "const float gamma = 2.2;", so it never reaches uniform parsing or binding.
     */
    private static final Pattern DEFAULTED_UNIFORM =
            Pattern.compile(
                    "(?m)^\\s*uniform\\s+(bool|float|int|vec[234]|ivec[234])"
                            + "\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*([^;\\n]+);");
    /**
     * Needs at least one comma, so single declarations are left to UNIFORM; group 2 holds the raw
     * comma-separated name list.
     */
    private static final Pattern UNIFORM_LIST =
            Pattern.compile(
                    "(?m)^\\s*uniform\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+"
                            + "([A-Za-z_][A-Za-z0-9_]*(?:\\s*,\\s*[A-Za-z_][A-Za-z0-9_]*)+)\\s*;"
                            + "\\s*(?://.*)?$");
    /**
     * Captures the index so adapt can reject any target other than 0. The match includes the
     * brackets, which lets the later replaceAll swap "gl_FragData[0]" for the output variable in
     * one step.
     */
    private static final Pattern FRAG_DATA =
            Pattern.compile("\\bgl_FragData\\s*\\[\\s*(\\d+)\\s*]");
    private static final Pattern LEGACY_VARYING =
            Pattern.compile("\\bvarying\\b");
    private static final Pattern VARYING_DECLARATION =
            Pattern.compile(
                    "(?m)^\\s*varying\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+"
                            + "([A-Za-z_][A-Za-z0-9_]*)\\s*;\\s*(?://.*)?$");
    /**
     * Catches any uniform declaration still present, including layout-qualified blocks and forms
     * the other patterns skip, such as arrays. The match ends at the first ';' or '{' on the line.
     */
    private static final Pattern ANY_UNIFORM_DECLARATION =
            Pattern.compile(
                    "(?m)^\\s*(?:layout\\s*\\([^\\n)]*\\)\\s*)?uniform\\b[^\\n;{]*(?:;|\\{)");
    private static final Pattern LEGACY_ATTRIBUTE =
            Pattern.compile("\\battribute\\b");
    private static final Pattern TEXTURE_2D_LOD =
            Pattern.compile("\\btexture2DLod\\b");
    private static final Pattern TEXTURE_2D =
            Pattern.compile("\\btexture2D\\b");
    private static final Pattern FRAG_COLOR =
            Pattern.compile("\\bgl_FragColor\\b");
    /**
     * Stored in lower case because textureSemantic receives names already lowered with
     * Locale.ROOT.
     */
    private static final Set<String> COLOR_SAMPLERS = Set.of(
            "gcolor",
            "gdepth",
            "gnormal",
            "composite",
            "insampler",
            "gaux1",
            "gaux2",
            "gaux3",
            "gaux4",
            "shadowcolor0",
            "shadowcolor1"
    );
    private static final Set<String> DEPTH_SAMPLERS =
            Set.of("gdepthtex", "watershadow");
    /**
     * Looked up by exact, case-sensitive name, unlike sampler names. Each semantic's UniformType
     * is the only GLSL type accepted for that name.
     */
    private static final Map<String, UniformSemantic> UNIFORM_SEMANTICS =
            Map.ofEntries(
                    Map.entry("viewWidth", UniformSemantic.VIEW_WIDTH),
                    Map.entry("viewHeight", UniformSemantic.VIEW_HEIGHT),
                    Map.entry("aspectRatio", UniformSemantic.ASPECT_RATIO),
                    Map.entry("frameTime", UniformSemantic.FRAME_TIME),
                    Map.entry("frameTimeCounter", UniformSemantic.FRAME_TIME_COUNTER),
                    Map.entry("frameCounter", UniformSemantic.FRAME_COUNTER),
                    Map.entry("worldTime", UniformSemantic.WORLD_TIME),
                    Map.entry("worldDay", UniformSemantic.WORLD_DAY),
                    Map.entry("rainStrength", UniformSemantic.RAIN_STRENGTH),
                    Map.entry("wetness", UniformSemantic.WETNESS),
                    Map.entry("eyeAltitude", UniformSemantic.EYE_ALTITUDE),
                    Map.entry("near", UniformSemantic.NEAR),
                    Map.entry("far", UniformSemantic.FAR),
                    Map.entry("sunAngle", UniformSemantic.SUN_ANGLE),
                    Map.entry("screenBrightness", UniformSemantic.SCREEN_BRIGHTNESS),
                    Map.entry("isEyeInWater", UniformSemantic.IS_EYE_IN_WATER),
                    Map.entry("cameraPosition", UniformSemantic.CAMERA_POSITION),
                    Map.entry("previousCameraPosition",
                            UniformSemantic.PREVIOUS_CAMERA_POSITION),
                    Map.entry("fogColor", UniformSemantic.FOG_COLOR),
                    Map.entry("skyColor", UniformSemantic.SKY_COLOR),
                    Map.entry("nightVision", UniformSemantic.NIGHT_VISION),
                    Map.entry("cameraPositionInt",
                            UniformSemantic.CAMERA_POSITION_INT),
                    Map.entry("cameraPositionFract",
                            UniformSemantic.CAMERA_POSITION_FRACT),
                    Map.entry("previousCameraPositionFract",
                            UniformSemantic.PREVIOUS_CAMERA_POSITION_FRACT),
                    Map.entry("rainFactor", UniformSemantic.RAIN_FACTOR),
                    Map.entry("inBasaltDeltas",
                            UniformSemantic.IN_BASALT_DELTAS),
                    Map.entry("inCrimsonForest",
                            UniformSemantic.IN_CRIMSON_FOREST),
                    Map.entry("inNetherWastes",
                            UniformSemantic.IN_NETHER_WASTES),
                    Map.entry("inSoulValley",
                            UniformSemantic.IN_SOUL_VALLEY),
                    Map.entry("inWarpedForest",
                            UniformSemantic.IN_WARPED_FOREST));

    public AdaptedShader adapt(String input) throws ShaderCompatibilityException {
        return adapt(input, LegacyFinalVertexAdapter.DEFAULT_OUTPUTS);
    }

    /**
     * The vertexOutputs map goes from varying name to GLSL type; a fragment varying passes only if
     * its name maps to exactly the same type string.
     */
    public AdaptedShader adapt(
            String input,
            Map<String, String> vertexOutputs
    ) throws ShaderCompatibilityException {
        if (input == null || input.isBlank()) {
            throw new ShaderCompatibilityException("final.fsh is empty");
        }
        // Line endings are folded to '\n' first because the line-anchored (?m) patterns and
        // withoutComments both treat '\n' as the only line break.
        String source = input.replace("\r\n", "\n").replace('\r', '\n');
        // A leading byte-order mark would stop the first-line patterns, such as the #version line,
        // from matching at the start of the text.
        if (!source.isEmpty() && source.charAt(0) == '\uFEFF') {
            source = source.substring(1);
        }
        // Comments are blanked first so the word 'attribute' inside a comment does not cause a
        // rejection.
        if (LEGACY_ATTRIBUTE.matcher(withoutComments(source)).find()) {
            throw new ShaderCompatibilityException(
                    "Fragment shader uses the vertex-only 'attribute' qualifier"
            );
        }
        // Runs while the 'varying' keyword is still present; the LEGACY_VARYING rewrite below
        // renames it to 'in'.
        validateVaryings(source, vertexOutputs);
        // Lists must be split before the defaulted-uniform rewrite and before pruning, because the
        // later passes only see one name per declaration. For example, "uniform float near, far;"
        // becomes two separate declarations.
        source = normalizeUniformLists(source);
        source = DEFAULTED_UNIFORM.matcher(source).replaceAll("const $1 $2 = $3;");
        // Pruning comes before parsing, so an unused sampler or unknown uniform is silently
        // dropped instead of failing parseSamplers or parseUniforms.
        source = stripUnusedUniformDeclarations(source);
        List<SamplerBinding> samplers = parseSamplers(source);
        List<UniformBinding> uniforms = parseUniforms(source);
        // Mapped uniforms are removed here because declarations() redeclares them inside a std140
        // block. Keeping both would declare the same name twice in GLSL.
        source = removeLooseUniforms(source, uniforms);
        // Runs after removal, so the only uniform lines still allowed are the declarations of
        // mapped samplers.
        validateNoUnmappedUniforms(source, samplers);

        // The index check runs on comment-free text, so a commented-out write to gl_FragData[1] is
        // not rejected.
        Matcher fragData = FRAG_DATA.matcher(withoutComments(source));
        while (fragData.find()) {
            if (!"0".equals(fragData.group(1))) {
                throw new ShaderCompatibilityException(
                        "final.fsh writes gl_FragData[" + fragData.group(1)
                                + "], but the final pass has one color target"
                );
            }
        }
        // This flag is computed before the renames below, because afterwards neither built-in name
        // remains to be found.
        boolean needsLegacyOutput = FRAG_COLOR.matcher(source).find()
                || FRAG_DATA.matcher(source).find();
        source = LEGACY_VARYING.matcher(source).replaceAll("in");
        // Depth calls must be wrapped while texture2D and texture2DLod are still present. Once the
        // generic renames run, a depth call can only be caught in its texture/textureLod form,
        // which adaptDepthSampling handles too.
        source = adaptDepthSampling(source, samplers);
        source = TEXTURE_2D_LOD.matcher(source).replaceAll("textureLod");
        source = TEXTURE_2D.matcher(source).replaceAll("texture");
        source = FRAG_DATA.matcher(source).replaceAll("oculus_FragColor");
        source = FRAG_COLOR.matcher(source).replaceAll("oculus_FragColor");

        boolean samplesDepth =
                samplers.stream().anyMatch(sampler ->
                        sampler.texture() == TextureSemantic.DEPTH);
        String declarations = declarations(
                uniforms,
                needsLegacyOutput,
                samplesDepth
        );
        // The generated declarations go straight after the version line so they come before any
        // code that uses them.
        Matcher version = VERSION.matcher(source);
        if (version.find()) {
            // quoteReplacement keeps any '$' or '\' in the declarations from being read as group
            // references.
            source = version.replaceFirst(Matcher.quoteReplacement(
                    "#version 330 core\n" + declarations
            ));
        } else {
            source = "#version 330 core\n" + declarations + source;
        }
        return new AdaptedShader(source, samplers, uniforms);
    }

    /**
     * Rebuilds the source with appendReplacement/appendTail, so text between matches is copied
     * unchanged. The type is repeated for each name, keeping any precision or spacing out of the
     * output.
     */
    private static String normalizeUniformLists(String source) {
        Matcher matcher = UNIFORM_LIST.matcher(source);
        StringBuilder result = new StringBuilder(source.length());
        while (matcher.find()) {
            StringBuilder replacement = new StringBuilder();
            for (String name : matcher.group(2).split("\\s*,\\s*")) {
                replacement.append("uniform ")
                        .append(matcher.group(1))
                        .append(' ')
                        .append(name)
                        .append(";\n");
            }
            matcher.appendReplacement(
                    result,
                    Matcher.quoteReplacement(replacement.toString())
            );
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * codeOnly is the source with every single-name uniform line removed, so a name that appears
     * only in its own declaration or in another one counts as unused. Names are matched
     * whole-word, so "far" is not counted as used by "farPlane".
     */
    private static String stripUnusedUniformDeclarations(String source) {
        Matcher declarations = UNIFORM.matcher(source);
        // Matcher.replaceAll resets the matcher first. A second matcher is still created below, so
        // this scan and the rewriting loop stay independent.
        String codeOnly = declarations.replaceAll("");
        Matcher matcher = UNIFORM.matcher(source);
        StringBuilder result = new StringBuilder(source.length());
        while (matcher.find()) {
            String name = matcher.group(2);
            Pattern use = Pattern.compile("\\b" + Pattern.quote(name) + "\\b");
            if (!use.matcher(withoutComments(codeOnly)).find()) {
                // An empty replacement drops the declaration text but keeps its trailing newline,
                // leaving a blank line.
                matcher.appendReplacement(result, "");
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * A sampler2DShadow fails right away, but unknown names are gathered so one error lists every
     * unmapped texture. Duplicate names keep their first binding, and the result follows
     * declaration order.
     */
    private static List<SamplerBinding> parseSamplers(String source)
            throws ShaderCompatibilityException {
        LinkedHashMap<String, SamplerBinding> samplers = new LinkedHashMap<>();
        List<String> unsupported = new ArrayList<>();
        Matcher matcher = SAMPLER.matcher(source);
        while (matcher.find()) {
            String type = matcher.group(1);
            String name = matcher.group(2);
            if (!"sampler2D".equals(type)) {
                throw new ShaderCompatibilityException(
                        "Unsupported final-pass sampler type " + type
                                + " for " + name
                );
            }
            // Lower-casing lets "ColorTex3" classify like "colortex3", while the binding keeps the
            // name as declared so it still matches the shader text.
            String key = name.toLowerCase(Locale.ROOT);
            TextureSemantic semantic = textureSemantic(key);
            if (semantic == null) {
                unsupported.add(name);
                continue;
            }
            samplers.putIfAbsent(name, new SamplerBinding(name, semantic));
        }
        if (!unsupported.isEmpty()) {
            throw new ShaderCompatibilityException(
                    "Unsupported final-pass texture uniforms " + unsupported
                            + "; no safe Forge render target mapping is available"
            );
        }
        return List.copyOf(samplers.values());
    }

    private static TextureSemantic textureSemantic(String name) {
        // The regex accepts colortex0 through colortex15. colortex16, for example, fails both
        // alternatives and gets no semantic.
        if (COLOR_SAMPLERS.contains(name) || name.matches("colortex(?:[0-9]|1[0-5])")) {
            return TextureSemantic.COLOR;
        }
        // Accepts depthtex0 to depthtex2 and shadowtex0 or shadowtex1, plus the two names in
        // DEPTH_SAMPLERS.
        if (DEPTH_SAMPLERS.contains(name) || name.matches("(?:depthtex[0-2]|shadowtex[01])")) {
            return TextureSemantic.DEPTH;
        }
        if ("noisetex".equals(name)) {
            return TextureSemantic.NOISE_FALLBACK;
        }
        return null;
    }

    /**
     * Sampler lines also match UNIFORM, so they are skipped here and were already classified by
     * parseSamplers. A known name with the wrong type, such as "uniform int viewWidth;", fails at
     * once. Unknown names are collected and reported together as "type name".
     */
    private static List<UniformBinding> parseUniforms(String source)
            throws ShaderCompatibilityException {
        LinkedHashMap<String, UniformBinding> uniforms = new LinkedHashMap<>();
        List<String> unsupported = new ArrayList<>();
        Matcher matcher = UNIFORM.matcher(source);
        while (matcher.find()) {
            String type = matcher.group(1);
            String name = matcher.group(2);
            if (type.startsWith("sampler")) {
                continue;
            }
            UniformSemantic semantic = UNIFORM_SEMANTICS.get(name);
            if (semantic == null) {
                unsupported.add(type + " " + name);
                continue;
            }
            if (!semantic.type().glsl().equals(type)) {
                throw new ShaderCompatibilityException(
                        "Uniform '" + name + "' must be declared as "
                                + semantic.type().glsl() + ", not " + type
                );
            }
            uniforms.putIfAbsent(name, new UniformBinding(name, semantic));
        }
        if (!unsupported.isEmpty()) {
            throw new ShaderCompatibilityException(
                    "Unsupported final-pass uniforms " + unsupported
                            + "; Oculus will not substitute incorrect defaults"
            );
        }
        return List.copyOf(uniforms.values());
    }

    /**
     * Runs before 'varying' is renamed to 'in', since VARYING_DECLARATION looks for that keyword.
     * A name missing from vertexOutputs gives a null type, and the equals check fails, so it is
     * rejected the same way as a type mismatch.
     */
    private static void validateVaryings(
            String source,
            Map<String, String> vertexOutputs
    ) throws ShaderCompatibilityException {
        Matcher matcher = VARYING_DECLARATION.matcher(source);
        while (matcher.find()) {
            String type = matcher.group(1);
            String name = matcher.group(2);
            String vertexType = vertexOutputs.get(name);
            if (!type.equals(vertexType)) {
                throw new ShaderCompatibilityException(
                        "Fragment varying '" + name + "' (" + type
                                + ") has no matching final.vsh output"
                );
            }
        }
    }

    /**
     * Mapped sampler declarations are removed from a working copy only, so the returned shader
     * still declares them. Anything ANY_UNIFORM_DECLARATION then finds is reported using its own
     * trimmed text.
     */
    private static void validateNoUnmappedUniforms(
            String source,
            List<SamplerBinding> samplers
    ) throws ShaderCompatibilityException {
        String withoutSamplerDeclarations = source;
        for (SamplerBinding sampler : samplers) {
            withoutSamplerDeclarations = withoutSamplerDeclarations.replaceAll(
                    "(?m)^\\s*uniform\\s+sampler2D\\s+"
                            + Pattern.quote(sampler.name()) + "\\s*;\\s*(?://.*)?$",
                    ""
            );
        }
        Matcher remaining =
                ANY_UNIFORM_DECLARATION.matcher(withoutComments(withoutSamplerDeclarations));
        if (remaining.find()) {
            throw new ShaderCompatibilityException(
                    "Unsupported uniform declaration in final.fsh: "
                            + remaining.group().trim()
            );
        }
    }

    /**
     * A matched declaration is removed only if its name has a binding. Sampler lines never do, so
     * they survive for the final shader.
     */
    private static String removeLooseUniforms(
            String source,
            List<UniformBinding> uniforms
    ) {
        if (uniforms.isEmpty()) {
            return source;
        }
        Set<String> names = uniforms.stream()
                .map(UniformBinding::name)
                .collect(Collectors.toSet());
        Matcher matcher = UNIFORM.matcher(source);
        StringBuilder result = new StringBuilder(source.length());
        while (matcher.find()) {
            if (names.contains(matcher.group(2))) {
                matcher.appendReplacement(result, "");
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Each depth sampler's direct calls are renamed to the wrappers emitted by declarations(). The
     * pattern ends at the comma after the sampler name, so the remaining arguments are untouched.
     * A sampler reached only through a function parameter is not wrapped.
     */
    private static String adaptDepthSampling(
            String source,
            List<SamplerBinding> samplers
    ) {
        String adapted = source;
        for (SamplerBinding sampler : samplers) {
            if (sampler.texture() != TextureSemantic.DEPTH) {
                continue;
            }
            String name = Pattern.quote(sampler.name());
            adapted = adapted.replaceAll(
                    "\\btexture2DLod\\s*\\(\\s*" + name + "\\s*,",
                    "oculus_textureDepthLod(" + sampler.name() + ","
            );
            adapted = adapted.replaceAll(
                    "\\btexture2D\\s*\\(\\s*" + name + "\\s*,",
                    "oculus_textureDepth(" + sampler.name() + ","
            );
            adapted = adapted.replaceAll(
                    "\\btextureLod\\s*\\(\\s*" + name + "\\s*,",
                    "oculus_textureDepthLod(" + sampler.name() + ","
            );
            adapted = adapted.replaceAll(
                    "\\btexture\\s*\\(\\s*" + name + "\\s*,",
                    "oculus_textureDepth(" + sampler.name() + ","
            );
        }
        return adapted;
    }

    /**
     * Builds the text placed after #version: the output variable, then the depth helpers, then the
     * uniform block, each only when needed.
     */
    private static String declarations(
            List<UniformBinding> uniforms,
            boolean needsLegacyOutput,
            boolean samplesDepth
    ) {
        StringBuilder result = new StringBuilder();
        if (needsLegacyOutput) {
            result.append("out vec4 oculus_FragColor;\n");
        }
        if (samplesDepth) {
            // The wrappers return 1.0 minus the red channel and pass the other channels through
            // unchanged, so a stored depth of 0.25 is read as 0.75. The overloads cover the
            // texture call forms with and without a bias, plus textureLod.
            result.append("""
vec4 oculus_reverseDepth(vec4 sampleValue) {
    sampleValue.r = 1.0 - sampleValue.r;
    return sampleValue;
}
vec4 oculus_textureDepth(sampler2D image, vec2 uv) {
    return oculus_reverseDepth(texture(image, uv));
}
vec4 oculus_textureDepth(sampler2D image, vec2 uv, float bias) {
    return oculus_reverseDepth(texture(image, uv, bias));
}
vec4 oculus_textureDepthLod(sampler2D image, vec2 uv, float lod) {
    return oculus_reverseDepth(textureLod(image, uv, lod));
}
""");
        }
        if (!uniforms.isEmpty()) {
            // Members are listed in the order of the uniforms list, which is the order of first
            // declaration. Under std140, that order fixes the byte layout whoever fills the block
            // must match.
            result.append("layout(std140) uniform OculusLegacyUniforms {\n");
            for (UniformBinding uniform : uniforms) {
                result.append("    ")
                        .append(uniform.semantic().type().glsl())
                        .append(' ')
                        .append(uniform.name())
                        .append(";\n");
            }
            result.append("};\n");
        }
        return result.toString();
    }

    /**
     * Every comment character becomes a space and newlines are kept, so the output has exactly the
     * input's length and line breaks. Positions found in it therefore line up with the original
     * text.
     */
    private static String withoutComments(String source) {
        StringBuilder output = new StringBuilder(source.length());
        boolean line = false;
        boolean block = false;
        for (int index = 0; index < source.length(); index++) {
            char current = source.charAt(index);
            // '\0' is a sentinel for "no next character", so a '/' or '*' at the very end cannot
            // begin or end a comment.
            char next = index + 1 < source.length() ? source.charAt(index + 1) : '\0';
            if (line) {
                output.append(current == '\n' ? '\n' : ' ');
                if (current == '\n') {
                    line = false;
                }
            } else if (block) {
                output.append(current == '\n' ? '\n' : ' ');
                if (current == '*' && next == '/') {
                    // One extra space covers the closing '/', because index is advanced past it.
                    // An unterminated block comment blanks the rest of the text.
                    output.append(' ');
                    index++;
                    block = false;
                }
            } else if (current == '/' && next == '/') {
                output.append("  ");
                index++;
                line = true;
            } else if (current == '/' && next == '*') {
                output.append("  ");
                index++;
                block = true;
            } else {
                output.append(current);
            }
        }
        return output.toString();
    }

    public record AdaptedShader(
            String source,
            List<SamplerBinding> samplers,
            List<UniformBinding> uniforms
    ) {
        /**
         * List.copyOf stores unmodifiable copies and rejects null elements, so later changes to
         * the caller's lists do not reach the record.
         */
        public AdaptedShader {
            samplers = List.copyOf(samplers);
            uniforms = List.copyOf(uniforms);
        }
    }

    public record SamplerBinding(String name, TextureSemantic texture) {
    }

    public record UniformBinding(String name, UniformSemantic semantic) {
    }

    /**
     * How a sampler is bound: as a color target, as a depth texture whose reads go through the
     * depth wrappers, or as the noise texture.
     */
    public enum TextureSemantic {
        COLOR,
        DEPTH,
        NOISE_FALLBACK
    }

    /**
     * Each constant fixes the GLSL type its uniform must be declared with and the type written
     * into the generated block.
     */
    public enum UniformSemantic {
        VIEW_WIDTH(UniformType.FLOAT),
        VIEW_HEIGHT(UniformType.FLOAT),
        ASPECT_RATIO(UniformType.FLOAT),
        FRAME_TIME(UniformType.FLOAT),
        FRAME_TIME_COUNTER(UniformType.FLOAT),
        FRAME_COUNTER(UniformType.INT),
        WORLD_TIME(UniformType.INT),
        WORLD_DAY(UniformType.INT),
        RAIN_STRENGTH(UniformType.FLOAT),
        WETNESS(UniformType.FLOAT),
        EYE_ALTITUDE(UniformType.FLOAT),
        NEAR(UniformType.FLOAT),
        FAR(UniformType.FLOAT),
        SUN_ANGLE(UniformType.FLOAT),
        SCREEN_BRIGHTNESS(UniformType.FLOAT),
        IS_EYE_IN_WATER(UniformType.INT),
        CAMERA_POSITION(UniformType.VEC3),
        PREVIOUS_CAMERA_POSITION(UniformType.VEC3),
        FOG_COLOR(UniformType.VEC3),
        SKY_COLOR(UniformType.VEC3),
        NIGHT_VISION(UniformType.FLOAT),
        CAMERA_POSITION_INT(UniformType.IVEC3),
        CAMERA_POSITION_FRACT(UniformType.VEC3),
        PREVIOUS_CAMERA_POSITION_FRACT(UniformType.VEC3),
        RAIN_FACTOR(UniformType.FLOAT),
        IN_BASALT_DELTAS(UniformType.FLOAT),
        IN_CRIMSON_FOREST(UniformType.FLOAT),
        IN_NETHER_WASTES(UniformType.FLOAT),
        IN_SOUL_VALLEY(UniformType.FLOAT),
        IN_WARPED_FOREST(UniformType.FLOAT);

        private final UniformType type;

        UniformSemantic(UniformType type) {
            this.type = type;
        }

        public UniformType type() {
            return type;
        }
    }

    /**
     * glsl is the exact keyword compared against declared types and emitted in the uniform block.
     */
    public enum UniformType {
        FLOAT("float"),
        INT("int"),
        VEC3("vec3"),
        IVEC3("ivec3");

        private final String glsl;

        UniformType(String glsl) {
            this.glsl = glsl;
        }

        public String glsl() {
            return glsl;
        }
    }
}
