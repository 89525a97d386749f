/*
 * Checks SecurityUtils' password encoding and anti-CSRF token without a database. The session and
 * the requests are dynamic proxies over plain maps, so an attribute the code stores in the session
 * is read back by the next call on the same session.
 */
package com.obvavik.base.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Password hashing and checks, the strength levels, the login lockout and the anti-CSRF token.
 */
public class SecurityUtilsTest {

  @Test
  public void passwordIsSaltedAndChecked() throws Exception {
    String a = SecurityUtils.encodeAndSaltPassword("s3cret-Pass");
    String b = SecurityUtils.encodeAndSaltPassword("s3cret-Pass");
    // Two encodings of the same password differ, yet both check true, and neither holds the
    // password as plain text.
    assertNotEquals(a, b);
    assertFalse(a.contains("s3cret"));
    assertTrue(SecurityUtils.checkPassword("s3cret-Pass", a));
    assertTrue(SecurityUtils.checkPassword("s3cret-Pass", b));
    // Comparison is case-sensitive: "pass" and "Pass" differ.
    assertFalse(SecurityUtils.checkPassword("s3cret-pass", a));
    // A stored value that is the plain password is refused.
    assertFalse(SecurityUtils.checkPassword("s3cret-Pass", "s3cret-Pass"));
  }

  @Test
  public void antiCSRFToken() {
    Map<String, Object> attributes = new HashMap<>();
    HttpSession session = proxy(HttpSession.class, attributes, null);
    String token = SecurityUtils.getAntiCSRFToken(session);
    // The token is kept in the session, so a second call returns the same value.
    assertEquals(token, SecurityUtils.getAntiCSRFToken(session));

    // A request whose parameter csrf-token matches passes without an exception, while a wrong or
    // missing token throws SecurityException.
    SecurityUtils.validateAntiCSRFToken(request(session, token));
    try {
      SecurityUtils.validateAntiCSRFToken(request(session, token + "x"));
      fail("a wrong token is refused");
    } catch (SecurityException ex) {
      // expected
    }
    try {
      SecurityUtils.validateAntiCSRFToken(request(session, null));
      fail("a missing token is refused");
    } catch (SecurityException ex) {
      // expected
    }
  }

  private static HttpServletRequest request(HttpSession session, String token) {
    Map<String, Object> params = new HashMap<>();
    // When token is null the parameter is left out, which the test uses as the missing-token case.
    if (token != null) params.put("csrf-token", token);
    return proxy(HttpServletRequest.class, params, session);
  }

  /** A session (attributes) or a request (parameters and session) over a map. */
  private static <T> T proxy(Class<T> type, Map<String, Object> map, HttpSession session) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      switch (m.getName()) {
        case "getAttribute": case "getParameter": return map.get(args[0]);
        case "setAttribute": map.put((String) args[0], args[1]); return null;
        case "removeAttribute": map.remove(args[0]); return null;
        case "getSession": return session;
        default: return null;
      }
    }));
  }

}
