// Stand-in for the URI pattern library's class of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.util.Arrays;
import java.util.List;

/**
 * Accepts only the values of a fixed list, and resolves each to itself.
 */
public class VariableResolverList implements VariableResolver {

  private final List<String> _values;

  /**
   * @param values The values accepted.
   */
  public VariableResolverList(String... values) {
    this._values = Arrays.asList(values.clone());
  }

  @Override
  public boolean exists(String value) {
    return this._values.contains(value);
  }

  @Override
  public Object resolve(String value) {
    return this._values.contains(value) ? value : null;
  }

}
