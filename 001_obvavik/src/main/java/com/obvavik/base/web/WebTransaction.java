package com.obvavik.base.web;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * A named map of values kept in the HTTP session, so that a form spread over several requests can
 * keep its data.
 */
public final class WebTransaction {

  /** The prefix of the session attribute. */
  private static final String PREFIX = "com.obvavik.web.transaction.";

  /** The session. */
  private final HttpSession _session;

  /** The session attribute name. */
  private final String _attribute;

  /** The values. */
  private final Data _data;

  /**
   * Opens the transaction of that name in the session.
   *
   * @param session The HTTP session
   * @param name    The name of the transaction
   * @param reset   <code>true</code> to start with no values
   */
  public WebTransaction(HttpSession session, String name, boolean reset) {
    this._session = session;
    this._attribute = PREFIX + name;
    Object o = reset ? null : session.getAttribute(this._attribute);
    if (o instanceof Data) {
      this._data = (Data) o;
    } else {
      this._data = new Data();
      session.setAttribute(this._attribute, this._data);
    }
  }

  /**
   * @param name The name of the value
   * @return the value or <code>null</code>.
   */
  public Object get(String name) {
    return this._data.get(name);
  }

  /**
   * @param name  The name of the value
   * @param value The value (<code>null</code> removes it)
   */
  public void add(String name, Object value) {
    if (value == null) this._data.remove(name);
    else this._data.put(name, value);
  }

  /**
   * @param name The name of the value to remove
   */
  public void remove(String name) {
    this._data.remove(name);
  }

  /**
   * @return a copy of the values by name.
   */
  public Map<String, Object> values() {
    return new HashMap<>(this._data);
  }

  /**
   * Ends the transaction: its values are removed from the session.
   */
  public void close() {
    this._data.clear();
    this._session.removeAttribute(this._attribute);
  }

  /** The values, stored in the session. */
  private static final class Data extends HashMap<String, Object> implements Serializable {
    private static final long serialVersionUID = 5617094302810338176L;
  }

}
