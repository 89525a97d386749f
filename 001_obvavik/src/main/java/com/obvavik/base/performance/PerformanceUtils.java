package com.obvavik.base.performance;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records how long the data processes of a request take, in the request attribute
 * {@value #TIMES} (a map of label to milliseconds), and logs them at debug level.
 */
public final class PerformanceUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceUtils.class);

  /** The request attribute holding the times by label. */
  public static final String TIMES = "ps-performance-times";

  /** The request attribute holding the name of the current data process. */
  public static final String NAME = "ps-performance-name";

  private PerformanceUtils() {
  }

  /**
   * @param req   the request
   * @param label what was timed
   * @param ms    how long it took, in milliseconds
   */
  @SuppressWarnings("unchecked")
  public static void setDataProcessPerformanceTime(ServletRequest req, String label, long ms) {
    Map<String, Long> times = (Map<String, Long>) req.getAttribute(TIMES);
    if (times == null) {
      times = new LinkedHashMap<>();
      req.setAttribute(TIMES, times);
    }
    times.put(label, ms);
    LOGGER.debug("{} {}: {}ms", req.getAttribute(NAME), label, ms);
  }

  /**
   * @param req  the request
   * @param name the name of the data process that runs now
   */
  public static void setDataProcessName(ServletRequest req, String name) {
    req.setAttribute(NAME, name);
  }
}
