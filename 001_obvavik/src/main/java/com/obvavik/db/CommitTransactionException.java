package com.obvavik.db;

/**
 * A transaction could not be committed.
 */
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public CommitTransactionException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying failure
   */
  public CommitTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
