package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes text files whose encoding is not declared: by their byte order mark, else as UTF-8 if
 * they are valid UTF-8, else as windows-1252.
 */
public final class CharsetDetector {

  private CharsetDetector() {
  }

  /**
   * @param file the text file
   * @return its characters.
   * @throws IOException if it cannot be read.
   */
  public static CharBuffer decode(File file) throws IOException {
    byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
    if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
      return StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data, 3, data.length - 3));
    }
    if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
      return StandardCharsets.UTF_16BE.decode(ByteBuffer.wrap(data, 2, data.length - 2));
    }
    if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
      return StandardCharsets.UTF_16LE.decode(ByteBuffer.wrap(data, 2, data.length - 2));
    }
    try {
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
    } catch (CharacterCodingException ex) {
      return Charset.forName("windows-1252").decode(ByteBuffer.wrap(data));
    }
  }
}
