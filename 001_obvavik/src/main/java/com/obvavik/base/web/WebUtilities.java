package com.obvavik.base.web;

import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility methods for servlets.
 */
public final class WebUtilities {

  /** The global setting that disables deprecated servlets when "false". */
  public static final String DEPRECATED_SETTING = "deprecatedServlets";

  private WebUtilities() {
  }

  /**
   * Sends a 410 error when deprecated servlets are disabled by the global setting
   * <code>deprecatedServlets=false</code>.
   *
   * @param req The HTTP request
   * @param res The HTTP response
   *
   * @return <code>true</code> if the error was sent and the servlet must stop.
   *
   * @throws IOException If the error cannot be sent
   */
  public static boolean deprecatedError(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (!"false".equals(GlobalSettings.get(DEPRECATED_SETTING, "true"))) return false;
    res.sendError(HttpServletResponse.SC_GONE, "This service is deprecated: " + req.getRequestURI());
    return true;
  }

  /**
   * @param req The HTTP request
   *
   * @return the first value of each request parameter by name.
   */
  public static Map<String, String> parametersToHash(HttpServletRequest req) {
    Map<String, String> map = new LinkedHashMap<>();
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      map.put(name, req.getParameter(name));
    }
    return map;
  }

  /**
   * @param req The HTTP request
   *
   * @return the URL of the host: scheme, host and port unless it is the default one.
   */
  public static String hostURL(HttpServletRequest req) {
    String scheme = req.getScheme();
    int port = req.getServerPort();
    boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    return scheme + "://" + req.getServerName() + (defaultPort || port <= 0 ? "" : ":" + port);
  }

}
