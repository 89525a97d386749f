package com.obvavik.groupfolder;

import com.obvavik.base.generator.ErrorID;

/**
 * The enumeration of the error identifiers for group folders.
 */
public enum GroupFolderErrorID implements ErrorID {

  /**
   * The URL is invalid.
   */
  INVALID_URL(12801, "The URL is invalid."),

  /**
   * The host is unknown.
   */
  UNKNOWN_HOST(12802, "The host is unknown."),

  /**
   * An ancestor folder is a shared group folder.
   */
  ANCESTOR_SHARED_GROUP_FOLDER(12803, "An ancestor folder is a shared group folder."),

  /**
   * A descendant folder is a shared group folder.
   */
  DESCENDANT_SHARED_GROUP_FOLDER(12804, "A descendant folder is a shared group folder."),

  /**
   * The group folder already exists.
   */
  GROUP_FOLDER_EXISTS(12805, "The group folder already exists."),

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
  GroupFolderErrorID(int id, String message) {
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
