/*
 * Builds one flattened shader source from an entry file by replacing each #include line with the
 * included file's text, recursively. Each insertion is framed with #line directives so compiler
 * line numbers map back to the right file. load resets the per-call state and starts the
 * recursion. append walks the lines, guards depth, cycles and include count, and sends every
 * emitted piece through appendBounded, which tracks output size. File ids are assigned in order of
 * first reference, with the entry file getting 0, and come back as an id-to-path map.
 */
package dev.solvedex.shaderpack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recursively expands relative includes and emits source-map line directives using stable
 * per-compilation file indices. Include cycles and excessive expansion are rejected explicitly.
 */
public final class ShaderSourceLoader {
  private static final Pattern INCLUDE =
      Pattern.compile("^\\s*#\\s*include\\s*[\"<]([^\">]+)[\">]\\s*(?://.*)?$");
  private final PackFileSystem pack;
  private final ShaderPackLimits limits;
  /**
   * The id map, include stack, include count and byte count are instance state shared by the whole
   * recursion, so calls on one instance must not overlap.
   */
  private final Map<VirtualPath, Integer> sourceIds = new LinkedHashMap<>();
  private final Deque<VirtualPath> stack = new ArrayDeque<>();
  private int includeCount;
  private long expandedBytes;

  public ShaderSourceLoader(PackFileSystem pack, ShaderPackLimits limits) {
    this.pack = pack;
    this.limits = limits;
  }

  public record LoadResult(String source, Map<Integer, VirtualPath> sourceMap) {
    public LoadResult {
      sourceMap = Map.copyOf(sourceMap);
    }
  }

  public LoadResult load(VirtualPath entryPoint) throws IOException {
    // Resets state left by a previous call, including a stack left unwound by a thrown exception.
    sourceIds.clear();
    stack.clear();
    includeCount = 0;
    expandedBytes = 0;
    if (!pack.exists(entryPoint)) {
      throw new ShaderPackException(
          ShaderPackException.Code.MISSING_SOURCE,
          "Shader source does not exist: " + entryPoint,
          entryPoint.toString());
    }
    StringBuilder output = new StringBuilder();
    append(entryPoint, output, 0);
    Map<Integer, VirtualPath> inverted = new LinkedHashMap<>();
    sourceIds.forEach((path, id) -> inverted.put(id, path));
    return new LoadResult(output.toString(), inverted);
  }

  private void append(VirtualPath path, StringBuilder output, int depth) throws IOException {
    // The entry file is at depth 0, so maxIncludeDepth nested levels are allowed and one more
    // fails.
    if (depth > limits.maxIncludeDepth()) {
      throw new ShaderPackException(
          ShaderPackException.Code.INCLUDE_DEPTH_EXCEEDED,
          "Shader include depth exceeds " + limits.maxIncludeDepth() + ": " + path,
          path.toString());
    }
    // Only files on the current include chain count as a cycle. A file included from two separate
    // branches is expanded each time under the same id.
    if (stack.contains(path)) {
      String chain = stack.stream().map(VirtualPath::toString).reduce((a, b) -> a + " -> " + b).orElse("");
      throw new ShaderPackException(
          ShaderPackException.Code.INCLUDE_CYCLE,
          "Shader include cycle: " + chain + " -> " + path,
          path.toString());
    }
    stack.addLast(path);
    int sourceId = sourceIds.computeIfAbsent(path, ignored -> sourceIds.size());
    String source = pack.readUtf8(path);
    // The -1 limit keeps trailing empty strings, and newlines are written only between lines, so
    // each file keeps its line count and final newline.
    String[] lines = source.split("\\R", -1);
    for (int index = 0; index < lines.length; index++) {
      String line = lines[index];
      Matcher matcher = INCLUDE.matcher(line);
      if (!matcher.matches()) {
        appendBounded(output, line);
        if (index < lines.length - 1) appendBounded(output, "\n");
        continue;
      }
      // Counted per directive across the whole load, repeats included.
      includeCount++;
      if (includeCount > limits.maxIncludeCount()) {
        throw new ShaderPackException(
            ShaderPackException.Code.INCLUDE_COUNT_EXCEEDED,
            "Shader includes more than " + limits.maxIncludeCount() + " files",
            path.toString());
      }
      VirtualPath included = VirtualPath.resolve(path, matcher.group(1).trim());
      if (!pack.exists(included)) {
        throw new ShaderPackException(
            ShaderPackException.Code.MISSING_SOURCE,
            "Missing include "
                + matcher.group(1)
                + " referenced by "
                + path
                + ":"
                + (index + 1),
            included.toString());
      }
      int includedId = sourceIds.computeIfAbsent(included, ignored -> sourceIds.size());
      appendBounded(output, "#line 1 " + includedId + "\n");
      append(included, output, depth + 1);
      appendBounded(output, "\n#line " + (index + 2) + " " + sourceId);
      if (index < lines.length - 1) appendBounded(output, "\n");
    }
    stack.removeLast();
  }

  private void appendBounded(StringBuilder output, String text) throws ShaderPackException {
    // Directive text counts toward the limit too, measured in UTF-8 bytes rather than chars.
    expandedBytes += text.getBytes(StandardCharsets.UTF_8).length;
    if (expandedBytes > limits.maxExpandedSourceBytes()) {
      throw new ShaderPackException(
          ShaderPackException.Code.EXPANDED_SOURCE_LIMIT_EXCEEDED,
          "Expanded shader source exceeds " + limits.maxExpandedSourceBytes() + " bytes");
    }
    output.append(text);
  }
}
