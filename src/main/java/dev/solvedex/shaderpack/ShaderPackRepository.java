/*
 * Scans one folder and sorts each child into a pack descriptor or a discovery issue, so an I/O
 * failure on one candidate is recorded rather than ending the scan. discover lists children in
 * case-insensitive name order. It accepts subdirectories that hold a shaders folder, and .zip
 * files with an entry under shaders. Candidates that fail those checks or throw get an issue,
 * while other entries, such as symbolic links or non-ZIP files, are skipped silently.
 */
package dev.solvedex.shaderpack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Discovers shader packs laid out as <name>/shaders directories or ZIP archives containing shaders/. */
public final class ShaderPackRepository {
  public record DiscoveryIssue(Path path, String message, ShaderPackException.Code code) {}

  public record DiscoveryResult(
      List<ShaderPackDescriptor> packs, List<DiscoveryIssue> issues) {
    /**
     * List.copyOf turns both lists into unmodifiable snapshots, detached from the lists discover
     * builds.
     */
    public DiscoveryResult {
      packs = List.copyOf(packs);
      issues = List.copyOf(issues);
    }
  }

  private final Path shaderPacksDirectory;
  private final ShaderPackLimits limits;

  public ShaderPackRepository(Path shaderPacksDirectory, ShaderPackLimits limits) {
    this.shaderPacksDirectory = shaderPacksDirectory.toAbsolutePath().normalize();
    this.limits = limits;
  }

  public Path directory() {
    return shaderPacksDirectory;
  }

  public DiscoveryResult discover() throws IOException {
    // Creates the folder on first use, so an absent folder yields an empty result rather than an
    // error.
    Files.createDirectories(shaderPacksDirectory);
    List<ShaderPackDescriptor> packs = new ArrayList<>();
    List<DiscoveryIssue> issues = new ArrayList<>();
    try (Stream<Path> children = Files.list(shaderPacksDirectory)) {
      for (Path child :
          children
              .sorted(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
              .toList()) {
        String name = child.getFileName().toString();
        try {
          // NOFOLLOW_LINKS keeps symbolic links out of both branches, although the shaders check
          // below does follow links.
          if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isDirectory(child.resolve("shaders"))) {
              packs.add(descriptor(child, name, ShaderPackDescriptor.Kind.DIRECTORY));
            } else {
              issues.add(
                  new DiscoveryIssue(child, "Directory does not contain a shaders folder", null));
            }
          } else if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
              && name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // The archive is opened under the limits only to inspect its entry list, and
            // try-with-resources closes it before the next child.
            try (ZipPackFileSystem archive = new ZipPackFileSystem(child, limits)) {
              if (archive.files().stream().anyMatch(path -> path.startsWith("shaders"))) {
                packs.add(descriptor(child, stripZip(name), ShaderPackDescriptor.Kind.ZIP));
              } else {
                issues.add(
                    new DiscoveryIssue(child, "ZIP does not contain a shaders folder", null));
              }
            }
          }
        } catch (ShaderPackException exception) {
          // The typed failure keeps its own code. This catch must come before the plain
          // IOException one, which labels every other I/O error MALFORMED_ARCHIVE, directories
          // included.
          issues.add(new DiscoveryIssue(child, exception.getMessage(), exception.code()));
        } catch (IOException exception) {
          issues.add(
              new DiscoveryIssue(
                  child, exception.getMessage(), ShaderPackException.Code.MALFORMED_ARCHIVE));
        }
      }
    }
    return new DiscoveryResult(packs, issues);
  }

  private ShaderPackDescriptor descriptor(Path path, String displayName, ShaderPackDescriptor.Kind kind) {
    // The id keeps the file name with any .zip suffix while the display name drops it, so Foo.zip
    // gives id Foo.zip and display name Foo.
    String id = path.getFileName().toString();
    return new ShaderPackDescriptor(id, displayName, path.toAbsolutePath().normalize(), kind);
  }

  private static String stripZip(String name) {
    // Only called after the .zip suffix check, so the four removed characters are that extension.
    return name.substring(0, name.length() - 4);
  }
}
