package com.obvavik.common.util;

import java.util.Base64;

/**
 * Base64 encoding, by {@link java.util.Base64}.
 */
public final class Base64Coder {

  private Base64Coder() {
  }

  /**
   * @param data the bytes to encode
   * @return their Base64 characters.
   */
  public static char[] encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data).toCharArray();
  }
}
