package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects.
 */
public final class HttpRedirect {

  private HttpRedirect() {
  }

  /**
   * Sends a temporary redirect (302 for GET and HEAD, 303 after other methods).
   *
   * @param req the request
   * @param res the response
   * @param url the URL to redirect to
   * @throws IOException if the response cannot be sent.
   */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String url) throws IOException {
    String method = req.getMethod();
    if ("GET".equals(method) || "HEAD".equals(method)) {
      res.sendRedirect(url);
    } else {
      res.setStatus(HttpServletResponse.SC_SEE_OTHER);
      res.setHeader("Location", res.encodeRedirectURL(url));
    }
  }
}
