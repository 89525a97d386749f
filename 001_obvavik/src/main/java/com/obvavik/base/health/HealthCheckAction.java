package com.obvavik.base.health;

/**
 * An action that checks the health of a part of the system (a provider, a model, credentials...)
 * up to a given level.
 */
public interface HealthCheckAction {

  /**
   * @return The identifier of this check.
   */
  String id();

  /**
   * @return The category of this check, e.g. "ai".
   */
  String category();

  /**
   * @return What is checked, e.g. "provider:ollama".
   */
  String target();

  /**
   * Run the check.
   *
   * @param level How deep to go.
   * @return The result of the check.
   */
  HealthCheck execute(HealthLevel level);

  /**
   * @param level   The level reached.
   * @param message The message.
   * @return A passing result.
   */
  default HealthCheck pass(HealthLevel level, String message) {
    return new HealthCheck(HealthCheck.Status.PASS, level, message);
  }

  /**
   * @param level   The level reached.
   * @param message The message.
   * @return A passing result with a warning.
   */
  default HealthCheck warn(HealthLevel level, String message) {
    return new HealthCheck(HealthCheck.Status.WARN, level, message);
  }

  /**
   * @param level   The level reached.
   * @param message The message.
   * @return A failed result.
   */
  default HealthCheck fail(HealthLevel level, String message) {
    return new HealthCheck(HealthCheck.Status.FAIL, level, message);
  }

  /**
   * @param level   The level reached.
   * @param message The message.
   * @return A result whose outcome is unknown.
   */
  default HealthCheck unknown(HealthLevel level, String message) {
    return new HealthCheck(HealthCheck.Status.UNKNOWN, level, message);
  }

}
