package com.obvavik.base.health;

/**
 * How deep a health check goes, from a look at the configuration to a live call that does real work.
 */
public enum HealthLevel {

  /** The configuration only; nothing is contacted. */
  BASIC,

  /** The service is contacted to see that it is there and accepts the configuration. */
  STANDARD,

  /** The service is asked to do a small piece of real work. */
  DEEP

}
