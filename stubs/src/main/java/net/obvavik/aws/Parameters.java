// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Query parameters of a request.
 */
public final class Parameters {

  private final List<Parameter> parameters;

  private Parameters(List<Parameter> parameters) {
    this.parameters = parameters;
  }

  /**
   * @param parameters The parameters.
   * @return The parameters of a request.
   */
  public static Parameters of(Parameter... parameters) {
    return new Parameters(List.of(parameters));
  }

  static Parameters none() {
    return new Parameters(List.of());
  }

  /**
   * @return The canonical query string: encoded names and values, sorted by name then value.
   */
  String toQueryString() {
    List<String> pairs = new ArrayList<>();
    for (Parameter p : this.parameters) {
      pairs.add(Utils.uriEncode(p.name, true) + "=" + Utils.uriEncode(p.value, true));
    }
    pairs.sort(Comparator.naturalOrder());
    return String.join("&", pairs);
  }

}
