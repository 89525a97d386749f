package com.obvavik.db;

/**
 * A query could not be run.
 */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public QueryFailedException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying failure
   */
  public QueryFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
