package com.obvavik.common.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of URL parts in UTF-8: every byte but the unreserved characters
 * (<code>A-Z a-z 0-9 - _ . ~</code>) is encoded, '/' and space included.
 */
public final class URLCoder {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private URLCoder() {
  }

  /**
   * @param s the text to encode, may be <code>null</code>
   * @return the text percent-encoded.
   */
  public static String encode(String s) {
    if (s == null) return null;
    StringBuilder out = new StringBuilder(s.length());
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xFF;
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
        out.append((char) c);
      } else {
        out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      }
    }
    return out.toString();
  }

  /**
   * Decodes the percent-encoded bytes as UTF-8; a '%' not followed by two hexadecimal digits and a
   * '+' are kept as they are.
   *
   * @param s the text to decode, may be <code>null</code>
   * @return the text decoded.
   */
  public static String decode(String s) {
    if (s == null || s.indexOf('%') < 0) return s;
    ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
    byte[] in = s.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < in.length; i++) {
      if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
        out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
        i += 2;
      } else {
        out.write(in[i]);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
