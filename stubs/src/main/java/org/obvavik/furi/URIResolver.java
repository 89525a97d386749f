// Stand-in for the URI pattern library's class of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

import java.util.Collection;
import java.util.Map;

/**
 * Matches one URI against URI patterns and takes the values of their variables.
 */
public class URIResolver {

  /**
   * How {@link URIResolver#find(Collection, MatchRule)} picks among matching patterns.
   */
  public enum MatchRule {

    /** The first matching pattern in the order of the collection. */
    FIRST_MATCH,

    /** The matching pattern with the most literal characters (the most specific); the first on a tie. */
    BEST_MATCH
  }

  private final String _uri;

  /**
   * @param uri The URI to resolve (a path, percent-encoded).
   */
  public URIResolver(String uri) {
    this._uri = uri;
  }

  /**
   * @param patterns The patterns to try.
   * @param rule     How to pick among the matching ones.
   * @return The pattern picked, or <code>null</code> if none matches.
   */
  public URIPattern find(Collection<URIPattern> patterns, MatchRule rule) {
    URIPattern found = null;
    for (URIPattern p : patterns) {
      if (p.match(this._uri) != null) {
        if (rule == MatchRule.FIRST_MATCH) return p;
        if (found == null || p.literals() > found.literals()) found = p;
      }
    }
    return found;
  }

  /**
   * Matches the URI against the pattern and resolves each variable: through the resolver bound to
   * its name or type (<code>exists</code>, then <code>resolve</code>), or as its decoded string when
   * none is bound.
   *
   * @param pattern The pattern.
   * @param binder  The resolvers (may be <code>null</code>).
   * @return The result: {@link URIResolveResult.Status#UNRESOLVED} with no variable if the URI does
   *         not match.
   */
  public URIResolveResult resolve(URIPattern pattern, VariableBinder binder) {
    URIResolveResult result = new URIResolveResult();
    Map<URIPattern.Variable, String> values = pattern != null ? pattern.match(this._uri) : null;
    if (values == null) {
      result.setStatus(URIResolveResult.Status.UNRESOLVED);
      return result;
    }
    for (Map.Entry<URIPattern.Variable, String> e : values.entrySet()) {
      URIPattern.Variable v = e.getKey();
      VariableResolver resolver = binder != null ? binder.getResolver(v.name, v.type) : null;
      if (resolver == null) {
        result.put(v.name, e.getValue());
      } else if (resolver.exists(e.getValue())) {
        result.put(v.name, resolver.resolve(e.getValue()));
      } else {
        result.put(v.name, null);
        result.setStatus(URIResolveResult.Status.ERROR);
      }
    }
    return result;
  }

}
