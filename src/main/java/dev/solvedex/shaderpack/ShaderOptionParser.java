/*
 * Scans shader source line by line for #define lines, active or commented out with //, and turns
 * the configurable ones into ShaderOption entries keyed by name, kept in first-seen order. A
 * bracketed list in the trailing comment supplies the allowed values. A valueless define becomes a
 * boolean toggle whose default depends on whether the line is commented out.
 */
package dev.solvedex.shaderpack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts shader-pack preprocessor options while preserving commented or valueless definitions as
 * valid options.
 */
public final class ShaderOptionParser {
  /**
   * Group 1 is the optional // prefix, group 2 the name, group 3 a value without spaces or
   * slashes, and group 4 the trailing comment text.
   */
  private static final Pattern DEFINE =
      Pattern.compile(
          "^\\s*(//\\s*)?#\\s*define\\s+([A-Za-z_][A-Za-z0-9_]*)(?:\\s+([^\\s/]+))?\\s*(?://\\s*(.*))?$");
  private static final Pattern VALUES = Pattern.compile("\\[([^]]+)]");

  private ShaderOptionParser() {}

  public static Map<String, ShaderOption> parse(String source) {
    Map<String, ShaderOption> options = new LinkedHashMap<>();
    String[] lines = source.split("\\R", -1);
    for (int index = 0; index < lines.length; index++) {
      Matcher define = DEFINE.matcher(lines[index]);
      if (!define.matches()) continue;
      boolean commented = define.group(1) != null;
      String name = define.group(2);
      String rawValue = define.group(3);
      String comment = define.group(4);
      Matcher valuesMatcher = VALUES.matcher(comment == null ? "" : comment);
      List<String> allowed = new ArrayList<>();
      if (valuesMatcher.find()) {
        for (String value : valuesMatcher.group(1).trim().split("\\s+")) {
          if (!value.isBlank()) allowed.add(value);
        }
      }
      // Only a bare active define with no value and no comment text is skipped, so #define FOO //
      // enables shadows still yields a boolean option.
      if (rawValue == null && !commented && allowed.isEmpty() && (comment == null || comment.isBlank()))
        continue;
      // A value with no bracketed list counts as a constant and is skipped.
      if (rawValue != null && allowed.isEmpty()) continue;
      // Example: //#define BLOOM gives default false and allowed [false, true]. #define RES 2048
      // // [1024 4096] gives default 2048 and allowed [2048, 1024, 4096].
      String defaultValue = rawValue == null ? Boolean.toString(!commented) : rawValue;
      if (!allowed.isEmpty() && !allowed.contains(defaultValue)) allowed.add(0, defaultValue);
      if (rawValue == null && allowed.isEmpty()) allowed = List.of("false", "true");
      // The first definition of a name wins, and the stored line number is 1-based.
      options.putIfAbsent(
          name, new ShaderOption(name, defaultValue, allowed, index + 1));
    }
    return Collections.unmodifiableMap(options);
  }
}
