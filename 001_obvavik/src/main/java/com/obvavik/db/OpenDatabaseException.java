package com.obvavik.db;

/**
 * The database could not be opened.
 */
public class OpenDatabaseException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public OpenDatabaseException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying failure
   */
  public OpenDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
