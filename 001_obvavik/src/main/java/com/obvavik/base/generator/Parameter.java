package com.obvavik.base.generator;

/**
 * A named request parameter.
 */
public interface Parameter {

  /**
   * @return the name of the parameter as sent in requests.
   */
  String getName();

}
