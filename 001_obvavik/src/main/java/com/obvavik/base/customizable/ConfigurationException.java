package com.obvavik.base.customizable;

import com.obvavik.base.FoundationException;

/**
 * Thrown when a customizable class cannot read or save the platform configuration.
 */
public class ConfigurationException extends FoundationException {

  private static final long serialVersionUID = 4417032918573650214L;

  /**
   * @param message The message
   */
  public ConfigurationException(String message) {
    super(message);
  }

  /**
   * @param message The message
   * @param cause   The cause
   */
  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }

}
