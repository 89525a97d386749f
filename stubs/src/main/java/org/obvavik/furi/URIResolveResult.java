// Stand-in for the URI pattern library's class of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The variables taken from a URI by {@link URIResolver#resolve(URIPattern, VariableBinder)}, and how
 * that went.
 */
public class URIResolveResult implements ResolvedVariables {

  /**
   * The outcome of a resolution.
   */
  public enum Status {

    /** The URI matched and every bound resolver accepted its value. */
    RESOLVED,

    /** The URI did not match the pattern. */
    UNRESOLVED,

    /** The URI matched but a bound resolver rejected a value (that variable is then <code>null</code>). */
    ERROR
  }

  private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

  private Status _status = Status.RESOLVED;

  URIResolveResult() {
  }

  void put(String name, Object value) {
    this._values.put(name, value);
  }

  void setStatus(Status status) {
    this._status = status;
  }

  /**
   * @return The outcome.
   */
  public Status getStatus() {
    return this._status;
  }

  @Override
  public Object get(String name) {
    return this._values.get(name);
  }

  @Override
  public Set<String> names() {
    return Collections.unmodifiableSet(this._values.keySet());
  }

}
