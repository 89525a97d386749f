package com.obvavik.db;

/**
 * A failure of the database layer; the other database exceptions extend it.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public DatabaseException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying failure
   */
  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
