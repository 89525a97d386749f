package com.obvavik.flint;

import com.obvavik.base.generator.ErrorID;

/**
 * The enumeration of the error identifiers for the Index.
 *
 */
public enum IndexErrorID implements ErrorID {

  /**
   * Index version is too old, please update.
   */
  INDEX_TOO_OLD(25857,              "Index version is too old, please update."),

  /**
   * New constants go before this semicolon.
   */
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
   * Creates a new error indentifier for the error ID specified.
   *
   * @param id       The identifier for this keyword
   * @param message  The description of the error.
   */
  IndexErrorID(int id, String message) {
    // A negative id fails enum initialisation, so the whole class fails to load.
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
