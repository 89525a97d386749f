// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.weborganic.berlioz.content.ContentRequest;

/**
 * A content request over an HTTP request and its response.
 */
public class HttpRequestWrapper implements ContentRequest {

  /** The HTTP request. */
  private final HttpServletRequest req;

  /** The HTTP response. */
  private final HttpServletResponse res;

  /**
   * @param req The HTTP request.
   * @param res The HTTP response.
   */
  public HttpRequestWrapper(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  @Override
  public String getParameter(String name) {
    return this.req.getParameter(name);
  }

  @Override
  public String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    return value == null || value.isEmpty() ? def : value;
  }

  @Override
  public String[] getParameterValues(String name) {
    return this.req.getParameterValues(name);
  }

  @Override
  public HttpSession getSession() {
    return this.req.getSession(true);
  }

  /**
   * @return The HTTP request.
   */
  public HttpServletRequest getHttpRequest() {
    return this.req;
  }

  /**
   * @return The HTTP response.
   */
  public HttpServletResponse getHttpResponse() {
    return this.res;
  }

}
