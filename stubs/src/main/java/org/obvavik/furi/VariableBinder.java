// Stand-in for the URI pattern library's class of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds URI variables to the resolvers that turn their values into objects, either by the name of
 * the variable or by its type (the <code>type</code> in <code>{type:name}</code>).
 */
public class VariableBinder {

  private final Map<String, VariableResolver> _byName = new HashMap<String, VariableResolver>();

  private final Map<String, VariableResolver> _byType = new HashMap<String, VariableResolver>();

  /**
   * Binds the variable of the given name.
   *
   * @param name     The variable name.
   * @param resolver The resolver for its values.
   */
  public void bindName(String name, VariableResolver resolver) {
    this._byName.put(name, resolver);
  }

  /**
   * Binds every variable declared with the given type.
   *
   * @param type     The variable type.
   * @param resolver The resolver for their values.
   */
  public void bindType(String type, VariableResolver resolver) {
    this._byType.put(type, resolver);
  }

  /**
   * Returns the resolver for a variable: the one bound to its name, else the one bound to its type.
   *
   * @param name The variable name.
   * @param type The variable type (may be <code>null</code>).
   * @return The resolver, or <code>null</code> if none is bound.
   */
  VariableResolver getResolver(String name, String type) {
    VariableResolver r = this._byName.get(name);
    if (r == null && type != null) r = this._byType.get(type);
    return r;
  }

}
