// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.security;

import java.io.Serializable;

/**
 * The request refused for want of a login, kept in the session under
 * <code>com.weborganic.bastille.security.HttpRequest</code> so that the login can go back to it.
 */
public final class ProtectedRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The URL asked for (path and query). */
  private final String url;

  /**
   * @param url The URL asked for (path and query).
   */
  public ProtectedRequest(String url) {
    this.url = url;
  }

  /**
   * @return The URL asked for (path and query).
   */
  public String url() {
    return this.url;
  }

}
