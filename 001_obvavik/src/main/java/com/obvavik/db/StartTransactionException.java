package com.obvavik.db;

/**
 * A transaction could not be started.
 */
public class StartTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public StartTransactionException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying failure
   */
  public StartTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
