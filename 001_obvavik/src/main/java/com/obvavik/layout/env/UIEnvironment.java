/*
 * Gathers what the layout engine reads while building a page: request parameters, published
 * properties and variables. Variables are kept twice. In _vars they are flattened strings, so a
 * VarInstance named uri contributes uri plus uri.<key> entries. In _instances the objects are kept
 * for typed lookups such as getURIVariable. loadVariables turns configured variables into values
 * through a UIVariableResolver and stores them with put, and create derives a child environment
 * for parameterised content.
 */
package com.obvavik.layout.env;

import com.obvavik.common.util.TokenResolver;
import com.obvavik.common.util.TokenValues;
import com.obvavik.layout.core.UIParameter;
import com.obvavik.layout.core.UIVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.obvavik.furi.Parameters;
import org.obvavik.furi.ResolvedVariables;
import org.obvavik.furi.URIParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds everything that can be used by the layout engine to drive the UI generation.
 * 
 *
 */
public final class UIEnvironment implements TokenValues {

  private static final Logger LOGGER = LoggerFactory.getLogger(UIEnvironment.class);
  
  /**
   * The request in order to get parameters easily.
   */
  private final ServletRequest _req;

  /**
   * User-defined variables (published) as opposed to internal ones (not published).
   */
  private final Map<String, String> _properties;

  /**
   * Flat map of variables, including the prefixed entries of variable instances.
   * 
   * TODO: check if it would make sense to implement the Map interface.
   */
  private final Map<String, String> _vars;

  /**
   * TODO: really needed?
   */
  private final Map<String, VarInstance> _instances;

  public UIEnvironment(ServletRequest req, Map<String, String> properties) {
    this._req = req;
    this._properties = properties;
    this._vars = new HashMap<>();
    this._instances = new HashMap<>();
  }

  /**
   * String values reach only _vars; VarInstance values are flattened into _vars and also kept in
   * _instances.
   */
  public UIEnvironment(ServletRequest req, Map<String, String> properties, ResolvedVariables vars) {
    this._req = req;
    this._properties = properties;
    this._vars = asMap(vars);
    this._instances = getVarInstances(vars);
  }

  public String getParameter(String name) {
    return this._req.getParameter(name);
  }

  public String[] getParameterValues(String name) {
    return this._req.getParameterValues(name);
  }

  /**
   * Token resolution in loadVariables goes through this environment as its TokenValues.
   */
  @Override
  public String getProperty(String name) {
    return this._properties.get(name);
  }

  /**
   * Reads the flat map, so a key such as uri.id returns one field of an instance rather than the
   * instance.
   */
  public String getVariable(String name) {
    return this._vars.get(name);
  }

  public boolean hasURIVariable() {
    for (VarInstance v : this._instances.values()) {
      if (v instanceof VarURI)
        return true;
    }
    return false;
  }

  /**
   * Returns every VarURI whatever name it is stored under, unlike getURIVariable, which looks only
   * under uri; the empty case is an immutable shared list.
   */
  public List<VarURI> getURIVariables() {
    if (this._instances.isEmpty())
      return Collections.emptyList();
    List<VarURI> uris = new ArrayList<>();
    for (VarInstance v : this._instances.values()) {
      if (v instanceof VarURI)
        uris.add((VarURI) v);
    }
    return uris;
  }

  /**
   * Null when nothing is stored under uri or the stored instance is not a VarURI.
   */
  public VarURI getURIVariable() {
    VarInstance var = this._instances.get("uri");
    if (var instanceof VarURI)
      return (VarURI) var;
    return null;
  }

  public VarMember getMemberVariable() {
    VarInstance var = this._instances.get("member");
    if (var instanceof VarMember)
      return (VarMember) var;
    return null;
  }

  public VarInstance getVariableInstance(String name) {
    return this._instances.get(name);
  }

  /**
   * Values other than String or VarInstance, null included, are logged and not stored.
   */
  public void put(String name, Object o) {
    if (o instanceof String) {
      put(name, (String) o);
    }
    else if (o instanceof VarInstance) {
      put(name, (VarInstance) o);
    }
    else {
      LOGGER.warn("Attempted to put some junk in the environment #{} [{}]", name, o);
    }
  }
  
  /**
   * map(name) returns a fresh prefixed copy, so later changes to the instance's entries do not
   * show in _vars.
   */
  public void put(String name, VarInstance var) {
    LOGGER.debug("Adding #{}={}", name, var);
    this._vars.putAll(var.map(name));
    this._instances.put(name, var);
  }

  public void put(String name, String value) {
    LOGGER.debug("Adding #{}={}", name, value);
    this._vars.put(name, value);
  }
  
  /**
   * Only the flat string entries become parameters; instance fields are already present there
   * under their prefixed keys.
   */
  public Parameters toParameters() {
    Parameters p = new URIParameters();
    for (Map.Entry<String, String> e : this._vars.entrySet()) {
      p.set(e.getKey(), e.getValue());
    }
    return p;
  }

  public void loadVariables(Collection<UIVariable> variables, UIVariableResolver resolver) {
    LOGGER.debug("Loading {} variables", variables.size());
    for (UIVariable v : variables) {
      // The configured value is token-resolved first, and that string is what the typed resolver
      // receives; a null result, such as for an unknown type, leaves the variable unset.
      String value = TokenResolver.resolve(this, v.value());
      Object o = resolver.resolve(v.type(), value);
      LOGGER.debug("Loading variable {}={} -> {}", v.name(), value, o);
      if (o != null) {
        put(v.name(), o);
      }
    }
  }

  public UIEnvironment create(List<UIParameter> params) {
    if (params == null || params.isEmpty())
      return this;
    LOGGER.debug("Creating new environment instance");
    // The child shares the request and properties but starts with no variables, so only the
    // parameters carry over, each computed against this parent. With no parameters the same
    // instance is returned, not a copy.
    UIEnvironment env = new UIEnvironment(this._req, this._properties);
    for (UIParameter param : params) {
      String value = param.toValue(this);
      if (value != null) {
        env.put(param.name(), value);
      }
    }
    return env;
  }

  /**
   * Entries of any other type are dropped.
   */
  public static Map<String, String> asMap(ResolvedVariables vars) {
    Map<String, String> map = new HashMap<>();
    for (String name : vars.names()) {
      Object o = vars.get(name);
      if (o instanceof VarInstance) {
        map.putAll(((VarInstance) o).map(name));
      }
      else if (o instanceof String) {
        map.put(name, (String) o);
      }
    }
    return map;
  }

  private static Map<String, VarInstance> getVarInstances(ResolvedVariables vars) {
    Map<String, VarInstance> map = new HashMap<>();
    for (String name : vars.names()) {
      Object o = vars.get(name);
      if (o instanceof VarInstance) {
        map.put(name, (VarInstance) o);
      }
    }
    return map;
  }

}
