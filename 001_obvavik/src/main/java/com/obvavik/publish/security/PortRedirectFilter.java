package com.obvavik.publish.security;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.weborganic.berlioz.GlobalSettings;

/**
 * A filter for the following Berlioz properties:
 * - publisher.redirectports (String)
 * - publisher.port (int)
 * - publisher.scheme (String)
 * 
 * Requests received on one of the redirect ports are redirected to the same URL
 * using the main port and scheme.
 * 
 */
public final class PortRedirectFilter implements Filter {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PortRedirectFilter.class);

  /**
   * List of ports that should be redirected to the main Publisher port.
   */
  private final List<Integer> portsToRedirect = new CopyOnWriteArrayList<>();

  /**
   * Main port of the Publisher.
   */
  private volatile int portToRedirectTo = -1;

  /**
   * The sheme to use in the redirection.
   */
  private String schemeToRedirectTo = null;

  @Override
  public void init(FilterConfig config) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
      doHTTPFilter((HttpServletRequest) req, (HttpServletResponse) res, chain);
    }
  }

  /**
   * Checks that the received request is querying the main port or one of the configured side ports.
   * 
   * If the latter is the case, redirects to the same URL but specifying the main port as a port
   * instead.
   * 
   * Otherwise, continues with the checking chain.
   * 
   * @param req
   *          The servlet request object.
   * @param res
   *          The servlet response object.
   * @param chain
   *          The filtering chain.
   * @throws ServletException
   *           if any servlet-related exception occurs.
   * @throws IOException
   *           if any I/O errors occur.
   */
  public void doHTTPFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
      throws ServletException, IOException {

    // Settings are read on the first request, not in init(FilterConfig). A main port that parses
    // to zero or less keeps this check true, so init() runs again on the next request.
    if (this.portToRedirectTo <= 0)
      init();

    // This is the port the connector received the request on, not the port named in the Host
    // header.
    Integer port = req.getLocalPort();

    if (this.portsToRedirect.contains(port)) {
      String newURL = redirectURL(req);
      LOGGER.debug("Redirecting URL to " + newURL);
      // The redirect ends the request here, and the rest of the chain is not called.
      res.sendRedirect(newURL);
    }
    else {
      chain.doFilter(req, res);
    }
  }

  @Override
  public void destroy() {
    // Nothing to do
  }

  /**
   * Initialises the filter by reading the global settings.
   * 
   * @throws IllegalArgumentException
   *           if the main port cannot be interpreted as an integer.
   */
  private synchronized void init() {
    if (this.portToRedirectTo > 0)
      return;
    // The scheme falls back to "http" when publisher.scheme is not set.
    this.schemeToRedirectTo = GlobalSettings.get("publisher.scheme", "http");
    String wp = GlobalSettings.get("publisher.port");
    int mainPort;

    try {
      // A missing publisher.port also lands in the catch, because Integer.parseInt(null) throws
      // NumberFormatException.
      mainPort = Integer.parseInt(wp);
    }
    catch (NumberFormatException e) {
      LOGGER.error("Failed to parse property publisher.port (" + wp + ") as the main port!");
      throw new IllegalArgumentException("Failed to parse property publisher.port (" + wp
          + ") as the main port!");
    }

    String redirectPorts = GlobalSettings.get("publisher.redirectports");
    if (redirectPorts == null || redirectPorts.isEmpty()) {
      this.portToRedirectTo = mainPort;
      return;
    }

    // Entries are split on commas and trimmed, so "8080, 8443" keeps both ports.
    for (String p : redirectPorts.split(",")) {
      try {
        this.portsToRedirect.add(Integer.parseInt(p.trim()));
      }
      catch (NumberFormatException e) {
        LOGGER.warn("Failed to parse " + p + " as a port, it will be ignored");
      }
    }
    this.portToRedirectTo = mainPort;
  }

  /**
   * Constructs a URL for the redirection.
   * 
   * @param req
   *          The base request.
   * @return The URL to redirect to.
   */
  private String redirectURL(HttpServletRequest req) {
    StringBuffer original = req.getRequestURL();

    // The host part starts two characters after the first "//".
    int doubleSlash = original.indexOf("//");
    if (doubleSlash == -1) {
      LOGGER.error("Invalid URL to redirect: " + original);
      throw new IllegalStateException("Invalid URL " + original);
    }

    int nextSlash = original.indexOf("/", doubleSlash + 2);

    String domain = null;
    String path = null;

    if (nextSlash == -1) {
      int port = original.indexOf(":");
      domain = port != -1 ? original.substring(doubleSlash + 2, port) : original
          .substring(doubleSlash + 2);
      path = "";
    }
    else {
      int port = original.indexOf(":", doubleSlash);
      domain = original.substring(doubleSlash + 2, port != -1 ? port < nextSlash ? port : nextSlash
          : nextSlash);
      path = original.substring(nextSlash);
    }

    String query = req.getQueryString();
    return this.schemeToRedirectTo + "://" + domain + ':' + this.portToRedirectTo + path
        + (query != null ? "?" + query : "");
  }
}
