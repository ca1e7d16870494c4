/*
 * Immutable pack-relative path with forward-slash segments, created only through parse or resolve,
 * which both go through normalize. parse is strict and refuses empty, dot or parent segments.
 * resolve joins an include onto the including file's directory, maps a leading slash to the
 * shaders folder, and lets parent segments climb but not past the root. Equality, hashing and
 * ordering all use the normalized string.
 */
package dev.solvedex.shaderpack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Pack-root-relative POSIX path that has already been checked for traversal and platform-specific
 * escape forms.
 */
public final class VirtualPath implements Comparable<VirtualPath> {
  private final String value;

  private VirtualPath(String value) {
    this.value = value;
  }

  public static VirtualPath parse(String input) throws ShaderPackException {
    return normalize(input, false);
  }

  public static VirtualPath resolve(VirtualPath baseFile, String include) throws ShaderPackException {
    Objects.requireNonNull(baseFile, "baseFile");
    if (include == null || include.isBlank()) throw invalid(include, "Shader path is empty");
    // Example: /lib/a.glsl becomes shaders/lib/a.glsl wherever the base file lives.
    if (include.startsWith("/")) return normalize("shaders/" + include.substring(1), true);
    int separator = baseFile.value.lastIndexOf('/');
    // Example: base shaders/lib/common.glsl with ../util.glsl gives shaders/lib/../util.glsl,
    // which normalizes to shaders/util.glsl. A base with no slash resolves against the root.
    String baseDirectory = separator < 0 ? "" : baseFile.value.substring(0, separator + 1);
    return normalize(baseDirectory + include, true);
  }

  private static VirtualPath normalize(String input, boolean allowParentSegments)
      throws ShaderPackException {
    if (input == null || input.isBlank()) throw invalid(input, "Shader path is empty");
    // NUL, backslashes, a leading slash and any colon are refused before splitting, which also
    // covers drive letters.
    if (input.indexOf('\0') >= 0
        || input.indexOf('\\') >= 0
        || input.startsWith("/")
        || input.matches("^[A-Za-z]:.*")
        || input.contains(":"))
      throw invalid(input, "Shader path must be relative and use forward slashes");
    Deque<String> normalized = new ArrayDeque<>();
    for (String segment : input.split("/", -1)) {
      // In resolve mode, empty and dot segments are dropped, so a//./b becomes a/b.
      if (segment.isEmpty() || ".".equals(segment)) {
        if (!allowParentSegments) throw invalid(input, "Shader path contains an empty or dot segment");
        continue;
      }
      if ("..".equals(segment)) {
        // parse refuses every parent segment, while resolve refuses one only when nothing is left
        // to pop, so shaders/../../x fails.
        if (!allowParentSegments || normalized.isEmpty())
          throw invalid(input, "Shader path escapes the pack root");
        normalized.removeLast();
        continue;
      }
      if (segment.chars().anyMatch(Character::isISOControl))
        throw invalid(input, "Shader path contains a control character");
      normalized.addLast(segment);
    }
    // Inputs such as a/.. that cancel out entirely are refused, so a VirtualPath is never empty.
    if (normalized.isEmpty()) throw invalid(input, "Shader path resolves to the pack root");
    StringJoiner joined = new StringJoiner("/");
    normalized.forEach(joined::add);
    return new VirtualPath(joined.toString());
  }

  private static ShaderPackException invalid(String input, String message) {
    return new ShaderPackException(ShaderPackException.Code.INVALID_PATH, message, input);
  }

  public boolean startsWith(String prefix) {
    // Matches whole segments only: shaders matches shaders and shaders/x but not shadersx.
    return value.equals(prefix) || value.startsWith(prefix + "/");
  }

  public String fileName() {
    int separator = value.lastIndexOf('/');
    return separator < 0 ? value : value.substring(separator + 1);
  }

  @Override
  public int compareTo(VirtualPath other) {
    return value.compareTo(other.value);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof VirtualPath path && value.equals(path.value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
