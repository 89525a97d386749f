package com.obvavik.base.generator;

/**
 * Validates the value of a parameter.
 */
public interface ParameterValidator {

  /**
   * @param value The value to check
   *
   * @return <code>true</code> if the value is valid.
   */
  boolean isValid(String value);

}
