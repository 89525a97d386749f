// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.obvavik;

/**
 * The kinds of resources of the main application a {@link PSConnector} calls.
 */
public enum PSResourceType {

  /** A servlet, at the servlet prefix followed by <code>/</code> and its name. */
  SERVLET,

  /** A service, at the site prefix followed by <code>/service</code> and its path. */
  SERVICE

}
