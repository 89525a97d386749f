/*
 * Redirects HTTP requests that arrive on any configured redirect port to the same host and path on
 * the main site port and scheme, and passes every other HTTP request down the filter chain.
 * Settings are read lazily on the first request rather than in the container's init callback. The
 * guarded init fills the redirect port list and scheme before publishing the main port, so a
 * positive port means the configuration is ready.
 */
package com.obvavik.filter;

import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users that are accessing through certain ports will be redirected to the port used by normal web access.
 * 
 * Port used for normal access and those that should be redirected are read from the global settings.
 *
 */
public final class PortRedirectFilter implements Filter {

  private static final Logger LOGGER = LoggerFactory.getLogger(PortRedirectFilter.class);

  private final List<Integer> portsToRedirect = new ArrayList<>();
  /**
   * A value of zero or less means the settings have not been loaded yet; volatile lets other
   * threads see the value written at the end of init.
   */
  private volatile int portToRedirectTo = -1;
  private String schemeToRedirectTo = null;

  @Override
  public void init(FilterConfig config) {
    // Do nothing!
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
      doHTTPFilter((HttpServletRequest)req, (HttpServletResponse)res, chain);
    }
  }

  public void doHTTPFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws ServletException,
      IOException {

    // Double-checked locking: if init throws, the port stays -1 and the next request tries to load
    // the settings again.
    if (this.portToRedirectTo <= 0) {
      synchronized (this) {
        if (this.portToRedirectTo <= 0) {
          init();
        }
      }
    }

    Integer port = req.getServerPort();
    // Boxing to Integer lets the list lookup compare port values.
    if (this.portsToRedirect.contains(port)) {
      String newURL = redirectURL(req);
      LOGGER.debug("Redirecting URL to {}", newURL);
      res.sendRedirect(newURL);
    } else {
      chain.doFilter(req, res);
    }

  }

  @Override
  public void destroy() {
    // Do nothing!
  }

  private void init() {
    this.schemeToRedirectTo = GlobalSettings.get("webSiteScheme", "http");

    String wp = GlobalSettings.get("webSitePort");
    int mainPort;
    try {
      mainPort = Integer.parseInt(wp);
    } catch (NumberFormatException e) {
      LOGGER.error("Failed to parse template property webSitePort ({}) as the main port!", wp);
      throw new IllegalArgumentException("Failed to parse template property webSitePort (" + wp + ") as the main port!");
    }

    String redirectPorts = GlobalSettings.get("redirectPorts");
    if (redirectPorts != null && !redirectPorts.isEmpty()) {
      // For example, "80,8443" gives [80, 8443]; an entry with spaces such as " 8443" fails
      // parsing and is skipped with a warning.
      for (String p : redirectPorts.split(",")) {
        try {
          this.portsToRedirect.add(Integer.parseInt(p));
        } catch (NumberFormatException e) {
          LOGGER.warn("Failed to parse {} as a port, it will be ignored", p);
        }
      }
    }

    // Assigned last so the unsynchronized check only passes after the list and scheme are set.
    this.portToRedirectTo = mainPort;
  }

  /**
   * Returns the redirect URL to the main webSitePort using the configured scheme, keeping original domain and path
   * 
   * @param req    The request
   * 
   * @return The redirection URL
   */
  private String redirectURL(HttpServletRequest req) {

    StringBuffer original = req.getRequestURL();

    // Remove until first occurrence of //
    int doubleSlash = original.indexOf("//");
    if (doubleSlash == -1) {
      LOGGER.error("Invalid URL to redirect: {}", original);
      throw new IllegalStateException("Invalid URL " + original);
    }

    int nextSlash = original.indexOf("/", doubleSlash + 2);
    String domain;
    String path;
    if (nextSlash == -1) {
      int port = original.indexOf(":", doubleSlash);
      domain = port != -1 ? original.substring(doubleSlash + 2, port) : original.substring(doubleSlash + 2);
      path = "";
    } else {
      int port = original.indexOf(":", doubleSlash);
      // A colon counts as a port separator only if it comes before the first path slash, so colons
      // inside the path are ignored.
      domain = original.substring(doubleSlash + 2, port != -1 && port < nextSlash ? port : nextSlash);
      path = original.substring(nextSlash);
    }

    return this.schemeToRedirectTo + "://" + domain + ":" + this.portToRedirectTo + path;
  }

}
