// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.security;

import java.io.Serializable;

/**
 * A user logged in, kept in the session under <code>com.weborganic.bastille.security.User</code>.
 */
public interface User extends Serializable {
}
