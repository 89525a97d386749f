package com.obvavik.member;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rules on members shared by the member servlets.
 */
public final class Members {

  /** The secret of the email confirmation keys, drawn at each start of the web app. */
  private static final byte[] SECRET = new byte[32];

  static {
    new SecureRandom().nextBytes(SECRET);
  }

  private Members() {
  }

  /**
   * The key that confirms an email address: only the server can compute it, and it is the same
   * for one address until the web app restarts.
   *
   * @param email The email address
   * @return the key (hex HMAC-SHA256 of the lower-case address).
   */
  public static String emailConfirmKey(String email) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
      StringBuilder key = new StringBuilder();
      for (byte b : mac.doFinal(email.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
        key.append(String.format("%02x", b));
      }
      return key.toString();
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
