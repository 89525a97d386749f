/*
 * Holds a generator request's context (database, transaction, group, member, URI, host name), set
 * one field at a time by whoever builds the request, and its parameters in insertion order;
 * subclasses supply the HTTP request, headers, body, output type and time zone. Every typed
 * getParameter overload reads through getParameter(String), and a Parameter contributes only its
 * name. The string and boolean forms treat an empty value as missing, while the long form falls
 * back to the default on null or unparseable text.
 */
package com.obvavik.base.generator;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part of a generator request that holds its context and parameters.
 */
public abstract class GeneratorRequestBase implements GeneratorRequest {

  /** The database. */
  protected Database _db;

  /** The transaction. */
  protected Transaction _tr;

  /** The group. */
  protected Group _group;

  /** The member. */
  protected Member _member;

  /** The URI. */
  protected URI _uri;

  /** The host name. */
  protected String _hostname;

  /** The parameters, in the order they were put. */
  private final Map<String, String> _parameters = new LinkedHashMap<>();

  /** @param db The database */
  public void setDatabase(Database db) {
    this._db = db;
  }

  /** @param tr The transaction */
  public void setTransaction(Transaction tr) {
    this._tr = tr;
  }

  /** @param group The group */
  public void setGroup(Group group) {
    this._group = group;
  }

  /** @param member The member */
  public void setMember(Member member) {
    this._member = member;
  }

  /** @param hostname The host name */
  public void setHostname(String hostname) {
    this._hostname = hostname;
  }

  /** @param uri The URI */
  public void setURI(URI uri) {
    this._uri = uri;
  }

  /** @param parameters The parameters to add (replacing those of the same name) */
  public void putParameters(Map<String, String> parameters) {
    // Later calls merge into the earlier parameters; a repeated name takes the new value but keeps
    // its first position in the LinkedHashMap.
    this._parameters.putAll(parameters);
  }

  @Override
  public Map<String, String> getParameters() {
    // The live map is returned, so a caller that changes it changes what later getParameter calls
    // see.
    return this._parameters;
  }

  @Override
  public Database getDatabase() {
    return this._db;
  }

  @Override
  public Transaction getTransaction() {
    return this._tr;
  }

  @Override
  public Group getGroup() {
    return this._group;
  }

  @Override
  public Member getMember() {
    return this._member;
  }

  @Override
  public URI getURI() {
    return this._uri;
  }

  @Override
  public String getHostName() {
    return this._hostname;
  }

  @Override
  public String getParameter(String name) {
    return this._parameters.get(name);
  }

  @Override
  public String getParameter(Parameter p) {
    return getParameter(p.getName());
  }

  @Override
  public String getParameter(String name, String def) {
    String value = getParameter(name);
    return value == null || value.isEmpty() ? def : value;
  }

  @Override
  public String getParameter(Parameter p, String def) {
    return getParameter(p.getName(), def);
  }

  @Override
  public boolean getParameter(String name, boolean def) {
    String value = getParameter(name);
    // The match is exact and case-sensitive: "TRUE", "1" or "yes" all give false, not the default.
    return value == null || value.isEmpty() ? def : "true".equals(value);
  }

  @Override
  public boolean getParameter(Parameter p, boolean def) {
    return getParameter(p.getName(), def);
  }

  @Override
  public long getParameter(String name, long def) {
    String value = getParameter(name);
    // An empty or blank value is not caught here but fails parsing below and gives the default; "
    // 42 " gives 42 thanks to the trim.
    if (value == null) return def;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  @Override
  public long getParameter(Parameter p, long def) {
    return getParameter(p.getName(), def);
  }

  @Override
  public Logger getLogger(Object caller) {
    // The logger is named after the caller's runtime class, so a subclass logs under its own name.
    return LoggerFactory.getLogger(caller.getClass());
  }

  @Override
  public void setSessionStale() {
    HttpServletRequest req = getHttpServletRequest();
    // getSession(false) creates no session, so with no session or no HTTP request this does
    // nothing.
    HttpSession session = req != null ? req.getSession(false) : null;
    if (session != null) session.removeAttribute(UserDetails.SESSION_ATTRIBUTE);
  }

}
