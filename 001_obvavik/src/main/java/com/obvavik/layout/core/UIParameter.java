package com.obvavik.layout.core;

import com.obvavik.common.util.TokenValues;

import java.util.List;

/**
 * Named parameter whose value may contain tokens to resolve against a TokenValues pool, with a
 * fallback value.
 */
public interface UIParameter {

  /**
   * @return Returns the name of this parameter.
   */
  public String name();

  /**
   * Returns the value of this parameter as is (may be dynamic).
   *
   * @return the value of this parameter
   */
  public String value();

  /**
   * Returns the fallback value of this parameter.
   *
   * @return the fallback value of this parameter
   */
  public String fallback();

  /**
   * Returns the value of this parameter as a single parameter.
   *
   * <p>This method should be used when you know this parameter is not an array.
   *
   * @return The string value for this parameter.
   */
  public String toValue(TokenValues pool);

  /**
   * Returns the values of this parameter.
   *
   * @return The string values for this parameter.
   */
  public String[] toValues(TokenValues pool);

  /**
   * Returns the list of dynamic parameters referenced by this parameter.
   *
   * <p>If the list is empty there are no dynamic parameters.
   *
   * @return the list of dynamic parameters referenced by this parameter.
   */
  public List<String> getDynamicParameters();
}
