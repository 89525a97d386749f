// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz;

/**
 * Reports a failure of the web framework or of a content generator.
 */
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message.
   */
  public BerliozException(String message) {
    super(message);
  }

  /**
   * @param message The message.
   * @param cause   The cause.
   */
  public BerliozException(String message, Throwable cause) {
    super(message, cause);
  }

}
