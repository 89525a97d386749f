package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request whose required parameters are checked: a missing one answers 400 and flags an error.
 */
public final class HttpWebRequest {

  private final HttpServletRequest _req;

  private final HttpServletResponse _res;

  private boolean _error;

  public HttpWebRequest(HttpServletRequest req, HttpServletResponse res) {
    this._req = req;
    this._res = res;
  }

  /**
   * @param name the name of the parameter
   * @return its value or <code>null</code>.
   */
  public String getParameter(String name) {
    return this._req.getParameter(name);
  }

  /**
   * @param name     the name of the parameter
   * @param required whether a missing or empty value is an error (400 sent)
   * @return its value or <code>null</code>.
   * @throws IOException if the error cannot be sent.
   */
  public String getParameter(String name, boolean required) throws IOException {
    String value = this._req.getParameter(name);
    if (required && (value == null || value.isEmpty())) {
      if (!this._error) this._res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter " + name);
      this._error = true;
    }
    return value;
  }

  /**
   * @return <code>true</code> once a required parameter was missing.
   */
  public boolean hasError() {
    return this._error;
  }

  /**
   * @return the request.
   */
  public HttpServletRequest request() {
    return this._req;
  }
}
