package dev.solvedex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Main;

/** Shader packs and game folders for the tests, and the launcher's screen as text. */
public final class TestPacks {
    /** Uses colour, depth, frame-dependent uniforms, an include and final.vsh's output. */
    public static final String[] GOOD = {
            "shaders/final.vsh", """
            #version 120
            varying vec2 texcoord;
            void main() {
                gl_Position = ftransform();
                texcoord = gl_MultiTexCoord0.xy;
            }
            """,
            "shaders/final.fsh", """
            #version 120
            #include "lib/tint.glsl"
            uniform sampler2D colortex0;
            uniform sampler2D depthtex0;
            uniform float viewWidth;
            uniform float viewHeight;
            uniform int frameCounter;
            uniform int worldTime;
            uniform vec3 cameraPosition;
            varying vec2 texcoord;
            void main() {
                vec4 color = tint(texture2D(colortex0, texcoord)) * texture2D(depthtex0, texcoord).r;
                gl_FragColor = color + vec4(cameraPosition / viewWidth, float(frameCounter + worldTime) / viewHeight);
            }
            """,
            "shaders/lib/tint.glsl", "vec4 tint(vec4 c) { return c * vec4(1.0, 0.9, 0.8, 1.0); }\n"
    };
    /** Declares a uniform that the adapter refuses. */
    public static final String[] REFUSED = {
            "shaders/final.fsh", "uniform float mysteryValue;\nvoid main() { gl_FragColor = vec4(mysteryValue); }\n"
    };

    private TestPacks() {
    }

    /** Writes the files, given as path and text in turn, under the folder. */
    public static Path folder(Path folder, String... files) throws IOException {
        for (int index = 0; index < files.length; index += 2) {
            Path file = folder.resolve(files[index]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[index + 1]);
        }
        return folder;
    }

    public static Path zip(Path archive, String... files) throws IOException {
        Files.createDirectories(archive.getParent());
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (int index = 0; index < files.length; index += 2) {
                output.putNextEntry(new ZipEntry(files[index]));
                output.write(files[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive;
    }

    /** A game folder whose stored settings select the pack, with shaders on or off. */
    public static Path gameWithSettings(Path gameDir, String packId, boolean enabled) throws IOException {
        return folder(gameDir, "config/oculus.properties", "shadersEnabled=" + enabled + "\nselectedPack=" + packId + "\n");
    }

    /** What the open screen shows, one line a widget, buttons in brackets. */
    public static List<String> screen(Main game) {
        return game.minecraft().screen.widgets().stream()
                .map(widget -> widget instanceof Button
                        ? "[" + widget.getMessage().getString() + "]" + (widget.active ? "" : " inactive")
                        : widget.getMessage().getString())
                .toList();
    }
}
