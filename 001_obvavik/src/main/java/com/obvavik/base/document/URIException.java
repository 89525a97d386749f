package com.obvavik.base.document;

/**
 * Thrown when the content of a URI cannot be found or read.
 */
public class URIException extends Exception {

  private static final long serialVersionUID = 6127390876514207762L;

  /**
   * @param message The explanation
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * @param message The explanation
   * @param cause   The cause
   */
  public URIException(String message, Throwable cause) {
    super(message, cause);
  }

}
