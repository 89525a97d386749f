package com.obvavik.base.permission;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the permission check of a request cannot be made.
 */
public class PermissionException extends FoundationException {

  private static final long serialVersionUID = -2231909864533218747L;

  /**
   * @param message The message
   */
  public PermissionException(String message) {
    super(message);
  }

  /**
   * @param cause The cause
   */
  public PermissionException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

}
