package com.obvavik.layout.content;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request given to a servlet included by the layout: its parameters are only those added to it
 * (the parameters the content definition declares, and the tunnelled ones).
 */
public final class UIContentServletRequest extends HttpServletRequestWrapper {

  private final Map<String, List<String>> _parameters = new LinkedHashMap<>();

  private final String _servlet;

  /**
   * @param req     The layout request.
   * @param servlet The class name of the servlet included.
   */
  public UIContentServletRequest(HttpServletRequest req, String servlet) {
    super(req);
    this._servlet = servlet;
  }

  /**
   * @return the servlet's own path (<code>/servlet/</code> and its class name), as when called directly, so
   *         that it finds its own view.
   */
  @Override
  public String getServletPath() {
    return "/servlet/" + this._servlet;
  }

  /**
   * Adds a value to a parameter.
   *
   * @param name  The parameter name.
   * @param value The value to add.
   */
  public void addParameter(String name, String value) {
    this._parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  @Override
  public String getParameter(String name) {
    List<String> values = this._parameters.get(name);
    return values != null && !values.isEmpty() ? values.get(0) : null;
  }

  @Override
  public String[] getParameterValues(String name) {
    List<String> values = this._parameters.get(name);
    return values != null ? values.toArray(new String[0]) : null;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(this._parameters.keySet());
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    Map<String, String[]> map = new LinkedHashMap<>();
    for (String name : this._parameters.keySet()) {
      map.put(name, getParameterValues(name));
    }
    return Collections.unmodifiableMap(map);
  }

  @Override
  public String getQueryString() {
    StringBuilder q = new StringBuilder();
    try {
      for (Map.Entry<String, List<String>> e : this._parameters.entrySet()) {
        for (String v : e.getValue()) {
          if (q.length() > 0) q.append('&');
          q.append(URLEncoder.encode(e.getKey(), "utf-8")).append('=').append(URLEncoder.encode(v, "utf-8"));
        }
      }
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
    return q.toString();
  }

}
