package com.obvavik.base.logback;

/**
 * Thrown when an XML log cannot be read.
 */
public final class XLogException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the reason
   * @param cause   the error that caused it
   */
  public XLogException(String message, Throwable cause) {
    super(message, cause);
  }

}
