package com.obvavik.base.web;

import java.io.IOException;

/**
 * Thrown when a template cannot be loaded or applied.
 */
public class XTemplateException extends IOException {

  private static final long serialVersionUID = 7409826345150963113L;

  /**
   * @param message The explanation
   */
  public XTemplateException(String message) {
    super(message);
  }

  /**
   * @param message The explanation
   * @param cause   The cause
   */
  public XTemplateException(String message, Throwable cause) {
    super(message, cause);
  }

}
