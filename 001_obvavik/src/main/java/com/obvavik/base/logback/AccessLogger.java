package com.obvavik.base.logback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the page accesses to the access log (logger <code>com.obvavik.access</code>, sent to
 * <code>access.log</code> by <code>logback-obvavik.xml</code>).
 */
public final class AccessLogger {

  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvavik.access");

  private AccessLogger() {
  }

  /**
   * @param event the access to log
   */
  public static void log(AccessEvent event) {
    LOGGER.info("{}", event);
  }

}
