package com.obvavik.xref;

/**
 * Thrown when the cross-references of some content cannot be loaded or mediated.
 */
public class XRefException extends Exception {

  /**
   * As required for Serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason.
   */
  public XRefException(String message) {
    super(message);
  }

  /**
   * @param message The reason.
   * @param cause   The cause.
   */
  public XRefException(String message, Throwable cause) {
    super(message, cause);
  }

}
