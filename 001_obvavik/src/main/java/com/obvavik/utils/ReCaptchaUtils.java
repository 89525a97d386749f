/*
 * Verifies a reCAPTCHA answer taken from an HTTP request, reading the private key from the
 * "global" settings and skipping verification entirely when no key is configured.
 */
package com.obvavik.utils;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;

import javax.servlet.http.HttpServletRequest;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

public final class ReCaptchaUtils {

  private static final String PRIVATE_KEY_PROPERTY = "recaptchaPrivateKey";

  private ReCaptchaUtils() { }

  public static String getPrivateKey() {
    return Settings.get("global", PRIVATE_KEY_PROPERTY);
  }

  /**
   * Pulls the two form fields and the client address from the request, then defers to the
   * three-argument overload.
   */
  public static boolean passChallenge(HttpServletRequest req) {
    String challenge = req.getParameter("recaptcha_challenge_field");
    String uresponse = req.getParameter("recaptcha_response_field");
    return passChallenge(req.getRemoteAddr(), challenge, uresponse);
  }

  public static boolean passChallenge(String remoteAddr, String challenge, String uresponse) {
    String key = getPrivateKey();
    if (key == null) return true; // no captcha to perform
    ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
    reCaptcha.setPrivateKey(key);
    // A missing or empty challenge or answer fails without contacting the verifier.
    if (Strings.isEmpty(challenge) || Strings.isEmpty(uresponse)) return false;
    ReCaptchaResponse reCaptchaResponse = reCaptcha.checkAnswer(remoteAddr, challenge, uresponse);
    return reCaptchaResponse.isValid();
  }
}
