package com.obvavik.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * Wraps a provided reader, allowing text to be included before and after the contents of the
 * wrapped reader.
 *
 * Notes:
 * <ul>
 *   <li>The wrapped reader must exist for the duration of the reader wrapping it,
 *   if it is closed before the wrapping reader is completely read, errors might be thrown.</li>
 * </ul>
 */

public class WrappingReader extends Reader {
  private final Reader originalReader;
  private boolean readerFinished = false;
  private final StringBuilder before = new StringBuilder();
  private final StringBuilder after = new StringBuilder();
  private int firstIndex = 0;
  private int secondIndex = 0;

  /**
   * Null before or after text is treated as empty.
   */
  public WrappingReader(Reader fileReader, String xmlBefore, String xmlAfter) {
    if (xmlBefore != null) before.append(xmlBefore);
    if (xmlAfter != null) after.append(xmlAfter);
    this.originalReader = fileReader;
  }

  @Override
  public int read(char[] cbuf, int off, int length) throws IOException {
    if (readerFinished && secondIndex >= after.length()) {
      return -1;
    }
    int i = 0;
    // Copies one character per pass, reading the wrapped reader a character at a time, until the
    // buffer is full or both sources are spent.
    for(; i < length && (!readerFinished || secondIndex < after.length()); i++) {
      char c;
      if (readerFinished) {
        c = after.charAt(secondIndex++);
      }
      else {
        if (firstIndex < before.length()) {
          c = before.charAt(firstIndex++);
        } else {
          int r = originalReader == null ? -1 : originalReader.read();
          readerFinished = r == -1;
          if (readerFinished && after.length() == 0) {
            // end of stream when nothing was read in this call
            return i == 0 ? -1 : i;
          }
          // The slot that hit end of stream takes the first character of the after text, so no
          // buffer position is left unfilled.
          if (readerFinished) {
            c = after.charAt(secondIndex++);
          }
          else {
            c = (char) r;
          }
        }
      }
      cbuf[off + i] = c;
    }
    return i;
  }

  @Override
  public void close() throws IOException {
    if (originalReader != null) originalReader.close();
  }
}
