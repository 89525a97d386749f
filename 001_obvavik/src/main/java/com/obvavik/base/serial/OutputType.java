package com.obvavik.base.serial;

/**
 * The output formats a generator may produce.
 */
public enum OutputType {

  /** XML output. */
  XML,

  /** JSON output. */
  JSON

}
