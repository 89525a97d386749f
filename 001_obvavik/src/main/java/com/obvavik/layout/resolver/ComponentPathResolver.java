package com.obvavik.layout.resolver;

import org.obvavik.furi.VariableResolver;

/**
 * Resolver for component path: &lt;path/to/component.psml&gt; based on its path in Ventura.
 */
public final class ComponentPathResolver implements VariableResolver {

  /**
   * Returns true if the value is not null.
   */
  public boolean exists(String value) {
    return value != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String resolve(String value) {
    // Null passes through unchanged.
    if (value == null) return null;
    // Only a leading slash is added, so "a/b.psml" resolves to "/a/b.psml".
    return "/"+value;
  }
}
