/*
 * Immutable variable with a name, a type and a value, created only through the nested Builder,
 * which requires a non-empty name while type and value may stay null.
 */
package com.obvavik.layout.core;

import com.obvavik.common.util.GenericBuilder;

public final class UIVariable {

// Attributes
// -------------------------------------------------------------------------

  /**
   * The name
   */
  private final String name;

  /**
   * The type
   */
  private final String type;

  /**
   * The value
   */
  private final String use;

// Service methods
// -------------------------------------------------------------------------

  /**
   * @return the name
   */
  public String name() {
    return this.name;
  }

  /**
   * @return the type
   */
  public String type() {
    return this.type;
  }

  public String value() {
    // The value is kept in the field named use.
    return this.use;
  }

// Construction
// -------------------------------------------------------------------------

  /**
   * @param builder The builder holding the name, type and value of the variable
   */
  private UIVariable(Builder builder) throws IllegalArgumentException {
    this.name = builder._name;
    this.type = builder._type;
    this.use = builder._use;
  }

// Nested classes
// -------------------------------------------------------------------------

  final static class Builder implements GenericBuilder<UIVariable> {
    private final String _name;
    private String _type;
    private String _use;

    Builder(String name) {
      // Rejecting a null or empty name here means every built variable has a name.
      if (name == null || "".equals(name))
        throw new IllegalArgumentException("Variable must have a name.");
      this._name = name;
    }

    Builder type(String type) {
      this._type = type;
      return this;
    }

    protected Builder value(String use) {
      this._use = use;
      return this;
    }

    @Override
    public UIVariable build() {
      // Each call makes a new variable from the builder's current fields, so one builder can
      // produce several variables.
      return new UIVariable(this);
    }
  }
}
