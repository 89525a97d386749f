package com.obvavik.base.mail;

/**
 * Thrown when an email cannot be built or sent.
 */
public class EmailException extends Exception {

  private static final long serialVersionUID = -4476601290561846520L;

  /**
   * @param message The explanation
   */
  public EmailException(String message) {
    super(message);
  }

  /**
   * @param message The explanation
   * @param cause   The cause
   */
  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

}
