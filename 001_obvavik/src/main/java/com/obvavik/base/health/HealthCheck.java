package com.obvavik.base.health;

/**
 * The result of a health check action: a status, the level the check reached and a message.
 */
public final class HealthCheck {

  /**
   * The outcome of a check.
   */
  public enum Status {

    /** The check passed. */
    PASS,

    /** The check passed with a warning. */
    WARN,

    /** The check failed. */
    FAIL,

    /** The outcome is unknown, e.g. the check was interrupted. */
    UNKNOWN

  }

  private final Status status;

  private final HealthLevel level;

  private final String message;

  /**
   * @param status  The outcome of the check.
   * @param level   The level the check reached.
   * @param message A message for a person.
   */
  public HealthCheck(Status status, HealthLevel level, String message) {
    this.status = status;
    this.level = level;
    this.message = message;
  }

  /**
   * A warning is not a failure: checks may go on to deeper levels after it.
   *
   * @return <code>true</code> if the check passed, with or without a warning.
   */
  public boolean isSuccessful() {
    return this.status == Status.PASS || this.status == Status.WARN;
  }

  /**
   * @return The outcome of the check.
   */
  public Status status() {
    return this.status;
  }

  /**
   * @return The level the check reached.
   */
  public HealthLevel level() {
    return this.level;
  }

  /**
   * @return The message for a person.
   */
  public String message() {
    return this.message;
  }

  @Override
  public String toString() {
    return this.status + " " + this.level + ": " + this.message;
  }

}
