package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;

/**
 * Thrown when {@link CustomFactory} cannot create a customizable object.
 */
public class FactoryException extends FoundationException {

  private static final long serialVersionUID = -6127408852376411290L;

  /**
   * @param message The message
   */
  public FactoryException(String message) {
    super(message);
  }

  /**
   * @param message The message
   * @param cause   The cause
   */
  public FactoryException(String message, Throwable cause) {
    super(message, cause);
  }

}
