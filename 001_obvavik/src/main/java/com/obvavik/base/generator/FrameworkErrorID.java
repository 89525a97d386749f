package com.obvavik.base.generator;

/**
 * The error identifiers reported by the generator framework itself.
 */
public enum FrameworkErrorID implements ErrorID {

  /** The permission check of the generator failed. */
  FAILED_PERMISSION_CHECK(1, "The permission check failed."),

  /** The generator threw a generator exception. */
  GENERATOR_EXCEPTION(2, "The generator failed to process the request."),

  /** The generator threw a database exception. */
  DATABASE_ERROR(3, "A database error occurred."),

  /** The generator threw an I/O exception. */
  EXCEPTION_CAUGHT(4, "An unexpected error occurred."),

  /** The generator reported an error with a message only. */
  GENERATOR_ERROR(5, "The generator reported an error.");

  /** The short textual description of the error. */
  private final String _message;

  /** The numeric error identifier. */
  private final int _id;

  FrameworkErrorID(int id, String message) {
    if (id < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._id = id;
    this._message = message;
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
