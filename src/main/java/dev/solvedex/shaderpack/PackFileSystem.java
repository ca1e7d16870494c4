package dev.solvedex.shaderpack;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Read-only view of one shader pack, with paths relative to the pack's root. */
public interface PackFileSystem extends Closeable {
  /** Every file of the pack, in a stable order. */
  Set<VirtualPath> files();

  /** The file's bytes; a path that is not a file of the pack is MISSING_SOURCE. */
  byte[] read(VirtualPath path) throws IOException;

  default boolean exists(VirtualPath path) {
    return files().contains(path);
  }

  /** Decodes strictly: bytes that are not UTF-8 are INVALID_TEXT_ENCODING. */
  default String readUtf8(VirtualPath path) throws IOException {
    byte[] bytes = read(path);
    try {
      return StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException exception) {
      throw new ShaderPackException(
          ShaderPackException.Code.INVALID_TEXT_ENCODING,
          "Shader source is not valid UTF-8: " + path,
          path.toString(),
          exception);
    }
  }

  @Override
  void close() throws IOException;
}
