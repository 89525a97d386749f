// Stand-in for the URI pattern library's interface of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.util.Set;

/**
 * Named values to expand a URI pattern with.
 */
public interface Parameters {

  /**
   * @param name  The parameter name.
   * @param value Its value.
   */
  void set(String name, String value);

  /**
   * @param name The parameter name.
   * @return Its value, or <code>null</code> if not set.
   */
  String getValue(String name);

  /**
   * @return The names of the parameters.
   */
  Set<String> names();

}
