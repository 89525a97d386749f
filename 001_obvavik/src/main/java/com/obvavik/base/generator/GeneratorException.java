package com.obvavik.base.generator;

/**
 * Thrown by a generator that cannot complete its process.
 */
public class GeneratorException extends Exception {

  private static final long serialVersionUID = 3915273416206528214L;

  /**
   * @param message The explanation
   */
  public GeneratorException(String message) {
    super(message);
  }

  /**
   * @param cause The cause of the failure
   */
  public GeneratorException(Throwable cause) {
    super(cause);
  }

  /**
   * @param message The explanation
   * @param cause   The cause of the failure
   */
  public GeneratorException(String message, Throwable cause) {
    super(message, cause);
  }

}
