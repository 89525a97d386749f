package com.obvavik.db;

/**
 * A collection of related objects could not be loaded.
 */
public class GetCollectionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   */
  public GetCollectionException(String message) {
    super(message);
  }

  /**
   * @param message what went wrong
   * @param cause   the underlying failure
   */
  public GetCollectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
