// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

/**
 * The status and body of a response, whatever the status.
 */
public final class LiteAwsResponse {

  private final int statusCode;

  private final String body;

  LiteAwsResponse(int statusCode, String body) {
    this.statusCode = statusCode;
    this.body = body;
  }

  /**
   * @return The HTTP status.
   */
  public int statusCode() {
    return this.statusCode;
  }

  /**
   * @return The body as text.
   */
  public String bodyAsString() {
    return this.body;
  }

}
