package com.obvavik.comment;

import com.obvavik.base.generator.ErrorID;

/**
 * The enumeration of the error identifiers for comments.
 */
public enum CommentErrorID implements ErrorID {

  /**
   * The comment is archived.
   */
  COMMENT_ARCHIVED(13057, "The comment is archived."),

  /**
   * The cross-reference is on a different URI.
   */
  XREF_ON_DIFFERENT_URI(13058, "The cross-reference is on a different URI."),

  /**
   * The comment is not a cross-reference.
   */
  NOT_AN_XREF(13059, "The comment is not a cross-reference."),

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
  CommentErrorID(int id, String message) {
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
