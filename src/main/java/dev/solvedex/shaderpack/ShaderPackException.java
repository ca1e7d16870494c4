/*
 * IOException subtype that carries a Code naming the failure category and, optionally, the shader
 * path concerned, so callers can branch on the category instead of parsing messages.
 */
package dev.solvedex.shaderpack;

import java.io.IOException;

/** Typed, path-scoped shader-pack failure. */
public final class ShaderPackException extends IOException {
  private static final long serialVersionUID = 1L;

  public enum Code {
    INVALID_PATH,
    MALFORMED_ARCHIVE,
    ARCHIVE_LIMIT_EXCEEDED,
    FILE_LIMIT_EXCEEDED,
    INVALID_TEXT_ENCODING,
    MISSING_SOURCE,
    INCLUDE_CYCLE,
    INCLUDE_DEPTH_EXCEEDED,
    INCLUDE_COUNT_EXCEEDED,
    EXPANDED_SOURCE_LIMIT_EXCEEDED,
    PREPROCESSING_FAILED
  }

  private final Code code;
  private final String shaderPath;

  /**
   * This form leaves shaderPath null, so callers of shaderPath() must allow for null.
   */
  public ShaderPackException(Code code, String message) {
    this(code, message, null, null);
  }

  public ShaderPackException(Code code, String message, String shaderPath) {
    this(code, message, shaderPath, null);
  }

  public ShaderPackException(Code code, String message, String shaderPath, Throwable cause) {
    super(message, cause);
    this.code = code;
    this.shaderPath = shaderPath;
  }

  public Code code() {
    return code;
  }

  public String shaderPath() {
    return shaderPath;
  }
}
