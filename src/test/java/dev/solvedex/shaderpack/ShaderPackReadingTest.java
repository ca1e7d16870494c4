/*
 * Checks how packs are found on disk and how their sources are read. discover returns the folder
 * and zip packs that hold shaders, sorted by id, and lists each entry it rejects as an issue
 * instead of failing. An opened pack gives a PackFileSystem, and ShaderSourceLoader uses it to
 * expand includes into one source with #line markers and a map from source numbers to paths.
 */
package dev.solvedex.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvedex.TestPacks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackReadingTest {
    @Test
    void discoveryFindsFolderAndZipPacksAndReportsRejectedEntries(@TempDir Path dir) throws Exception {
        Path packs = dir.resolve("shaderpacks");
        TestPacks.folder(packs.resolve("Folder"), TestPacks.GOOD);
        TestPacks.zip(packs.resolve("Flat.zip"), TestPacks.GOOD);
        // This archive holds its shaders folder under one top-level folder rather than at the
        // root.
        TestPacks.zip(packs.resolve("Wrapped.zip"), "Inner/shaders/final.fsh", "void main() {}\n");
        TestPacks.folder(packs.resolve("NoShaders"), "readme.txt", "x");
        Files.writeString(packs.resolve("broken.zip"), "not a zip");

        ShaderPackRepository.DiscoveryResult result =
                new ShaderPackRepository(packs, ShaderPackLimits.DEFAULT).discover();

        // A zip pack's id keeps the .zip extension, while its display name drops it.
        assertEquals(List.of("Flat.zip", "Folder", "Wrapped.zip"),
                result.packs().stream().map(ShaderPackDescriptor::id).toList());
        assertEquals(List.of("Flat", "Folder", "Wrapped"),
                result.packs().stream().map(ShaderPackDescriptor::displayName).toList());
        // Two issues: the archive that cannot be opened, and the folder without shaders.
        assertEquals(2, result.issues().size());
        assertEquals(ShaderPackException.Code.MALFORMED_ARCHIVE, result.issues().get(0).code());
        assertEquals("Directory does not contain a shaders folder", result.issues().get(1).message());
        // Inside the wrapped pack, paths start at the inner folder, so shaders/final.fsh is found
        // without the Inner/ prefix.
        try (PackFileSystem wrapped = result.packs().get(2).open(ShaderPackLimits.DEFAULT)) {
            assertEquals("void main() {}\n", wrapped.readUtf8(VirtualPath.parse("shaders/final.fsh")));
        }
    }

    @Test
    void includesExpandFromFolderAndZipPacks(@TempDir Path dir) throws Exception {
        // The same GOOD files as a folder and as a zip must load to identical results.
        List<ShaderPackDescriptor> packs = List.of(
                new ShaderPackDescriptor("Folder", "Folder", TestPacks.folder(dir.resolve("Folder"), TestPacks.GOOD),
                        ShaderPackDescriptor.Kind.DIRECTORY),
                new ShaderPackDescriptor("Pack.zip", "Pack", TestPacks.zip(dir.resolve("Pack.zip"), TestPacks.GOOD),
                        ShaderPackDescriptor.Kind.ZIP));
        for (ShaderPackDescriptor pack : packs) {
            try (PackFileSystem files = pack.open(ShaderPackLimits.DEFAULT)) {
                ShaderSourceLoader.LoadResult result = new ShaderSourceLoader(files, ShaderPackLimits.DEFAULT)
                        .load(VirtualPath.parse("shaders/final.fsh"));
                assertTrue(result.source().startsWith("#version 120\n#line 1 1\nvec4 tint(vec4 c)"), result.source());
                assertTrue(result.source().contains("\n#line 3 0\nuniform sampler2D colortex0;"), result.source());
                assertEquals(Map.of(0, VirtualPath.parse("shaders/final.fsh"), 1, VirtualPath.parse("shaders/lib/tint.glsl")),
                        result.sourceMap());
            }
        }
    }
}
