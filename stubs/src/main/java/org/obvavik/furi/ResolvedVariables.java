// Stand-in for the URI pattern library's interface of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.util.Set;

/**
 * Variables taken from a URI, by name.
 */
public interface ResolvedVariables {

  /**
   * @param name The name of the variable.
   * @return Its value, or <code>null</code> if none.
   */
  Object get(String name);

  /**
   * @return The names of the variables.
   */
  Set<String> names();

}
