package dev.solvedex.shaderpack;

import java.util.List;

/** One option of a shader pack; line is the 1-based source line of its define. */
public record ShaderOption(String name, String defaultValue, List<String> allowedValues, int line) {
  public ShaderOption {
    allowedValues = List.copyOf(allowedValues);
  }
}
