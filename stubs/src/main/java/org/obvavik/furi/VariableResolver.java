// Stand-in for the URI pattern library's interface of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

/**
 * Turns the string value of a URI variable into an object.
 *
 * <p>The resolver of a URI pattern calls {@link #exists(String)} first, then {@link #resolve(String)}
 * with the same value only if it returned <code>true</code>.
 */
public interface VariableResolver {

  /**
   * @param value The raw value of the variable.
   * @return <code>true</code> if the value can be resolved.
   */
  boolean exists(String value);

  /**
   * @param value The raw value of the variable.
   * @return The object it stands for.
   */
  Object resolve(String value);

}
