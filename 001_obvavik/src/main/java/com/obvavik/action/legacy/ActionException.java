package com.obvavik.action.legacy;

/**
 * Thrown when a batch action or its processor fails.
 */
public final class ActionException extends Exception {

  /** Required because exceptions are serializable. */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong.
   */
  public ActionException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong.
   * @param cause   the cause.
   */
  public ActionException(String message, Throwable cause) {
    super(message, cause);
  }

}
