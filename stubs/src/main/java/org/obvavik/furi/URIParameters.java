// Stand-in for the URI pattern library's class of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parameters held in a map.
 */
public class URIParameters implements Parameters {

  private final Map<String, String> _values = new LinkedHashMap<String, String>();

  /**
   * Creates empty parameters.
   */
  public URIParameters() {
  }

  /**
   * Creates parameters from a map such as the servlet request parameters: the first value of each.
   *
   * @param values The values by name.
   */
  public URIParameters(Map<String, String[]> values) {
    for (Map.Entry<String, String[]> e : values.entrySet()) {
      String[] v = e.getValue();
      if (v != null && v.length > 0) this._values.put(e.getKey(), v[0]);
    }
  }

  @Override
  public void set(String name, String value) {
    this._values.put(name, value);
  }

  @Override
  public String getValue(String name) {
    return this._values.get(name);
  }

  @Override
  public Set<String> names() {
    return this._values.keySet();
  }

}
