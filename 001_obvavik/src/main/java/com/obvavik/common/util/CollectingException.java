package com.obvavik.common.util;

import java.util.List;

/**
 * An exception that carries the errors collected before it was thrown.
 */
public interface CollectingException {

  /**
   * @return the errors collected.
   */
  List<CollectedError<?>> collected();
}
