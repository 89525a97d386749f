package com.obvavik.common.util;

/**
 * Builds an object.
 *
 * @param <T> the type of object built
 */
public interface GenericBuilder<T> {

  /**
   * @return the object built.
   */
  T build();
}
