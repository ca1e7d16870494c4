package dev.solvedex.shaderpack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Reads a shader pack from a folder, with the same view and limits as the ZIP reader. Links are not
 * followed, so nothing outside the folder is read.
 */
public final class DirectoryPackFileSystem implements PackFileSystem {
  private final Path root;
  private final ShaderPackLimits limits;
  private final Set<VirtualPath> files;
  private long totalReadBytes;

  public DirectoryPackFileSystem(Path root, ShaderPackLimits limits) throws IOException {
    this.root = root.toAbsolutePath().normalize();
    this.limits = limits;
    Set<VirtualPath> found = new TreeSet<>();
    // Files.walk does not descend into linked folders, and linked files are not regular files
    // here.
    try (Stream<Path> walk = Files.walk(this.root)) {
      for (Path file : (Iterable<Path>) walk::iterator) {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
        if (found.size() >= limits.maxArchiveEntries()) {
          throw new ShaderPackException(
              ShaderPackException.Code.ARCHIVE_LIMIT_EXCEEDED,
              "Pack folder contains more than " + limits.maxArchiveEntries() + " files");
        }
        String relative = this.root.relativize(file).toString();
        found.add(VirtualPath.parse(relative.replace(file.getFileSystem().getSeparator(), "/")));
      }
    }
    this.files = Collections.unmodifiableSet(found);
  }

  @Override
  public Set<VirtualPath> files() {
    return files;
  }

  @Override
  public byte[] read(VirtualPath path) throws IOException {
    if (!files.contains(path)) {
      throw new ShaderPackException(
          ShaderPackException.Code.MISSING_SOURCE,
          "Shader source does not exist: " + path,
          path.toString());
    }
    byte[] bytes;
    // One byte past the limit is read, so a larger file is seen without reading all of it.
    int cap = (int) Math.min(limits.maxFileBytes() + 1, Integer.MAX_VALUE - 8);
    try (InputStream input = Files.newInputStream(root.resolve(path.toString()), LinkOption.NOFOLLOW_LINKS)) {
      bytes = input.readNBytes(cap);
    }
    if (bytes.length > limits.maxFileBytes()) {
      throw new ShaderPackException(
          ShaderPackException.Code.FILE_LIMIT_EXCEEDED,
          "Pack file exceeds " + limits.maxFileBytes() + " bytes: " + path,
          path.toString());
    }
    chargeRead(bytes.length, path);
    return bytes;
  }

  private synchronized void chargeRead(long bytes, VirtualPath path) throws ShaderPackException {
    totalReadBytes += bytes;
    if (totalReadBytes > limits.maxArchiveBytes()) {
      throw new ShaderPackException(
          ShaderPackException.Code.ARCHIVE_LIMIT_EXCEEDED,
          "Cumulative pack reads exceed " + limits.maxArchiveBytes() + " bytes",
          path.toString());
    }
  }

  @Override
  public void close() {
    // Nothing stays open between reads.
  }
}
