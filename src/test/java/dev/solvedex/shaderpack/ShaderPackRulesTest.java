/*
 * Checks the limits and rules that guard pack reading: unsafe or duplicate zip entry names, entry
 * and size caps for zips and folders, links out of a folder pack, include cycles, missing
 * includes, include depth, path syntax and resolution, non-UTF-8 text, and how option defines are
 * parsed. Each failure is a ShaderPackException whose code, and often whose message, is checked.
 */
package dev.solvedex.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvedex.TestPacks;
import dev.solvedex.shaderpack.ShaderPackException.Code;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackRulesTest {
    /**
     * The cases below show these limits: a 17-byte file is refused where a 16-byte one passes,
     * three files are too many, and a third 16-byte read goes over the total where two reads do
     * not.
     */
    private static final ShaderPackLimits SMALL = new ShaderPackLimits(16, 40, 2, 200.0, 1, 512, 1024);

    /**
     * Returns the exception so callers can also check its message or path.
     */
    private static ShaderPackException assertCode(Code code, Executable action) {
        ShaderPackException exception = assertThrows(ShaderPackException.class, action);
        assertEquals(code, exception.code(), exception.getMessage());
        return exception;
    }

    @Test
    void zipEntryNamesAndLimits(@TempDir Path dir) throws Exception {
        // A name that climbs out with ../ is refused as soon as the archive is opened.
        Path unsafe = TestPacks.zip(dir.resolve("unsafe.zip"), "../shaders/final.fsh", "x");
        assertTrue(assertCode(Code.MALFORMED_ARCHIVE, () -> new ZipPackFileSystem(unsafe, ShaderPackLimits.DEFAULT))
                .getMessage().startsWith("Unsafe ZIP entry name"));
        // Two entries under one name: the second name is patched into the archive's bytes.
        Path duplicate = TestPacks.zip(dir.resolve("duplicate.zip"), "shaders/a.fsh", "a", "shaders/b.fsh", "b");
        // ISO-8859-1 maps each byte to one char and back, and both names are 13 characters, so the
        // bytes keep their offsets after the swap.
        String bytes = new String(Files.readAllBytes(duplicate), StandardCharsets.ISO_8859_1);
        Files.write(duplicate, bytes.replace("shaders/b.fsh", "shaders/a.fsh").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("Duplicate normalized ZIP entry: shaders/a.fsh", assertCode(Code.MALFORMED_ARCHIVE,
                () -> new ZipPackFileSystem(duplicate, ShaderPackLimits.DEFAULT)).getMessage());

        Path three = TestPacks.zip(dir.resolve("three.zip"), "shaders/a", "a", "shaders/b", "b", "shaders/c", "c");
        // Three entries against the SMALL limits are refused before anything is read.
        assertCode(Code.ARCHIVE_LIMIT_EXCEEDED, () -> new ZipPackFileSystem(three, SMALL));
        Path large = TestPacks.zip(dir.resolve("large.zip"), "shaders/final.fsh", "x".repeat(17));
        assertCode(Code.FILE_LIMIT_EXCEEDED, () -> new ZipPackFileSystem(large, SMALL));
        // A hundred thousand zero bytes exceed the archive limit under DEFAULT.
        Path bomb = TestPacks.zip(dir.resolve("bomb.zip"), "shaders/final.fsh", "\0".repeat(100_000));
        assertCode(Code.ARCHIVE_LIMIT_EXCEEDED, () -> new ZipPackFileSystem(bomb, ShaderPackLimits.DEFAULT));
    }

    @Test
    void folderPackLimitsAndLinks(@TempDir Path dir) throws Exception {
        // Folder packs count their files against the same limit when they are opened.
        Path three = TestPacks.folder(dir.resolve("three"), "shaders/a", "a", "shaders/b", "b", "shaders/c", "c");
        assertCode(Code.ARCHIVE_LIMIT_EXCEEDED, () -> new DirectoryPackFileSystem(three, SMALL));

        Path pack = TestPacks.folder(dir.resolve("pack"), "shaders/large", "x".repeat(17), "shaders/ok", "y".repeat(16));
        Files.writeString(dir.resolve("secret.txt"), "outside");
        // The link points outside the pack folder.
        Files.createSymbolicLink(pack.resolve("shaders/link"), dir.resolve("secret.txt"));
        try (PackFileSystem files = new DirectoryPackFileSystem(pack, SMALL)) {
            // The link is treated as absent: exists is false, and read reports a missing source
            // instead of following it.
            assertFalse(files.exists(VirtualPath.parse("shaders/link")));
            assertCode(Code.MISSING_SOURCE, () -> files.read(VirtualPath.parse("shaders/link")));
            assertCode(Code.FILE_LIMIT_EXCEEDED, () -> files.read(VirtualPath.parse("shaders/large")));
            // The refused 17-byte read did not use up the total, or the second 16-byte read would
            // already pass 40 (17 + 16 + 16 = 49). Two reads use 32, and a third would reach 48.
            files.read(VirtualPath.parse("shaders/ok"));
            files.read(VirtualPath.parse("shaders/ok"));
            assertCode(Code.ARCHIVE_LIMIT_EXCEEDED, () -> files.read(VirtualPath.parse("shaders/ok")));
        }
    }

    @Test
    void includeCycleMissingIncludeAndDepth(@TempDir Path dir) throws Exception {
        // cycle.fsh goes to a, a goes to b, and b goes back to a by an absolute path. missing.fsh
        // includes a file that does not exist on its second line. deep.fsh nests two levels: to c,
        // and from c to d.
        Path pack = TestPacks.folder(dir.resolve("pack"),
                "shaders/cycle.fsh", "#include \"lib/a.glsl\"\n",
                "shaders/lib/a.glsl", "#include \"b.glsl\"\n",
                "shaders/lib/b.glsl", "#include \"/lib/a.glsl\"\n",
                "shaders/missing.fsh", "void main() {}\n#include \"lib/none.glsl\"\n",
                "shaders/deep.fsh", "#include \"lib/c.glsl\"\n",
                "shaders/lib/c.glsl", "#include \"d.glsl\"\n",
                "shaders/lib/d.glsl", "float d;\n");
        ShaderPackLimits depthOne = new ShaderPackLimits(1024, 4096, 16, 200.0, 1, 16, 4096);
        try (PackFileSystem files = new DirectoryPackFileSystem(pack, ShaderPackLimits.DEFAULT)) {
            ShaderSourceLoader loader = new ShaderSourceLoader(files, ShaderPackLimits.DEFAULT);
            // The cycle message lists the whole chain, ending with the repeated file.
            assertEquals("Shader include cycle: shaders/cycle.fsh -> shaders/lib/a.glsl -> shaders/lib/b.glsl"
                            + " -> shaders/lib/a.glsl",
                    assertCode(Code.INCLUDE_CYCLE, () -> loader.load(VirtualPath.parse("shaders/cycle.fsh"))).getMessage());
            // The missing include is reported with the including file and its line.
            assertEquals("Missing include lib/none.glsl referenced by shaders/missing.fsh:2",
                    assertCode(Code.MISSING_SOURCE, () -> loader.load(VirtualPath.parse("shaders/missing.fsh"))).getMessage());
            // Files are numbered in the order they are entered: deep 0, c 1, d 2. After each
            // include, a #line directive resumes the includer at its next line.
            assertEquals("#line 1 1\n#line 1 2\nfloat d;\n\n#line 2 1\n\n#line 2 0\n",
                    loader.load(VirtualPath.parse("shaders/deep.fsh")).source());
            // The two-level chain is refused under depthOne.
            assertCode(Code.INCLUDE_DEPTH_EXCEEDED,
                    () -> new ShaderSourceLoader(files, depthOne).load(VirtualPath.parse("shaders/deep.fsh")));
        }
    }

    @Test
    void virtualPathRules() throws Exception {
        // Refused paths: parent steps, leading slash, backslash, drive, empty segment, dot
        // segment, colon and the empty string.
        for (String bad : List.of("../a", "/shaders/a", "shaders\\a", "C:/a", "a//b", "a/./b", "shaders/a:b", "")) {
            assertCode(Code.INVALID_PATH, () -> VirtualPath.parse(bad));
        }
        VirtualPath base = VirtualPath.parse("shaders/world0/final.fsh");
        // A relative include resolves from the including file's folder: from shaders/world0, ..
        // leads to shaders and ./ is dropped.
        assertEquals("shaders/lib/a.glsl", VirtualPath.resolve(base, "../lib/./a.glsl").toString());
        // A leading slash resolves from shaders/, not from the pack root.
        assertEquals("shaders/lib/a.glsl", VirtualPath.resolve(base, "/lib/a.glsl").toString());
        // Three parent steps from shaders/world0 climb above the pack root.
        assertCode(Code.INVALID_PATH, () -> VirtualPath.resolve(base, "../../../a.glsl"));
        // startsWith compares whole segments, so shaders2 does not match shaders.
        assertTrue(VirtualPath.parse("shaders/a").startsWith("shaders"));
        assertFalse(VirtualPath.parse("shaders2/a").startsWith("shaders"));
    }

    @Test
    void textThatIsNotUtf8IsRefused(@TempDir Path dir) throws Exception {
        Path pack = dir.resolve("pack/shaders");
        Files.createDirectories(pack);
        // 0xC3 starts a two-byte UTF-8 sequence, but ( is not a continuation byte, so the text is
        // invalid.
        Files.write(pack.resolve("final.fsh"), new byte[] {'a', (byte) 0xC3, '('});
        try (PackFileSystem files = new DirectoryPackFileSystem(dir.resolve("pack"), ShaderPackLimits.DEFAULT)) {
            // The exception carries the path of the file that failed to decode.
            assertEquals("shaders/final.fsh", assertCode(Code.INVALID_TEXT_ENCODING,
                    () -> files.readUtf8(VirtualPath.parse("shaders/final.fsh"))).shaderPath());
        }
    }

    @Test
    void optionRules() {
        // PLAIN and MACRO have no bracket list and do not become options, while the commented-out
        // BLOOM becomes a false toggle. SHADOWS takes its entry from the define that has a list.
        Map<String, ShaderOption> options = ShaderOptionParser.parse(String.join("\n",
                "#define SHADOWS",
                "//#define BLOOM",
                "#define QUALITY 3 // [1 2]",
                "#define PLAIN 4",
                "#define MACRO",
                "#define SHADOWS // [false]",
                "#define STRENGTH 0.5 // Strength. [0.25 0.5 1.0]"));
        // The default leads the value list and is added when missing, as 3 before 1 and 2. It is
        // not repeated when already listed, as with 0.5. The last field is the option's line in
        // the parsed text, counting from 1.
        assertEquals(Map.of(
                "BLOOM", new ShaderOption("BLOOM", "false", List.of("false", "true"), 2),
                "SHADOWS", new ShaderOption("SHADOWS", "true", List.of("true", "false"), 6),
                "QUALITY", new ShaderOption("QUALITY", "3", List.of("3", "1", "2"), 3),
                "STRENGTH", new ShaderOption("STRENGTH", "0.5", List.of("0.25", "0.5", "1.0"), 7)), options);
    }
}
