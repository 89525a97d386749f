package com.obvavik.common.util;

/**
 * The values that tokens resolve to (see {@link TokenResolver}).
 */
public interface TokenValues {

  /**
   * @param name the name of a token
   * @return its value or <code>null</code>.
   */
  String getProperty(String name);
}
