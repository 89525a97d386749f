package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * The request given to a generator: its context (database, group, member, URI) and parameters.
 */
public interface GeneratorRequest {

  /** @return the database to use (may be <code>null</code>). */
  Database getDatabase();

  /** @return the current transaction (may be <code>null</code>). */
  Transaction getTransaction();

  /** @return the group the generator runs in (may be <code>null</code>). */
  Group getGroup();

  /** @return the logged in member (may be <code>null</code>). */
  Member getMember();

  /** @return the URI the generator runs on (may be <code>null</code>). */
  URI getURI();

  /** @return the member authenticated on the HTTP session (may be <code>null</code>). */
  Member getAuthenticatedMember();

  /** @return the underlying HTTP request. */
  HttpServletRequest getHttpServletRequest();

  /** @return the host name the request was sent to. */
  String getHostName();

  /**
   * @param name The name of the parameter
   * @return the value of the parameter or <code>null</code>.
   */
  String getParameter(String name);

  /**
   * @param p The parameter
   * @return the value of the parameter or <code>null</code>.
   */
  String getParameter(Parameter p);

  /**
   * @param name The name of the parameter
   * @param def  The value returned when the parameter is missing or empty
   * @return the value of the parameter or the default.
   */
  String getParameter(String name, String def);

  /**
   * @param p   The parameter
   * @param def The value returned when the parameter is missing or empty
   * @return the value of the parameter or the default.
   */
  String getParameter(Parameter p, String def);

  /**
   * @param name The name of the parameter
   * @param def  The value returned when the parameter is missing or empty
   * @return <code>true</code> if the parameter is "true", the default if missing.
   */
  boolean getParameter(String name, boolean def);

  /**
   * @param p   The parameter
   * @param def The value returned when the parameter is missing or empty
   * @return <code>true</code> if the parameter is "true", the default if missing.
   */
  boolean getParameter(Parameter p, boolean def);

  /**
   * @param name The name of the parameter
   * @param def  The value returned when the parameter is missing or not a number
   * @return the value of the parameter as a number or the default.
   */
  long getParameter(String name, long def);

  /**
   * @param p   The parameter
   * @param def The value returned when the parameter is missing or not a number
   * @return the value of the parameter as a number or the default.
   */
  long getParameter(Parameter p, long def);

  /** @return the parameters of this request by name. */
  Map<String, String> getParameters();

  /**
   * @param name The name of the header
   * @return the value of the HTTP header or <code>null</code>.
   */
  String getHeader(String name);

  /**
   * @return the body of the request as text, or <code>null</code>.
   * @throws IOException If it cannot be read
   */
  String getContent() throws IOException;

  /**
   * @return the body of the request as bytes.
   * @throws IOException If it cannot be read
   */
  byte[] getData() throws IOException;

  /** @return the output type requested. */
  OutputType getOutputType();

  /** @return the time zone offset of the user in minutes. */
  int getTimezone();

  /**
   * @param caller The object that logs
   * @return a logger for the class of the caller.
   */
  Logger getLogger(Object caller);

  /**
   * Marks the user details cached in the session as stale so that they are reloaded.
   */
  void setSessionStale();

}
