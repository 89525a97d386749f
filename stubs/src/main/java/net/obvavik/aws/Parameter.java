// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

/**
 * A query parameter.
 */
public final class Parameter {

  final String name;

  final String value;

  /**
   * @param name  The name.
   * @param value The value.
   */
  public Parameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

}
