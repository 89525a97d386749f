package com.obvavik.common;

/**
 * A failure that should not happen, wrapping its cause.
 */
public class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnforeseenException(Throwable cause) {
    super(cause);
  }
}
