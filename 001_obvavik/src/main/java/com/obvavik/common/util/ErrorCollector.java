package com.obvavik.common.util;

import java.util.Collection;

/**
 * Collects errors.
 *
 * @param <T> the type of errors
 */
public interface ErrorCollector<T> {

  /**
   * @return the errors collected so far.
   */
  Collection<CollectedError<T>> getErrors();
}
