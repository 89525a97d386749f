package com.obvavik.base.generator;

/**
 * An error identifier reported by a generator: a number and a short message.
 */
public interface ErrorID {

  /**
   * @return the numeric identifier of the error (never negative).
   */
  int id();

  /**
   * @return the short textual description of the error.
   */
  String message();

}
