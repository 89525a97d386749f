package com.obvavik.layout.core;

import com.obvavik.common.util.GenericBuilder;
import com.obvavik.common.util.TokenValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable class to handle a content definition (generator or servlet).
 *
 *
 */
public final class UIContentDefinition {

  /**
   * The type of definition.
   *
   */
  public enum Type {
    SERVLET, GENERATOR
  }

  /**
   * The type (servlet or generator)
   */
  private final Type _type;

  /**
   * The name of the class this definition defines.
   */
  private final String _name;

  /**
   * All possible parameters
   */
  private final List<UIParameter> _parameters;

  /**
   * <code>true</code> if all parameters of the layout URL must be passed to this definition.
   */
  private final boolean _tunnel;

  /**
   * Creates a new definition based on the specified parameters.
   */
  private UIContentDefinition(Builder builder) {
    this._type = builder._type;
    this._name = builder._name;
    this._tunnel = builder.tunnel;
    // The unmodifiable view wraps the builder's list, so parameters added to the builder after
    // build() also appear in this definition.
    this._parameters = Collections.unmodifiableList(builder._parameters);
  }

  /**
   * @return the name of this definition
   */
  public String name() {
    return this._name;
  }

  /**
   * @return the type of this definition.
   */
  public Type type() {
    return this._type;
  }

  /**
   * Returns the value of the first parameter with the specified name, or <code>null</code> if none matches.
   */
  public String getParameterValue(String pname, TokenValues pool) {
    // Returns the first parameter with a matching name; a null name throws NullPointerException.
    for (UIParameter p : this._parameters) {
      if (pname.equals(p.name()))
        return p.toValue(pool);
    }
    return null;
  }

  /**
   * True when the definition was built with tunnel set to "true", meaning every parameter of the
   * layout URL is passed on.
   */
  public boolean passAllParameters() {
    return this._tunnel;
  }

  /**
   * @return the parameters for this definition
   */
  public List<UIParameter> parameters() {
    return this._parameters;
  }

  /**
   * A builder for content definition.
   *
   */
  protected static final class Builder implements GenericBuilder<UIContentDefinition> {
    private final Type _type;
    private final String _name;
    private boolean tunnel = false;
    private final List<UIParameter> _parameters = new ArrayList<>();

    /**
     * Creates a builder for the specified definition.
     *
     * @param type  The type of definition.
     * @param name  The name of the definition (e.g. class name, servlet path)
     */
    public Builder(Type type, String name) {
      // Both type and name are required; no other validation is done.
      if (type == null)
        throw new NullPointerException("Cannot build content definition with null type");
      if (name == null)
        throw new NullPointerException("Cannot build content definition with null name");
      this._type = type;
      this._name = name;
    }

    /**
     * Adds the specified parameter to this builder.
     *
     * <p>No checks are done when registering the parameter.
     *
     * @param param The parameter to add.
     * @return this builder
     */
    public Builder parameter(UIParameter param) {
      this._parameters.add(param);
      return this;
    }

    public Builder tunnel(String tunnel) {
      // Only the exact lower-case "true" enables tunnelling; null, "TRUE" or "yes" disable it.
      this.tunnel = "true".equals(tunnel);
      return this;
    }

    @Override
    public UIContentDefinition build() {
      return new UIContentDefinition(this);
    }

  }

}
