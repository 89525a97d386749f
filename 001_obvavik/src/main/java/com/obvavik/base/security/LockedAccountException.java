package com.obvavik.base.security;

/**
 * Thrown when a login is refused because the account is locked after too many failed attempts.
 */
public class LockedAccountException extends Exception {

  private static final long serialVersionUID = 6093547812340985123L;

  /** The username or email that is locked. */
  private final String _username;

  /**
   * @param username The username or email that is locked
   */
  public LockedAccountException(String username) {
    super("Account " + username + " is locked");
    this._username = username;
  }

  /**
   * @return the username or email that is locked.
   */
  public String getLockedUsername() {
    return this._username;
  }

}
