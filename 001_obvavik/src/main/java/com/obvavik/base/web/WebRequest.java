package com.obvavik.base.web;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a servlet request and response: reads typed parameters, opens the database and sends
 * errors. An error is sent once; {@link #hasError()} then tells the servlet to stop.
 */
public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  /** The HTTP request. */
  private final HttpServletRequest _req;

  /** The HTTP response. */
  private final HttpServletResponse _res;

  /** Whether an error was sent. */
  private boolean _error = false;

  /**
   * @param req The HTTP request
   * @param res The HTTP response
   */
  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this._req = req;
    this._res = res;
  }

  /** @return the HTTP request. */
  public HttpServletRequest request() {
    return this._req;
  }

  /** @return <code>true</code> if an error was sent. */
  public boolean hasError() {
    return this._error;
  }

  /**
   * Opens the database; when it cannot be opened, a 503 error is sent.
   *
   * @return the database or <code>null</code> if the error was sent.
   *
   * @throws IOException If the error cannot be sent
   */
  public Database getDatabase() throws IOException {
    Database db = getDatabase(this._res);
    if (db == null) this._error = true;
    return db;
  }

  /**
   * Opens the database; when it cannot be opened, a 503 error is sent.
   *
   * @param res The HTTP response
   *
   * @return the database or <code>null</code> if the error was sent.
   *
   * @throws IOException If the error cannot be sent
   */
  public static Database getDatabase(HttpServletResponse res) throws IOException {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open the database", ex);
      res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Unable to open the database: " + ex.getMessage());
      return null;
    }
  }

  /**
   * @param name The name of the parameter
   * @return the value or <code>null</code>.
   */
  public String getParameter(String name) {
    return this._req.getParameter(name);
  }

  /**
   * @param name The name of the parameter
   * @param def  The value returned when the parameter is missing or empty
   * @return the value or the default.
   */
  public String getParameter(String name, String def) {
    String value = this._req.getParameter(name);
    return value == null || value.isEmpty() ? def : value;
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing or empty
   * @return the value or <code>null</code>.
   * @throws IOException If the error cannot be sent
   */
  public String getParameter(String name, boolean required) throws IOException {
    String value = this._req.getParameter(name);
    if (value == null || value.isEmpty()) {
      if (required) sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: " + name);
      return null;
    }
    return value;
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing
   * @return <code>true</code> if the value is "true" (or "yes", "on").
   * @throws IOException If the error cannot be sent
   */
  public boolean getBooleanParameter(String name, boolean required) throws IOException {
    String value = getParameter(name, required);
    return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing
   * @return the value or <code>null</code>; a 400 error is sent when it is not a number.
   * @throws IOException If the error cannot be sent
   */
  public Long getLongParameter(String name, boolean required) throws IOException {
    return getLongParameter(name, required, (Long) null);
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing
   * @param def      The value when it is missing
   * @return the value or the default; a 400 error is sent when it is not a number.
   * @throws IOException If the error cannot be sent
   */
  public Long getLongParameter(String name, boolean required, long def) throws IOException {
    return getLongParameter(name, required, Long.valueOf(def));
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing
   * @param def      The value when it is missing
   * @return the value or the default; a 400 error is sent when it is not a number.
   * @throws IOException If the error cannot be sent
   */
  public Long getLongParameter(String name, boolean required, Long def) throws IOException {
    String value = getParameter(name, required);
    if (value == null) return def;
    try {
      return Long.valueOf(value.trim());
    } catch (NumberFormatException ex) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter " + name + " must be a number");
      return def;
    }
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing
   * @param def      The value when it is missing
   * @return the value or the default; a 400 error is sent when it is not a number.
   * @throws IOException If the error cannot be sent
   */
  public int getIntParameter(String name, boolean required, int def) throws IOException {
    Integer value = getIntParameter(name, required, Integer.valueOf(def));
    return value != null ? value.intValue() : def;
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing
   * @param def      The value when it is missing
   * @return the value or the default; a 400 error is sent when it is not a number.
   * @throws IOException If the error cannot be sent
   */
  public Integer getIntParameter(String name, boolean required, Integer def) throws IOException {
    String value = getParameter(name, required);
    if (value == null) return def;
    try {
      return Integer.valueOf(value.trim());
    } catch (NumberFormatException ex) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter " + name + " must be a number");
      return def;
    }
  }

  /**
   * @param name     The name of the parameter
   * @param required Whether a 400 error is sent when it is missing
   * @return the ISO 8601 date or <code>null</code>; a 400 error is sent when it is not a date.
   * @throws IOException If the error cannot be sent
   */
  public Date getDateParameter(String name, boolean required) throws IOException {
    String value = getParameter(name, required);
    if (value == null) return null;
    try {
      return ISO8601.parseAuto(value.trim());
    } catch (ParseException ex) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter " + name + " must be an ISO 8601 date");
      return null;
    }
  }

  /**
   * Sends an error, once.
   *
   * @param code    The HTTP status code
   * @param message The message
   * @throws IOException If the error cannot be sent
   */
  public void sendError(int code, String message) throws IOException {
    if (this._error) return;
    this._error = true;
    if (!this._res.isCommitted()) this._res.sendError(code, message);
  }

  /**
   * Sends an error for an exception, once.
   *
   * @param code The HTTP status code
   * @param ex   The exception
   * @throws IOException If the error cannot be sent
   */
  public void sendError(int code, Exception ex) throws IOException {
    LOGGER.error("Error {} for {}", code, this._req.getRequestURI(), ex);
    this._req.setAttribute("javax.servlet.error.exception", ex);
    sendError(code, ex.getMessage());
  }

  /**
   * Sends a 500 error for an exception, once.
   *
   * @param ex The exception
   * @throws IOException If the error cannot be sent
   */
  public void sendError(Exception ex) throws IOException {
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
  }

  /**
   * Sends a 500 error for an exception, with the servlet error attributes set.
   *
   * @param req    The HTTP request
   * @param res    The HTTP response
   * @param ex     The exception
   * @param config The configuration of the servlet
   * @throws IOException If the error cannot be sent
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex, ServletConfig config)
      throws IOException {
    req.setAttribute("javax.servlet.error.servlet_name", config != null ? config.getServletName() : null);
    sendError(req, res, ex);
  }

  /**
   * Sends a 500 error for an exception, with the servlet error attributes set.
   *
   * @param req The HTTP request
   * @param res The HTTP response
   * @param ex  The exception
   * @throws IOException If the error cannot be sent
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, Exception ex) throws IOException {
    LOGGER.error("Error in {}", req.getRequestURI(), ex);
    req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
    req.setAttribute("javax.servlet.error.exception", ex);
    if (!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
  }

}
