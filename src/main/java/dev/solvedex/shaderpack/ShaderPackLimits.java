/*
 * Value record of size, count and nesting ceilings checked at construction: every field must be
 * positive and the compression ratio must exceed 1.
 */
package dev.solvedex.shaderpack;

/** Hard resource ceilings for untrusted shader-pack data. */
public record ShaderPackLimits(
    long maxFileBytes,
    long maxArchiveBytes,
    int maxArchiveEntries,
    double maxCompressionRatio,
    int maxIncludeDepth,
    int maxIncludeCount,
    long maxExpandedSourceBytes) {
  /**
   * Defaults are 8 MiB per file, 256 MiB per archive, 4096 entries, ratio 200, include depth 32,
   * 512 includes and 16 MiB of expanded source.
   */
  public static final ShaderPackLimits DEFAULT =
      new ShaderPackLimits(8L * 1024 * 1024, 256L * 1024 * 1024, 4096, 200.0, 32, 512, 16L * 1024 * 1024);

  public ShaderPackLimits {
    if (maxFileBytes <= 0
        || maxArchiveBytes <= 0
        || maxArchiveEntries <= 0
        || maxCompressionRatio <= 1
        || maxIncludeDepth <= 0
        || maxIncludeCount <= 0
        || maxExpandedSourceBytes <= 0) {
      throw new IllegalArgumentException("All shader-pack limits must be positive");
    }
  }
}
