package com.obvavik.uri;

import com.obvavik.base.generator.ErrorID;

/**
 * The enumeration of the error identifiers for URIs.
 */
public enum URIErrorID implements ErrorID {

  /**
   * The edit was not found.
   */
  EDIT_NOT_FOUND(12545, "The edit was not found."),

  /**
   * The URL is invalid.
   */
  INVALID_URL(12546, "The URL is invalid."),

  /**
   * The URI was not found.
   */
  URI_NOT_FOUND(12547, "The URI was not found."),

  ;

  /**
   * The short textual description of the error.
   */
  private final String _message;

  /**
   * The numeric error identifier.
   */
  private final int _id;

  /**
   * Creates a new error identifier.
   *
   * @param id       The numeric identifier (not negative)
   * @param message  The description of the error.
   */
  URIErrorID(int id, String message) {
    if (id < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._message = message;
    this._id = id;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

}
