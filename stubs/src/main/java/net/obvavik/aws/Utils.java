// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * URI encoding and hashing as AWS Signature V4 defines them.
 */
public final class Utils {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private Utils() {
  }

  /**
   * Encodes every byte of the UTF-8 form except the unreserved characters
   * <code>A-Z a-z 0-9 - _ . ~</code>, as "%XY" in upper case.
   *
   * @param value       The text to encode.
   * @param encodeSlash Whether "/" is encoded too (not in paths).
   * @return The encoded text.
   */
  public static String uriEncode(String value, boolean encodeSlash) {
    StringBuilder out = new StringBuilder();
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !encodeSlash)) {
        out.append(c);
      } else {
        out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      }
    }
    return out.toString();
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(Character.toLowerCase(HEX[(b >> 4) & 0xF])).append(Character.toLowerCase(HEX[b & 0xF]));
    return out.toString();
  }

  static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  static byte[] hmac(byte[] key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
