package com.obvavik.base.generator;

/**
 * A generator that must be set up once before it is used, and released at the end.
 */
public interface Initializable {

  /** Called once, when the generator instance is created. */
  void init();

  /** Called once, when the generator instance is discarded. */
  void destroy();

}
