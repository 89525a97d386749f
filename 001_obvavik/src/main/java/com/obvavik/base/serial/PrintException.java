package com.obvavik.base.serial;

/**
 * Thrown when an object cannot be printed.
 */
public class PrintException extends Exception {

  private static final long serialVersionUID = -2617014946113025190L;

  /**
   * @param message The explanation
   * @param cause   The cause
   */
  public PrintException(String message, Throwable cause) {
    super(message, cause);
  }

}
