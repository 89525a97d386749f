/*
 * Stand-in for the Schematron library (package org.obvavik.schematron), which cannot be had.
 */
package org.obvavik.schematron;

/**
 * Thrown when a Schematron schema cannot be compiled or a document cannot be validated.
 */
public class SchematronException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The explanation
   * @param cause   The cause
   */
  public SchematronException(String message, Throwable cause) {
    super(message, cause);
  }

}
