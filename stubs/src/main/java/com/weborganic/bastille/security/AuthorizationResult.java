// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.security;

/**
 * Whether a user may have a resource.
 */
public enum AuthorizationResult {

  /** The user may. */
  AUTHORIZED,

  /** The user is known but may not. */
  FORBIDDEN,

  /** The user is not known. */
  UNAUTHORIZED

}
