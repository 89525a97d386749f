package com.obvavik.base;

/**
 * A failure of the foundations of the system: files, settings or data it rests on.
 */
public class FoundationException extends Exception {

  private static final long serialVersionUID = 1L;

  public FoundationException(String message) {
    super(message);
  }

  public FoundationException(String message, Throwable cause) {
    super(message, cause);
  }
}
