/*
 * Immutable description of one discovered shader pack that rejects null or blank fields, and opens
 * a directory-backed or ZIP-backed pack file system, chosen by kind, under the given limits.
 */
package dev.solvedex.shaderpack;

import java.io.IOException;
import java.nio.file.Path;

public record ShaderPackDescriptor(String id, String displayName, Path path, Kind kind) {
  public enum Kind {
    DIRECTORY,
    ZIP
  }

  public ShaderPackDescriptor {
    if (id == null || id.isBlank() || displayName == null || displayName.isBlank() || path == null || kind == null) {
      throw new IllegalArgumentException("Shader-pack descriptor fields must be present");
    }
  }

  public PackFileSystem open(ShaderPackLimits limits) throws IOException {
    return switch (kind) {
      case DIRECTORY -> new DirectoryPackFileSystem(path, limits);
      case ZIP -> new ZipPackFileSystem(path, limits);
    };
  }
}
