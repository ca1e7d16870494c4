/*
 * Rewrites a legacy fullscreen vertex shader into GLSL 330 core source and reports its varyings.
 * adapt normalizes line endings and rejects uniforms and attributes found outside comments. It
 * then records each varying's name and type, and rewrites varying to out and the fixed-function
 * inputs to the bridge globals oculus_position and oculus_uv. Next it checks that gl_Position is
 * the only gl_ built-in left, renames the pack's main and puts the version line and bridge
 * declarations first. Last it appends a main that fills the bridge from gl_VertexID before calling
 * the renamed one. withoutComments blanks comments so the checks ignore commented-out code.
 */
package dev.solvedex.render.program;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a legacy fullscreen final.vsh into a {@code #version 330 core}
 * vertex shader.
 *
 * The pack's {@code main} is renamed and called from a new {@code main} that
 * derives the fullscreen triangle from {@code gl_VertexID} and feeds it to the
 * pack code through bridge variables in place of {@code ftransform()},
 * {@code gl_Vertex} and {@code gl_MultiTexCoord0}.
 */
public final class LegacyFinalVertexAdapter {
    /**
     * Matches a whole #version line, with an optional profile word and a trailing line comment;
     * (?m) lets ^ and $ match at every line.
     */
    private static final Pattern VERSION =
            Pattern.compile("(?m)^\\s*#\\s*version\\s+\\d+(?:\\s+\\w+)?\\s*(?://.*)?$");
    /**
     * Accepts both main() and main(void), with any spacing around the parentheses.
     */
    private static final Pattern MAIN =
            Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Captures only single-variable declarations such as varying vec2 texcoord; with group 1 the
     * type and group 2 the name.
     */
    private static final Pattern VARYING =
            Pattern.compile("(?m)^\\s*varying\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*;\\s*(?://.*)?$");
    private static final Pattern UNIFORM =
            Pattern.compile("(?m)^\\s*uniform\\b[^\\n;{]*(?:;|\\{)");
    private static final Pattern ATTRIBUTE =
            Pattern.compile("(?m)^\\s*attribute\\b");
    private static final Pattern LEGACY_BUILTIN =
            Pattern.compile("\\bgl_([A-Za-z_][A-Za-z0-9_]*)");

    /** Default fullscreen vertex shader and the outputs it declares. */
    public static final String DEFAULT_SOURCE = """
            #version 330 core
            out vec2 texcoord;
            out vec2 texCoord;
            void main() {
                vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
                texcoord = uv;
                texCoord = uv;
            }
            """;

    /**
     * Lists the two outputs that DEFAULT_SOURCE declares, name to type.
     */
    public static final Map<String, String> DEFAULT_OUTPUTS =
            Map.of("texcoord", "vec2", "texCoord", "vec2");

    /** Adapt one legacy fullscreen vertex shader. */
    public AdaptedVertex adapt(String input) throws ShaderCompatibilityException {
        if (input == null || input.isBlank()) {
            throw new ShaderCompatibilityException("final.vsh is empty");
        }

        // Folding CRLF and lone CR into LF lets the (?m) anchors in the patterns see every line
        // end; a leading byte-order mark is then dropped.
        String source = input.replace("\r\n", "\n").replace('\r', '\n');
        if (!source.isEmpty() && source.charAt(0) == '\uFEFF') {
            source = source.substring(1);
        }
        // The uniform and attribute checks run on a comment-blanked copy, so commented-out
        // declarations do not reject the shader.
        String inspected = withoutComments(source);
        if (UNIFORM.matcher(inspected).find()) {
            throw new ShaderCompatibilityException(
                    "final.vsh declares uniforms that are not yet representable by "
                            + "the fullscreen vertex bridge");
        }
        if (ATTRIBUTE.matcher(inspected).find()) {
            throw new ShaderCompatibilityException(
                    "final.vsh declares custom attributes, but the Forge fullscreen "
                            + "pass has no vertex buffer");
        }

        LinkedHashMap<String, String> outputs = new LinkedHashMap<>();
        Matcher varying = VARYING.matcher(source);
        while (varying.find()) {
            // putIfAbsent keeps the type of the first declaration when a name repeats.
            outputs.putIfAbsent(varying.group(2), varying.group(1));
        }
        source = source.replaceAll("\\bvarying\\b", "out");
        source = source.replaceAll("\\bftransform\\s*\\(\\s*\\)",
                "oculus_position");
        source = source.replaceAll("\\bgl_MultiTexCoord0\\b",
                "vec4(oculus_uv, 0.0, 1.0)");
        source = source.replaceAll("\\bgl_Vertex\\b", "oculus_position");
        // This scan runs before the new main is appended, because that main uses gl_VertexID,
        // which the scan would otherwise reject; gl_Position is the only built-in allowed through.
        Matcher builtin = LEGACY_BUILTIN.matcher(withoutComments(source));
        while (builtin.find()) {
            if (!"Position".equals(builtin.group(1))) {
                throw new ShaderCompatibilityException(
                        "Unsupported fixed-function vertex built-in gl_"
                                + builtin.group(1));
            }
        }

        Matcher main = MAIN.matcher(source);
        if (!main.find()) {
            throw new ShaderCompatibilityException("final.vsh has no main function");
        }
        // Only the first main is renamed to oculus_pack_main, which the appended main calls.
        source = main.replaceFirst("void oculus_pack_main()");

        String bridgeDeclarations = """
                vec2 oculus_uv;
                vec4 oculus_position;
                """;
        // #version must stay first, so the bridge globals go right after it, and quoteReplacement
        // keeps the text literal; without a version line both are prepended.
        Matcher version = VERSION.matcher(source);
        if (version.find()) {
            source = version.replaceFirst(Matcher.quoteReplacement(
                    "#version 330 core\n" + bridgeDeclarations));
        } else {
            source = "#version 330 core\n" + bridgeDeclarations + source;
        }
        // gl_VertexID 0, 1 and 2 give uv (0,0), (2,0) and (0,2), and so positions (-1,-1), (3,-1)
        // and (-1,3), one triangle covering the whole clip square; the bridge is set before the
        // pack code runs.
        source += """

                void main() {
                    vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                    oculus_uv = uv;
                    oculus_position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
                    oculus_pack_main();
                }
                """;
        return new AdaptedVertex(source, outputs);
    }

    /**
     * Replaces every comment character with a space and keeps each newline, so the result has the
     * input's length and line breaks; a line comment ends at its newline, and an unterminated
     * block comment blanks the rest of the source.
     */
    private static String withoutComments(String source) {
        StringBuilder output = new StringBuilder(source.length());
        boolean line = false;
        boolean block = false;
        for (int index = 0; index < source.length(); index++) {
            char current = source.charAt(index);
            char next = index + 1 < source.length() ? source.charAt(index + 1) : '\0';
            if (line) {
                output.append(current == '\n' ? '\n' : ' ');
                if (current == '\n') {
                    line = false;
                }
                continue;
            }
            if (block) {
                output.append(current == '\n' ? '\n' : ' ');
                if (current == '*' && next == '/') {
                    // Blanks the closing slash too, one space per consumed character.
                    output.append(' ');
                    index++;
                    block = false;
                }
                continue;
            }
            if (current == '/' && next == '/') {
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

    /** Adapted source and the declared outputs, name to type. */
    public record AdaptedVertex(String source, Map<String, String> outputs) {
        public AdaptedVertex {
            // Copying into a LinkedHashMap keeps varying order, and the read-only wrapper stops
            // later changes to the caller's map from showing through.
            outputs = Collections.unmodifiableMap(new LinkedHashMap<>(outputs));
        }
    }
}
