package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes as 32 hexadecimal digits.
 */
public final class MD5 {

  private MD5() {
  }

  /**
   * @param s the text to hash (UTF-8)
   * @return its MD5 hash in hexadecimal.
   */
  public static String hash(String s) {
    return hash(s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param data the bytes to hash
   * @return their MD5 hash in hexadecimal.
   */
  public static String hash(byte[] data) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(data);
      StringBuilder hex = new StringBuilder(32);
      for (byte b : digest) {
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
