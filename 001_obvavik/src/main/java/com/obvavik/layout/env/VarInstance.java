/*
 * Base for variable objects: subclasses fill a string map through put, and map(name) flattens it
 * for an environment. With name uri, original /a and entry id=5, map returns uri=/a and uri.id=5;
 * the bare-name entry is omitted while original is null, and each call builds a new map.
 */
package com.obvavik.layout.env;

import java.util.HashMap;
import java.util.Map;

public abstract class VarInstance {

  private String original = null;

  private final Map<String, String> map = new HashMap<>();

  public final Map<String, String> map(String name) {
    Map<String, String> m = new HashMap<>();
    if (this.original != null) {
      m.put(name, this.original);
    }
    for (Map.Entry<String, String> e : this.map.entrySet()) {
      m.put(name+"."+e.getKey(), e.getValue());
    }
    return m;
  }

  public final String get(String name) {
    return this.map.get(name);
  }

  public final void clear() {
    this.map.clear();
  }

  public final String getOriginal() {
    return this.original;
  }

  public final void setOriginal(String value) {
    this.original = value;
  }

  protected final void put(String key, String value) {
    this.map.put(key, value);
  }

  protected final void put(String key, Boolean value) {
    this.map.put(key, String.valueOf(value));
  }

}
