// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The content request {@link BerliozServlet} gives to generators (callers cast it to this class or to
 * {@link HttpRequestWrapper}).
 */
public class HttpContentRequest extends HttpRequestWrapper {

  /**
   * @param req The HTTP request.
   * @param res The HTTP response.
   */
  public HttpContentRequest(HttpServletRequest req, HttpServletResponse res) {
    super(req, res);
  }

}
