package com.obvavik.layout.core;

/**
 * An implementation of this interface can register a component
 * as a pattern.
 *
 */
public interface UIPatternRegistry {

  /**
   * The scope given here is the one the component is registered for as a pattern.
   */
  void register(UIComponent component, String schema, UIScope scope);

}
