// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.util.Map;
import java.util.TreeMap;

/**
 * A request to an AWS service, before it is signed.
 */
public final class LiteAwsRequest {

  final String method;

  final AwsService service;

  final String path;

  final Parameters parameters;

  final Payload payload;

  /** Header names in lower case, sorted, as they are signed. */
  final Map<String, String> headers = new TreeMap<>();

  LiteAwsRequest(String method, AwsService service, String path, Parameters parameters, Payload payload) {
    this.method = method;
    this.service = service;
    this.path = path;
    this.parameters = parameters;
    this.payload = payload;
  }

  /**
   * @param service The service.
   * @param path    The path, already URI-encoded.
   * @param payload The body.
   * @return A POST request.
   */
  public static LiteAwsRequest newPostRequest(AwsService service, String path, Payload payload) {
    return new LiteAwsRequest("POST", service, path, Parameters.none(), payload);
  }

  /**
   * @param name  The header name.
   * @param value The header value.
   * @return This request.
   */
  public LiteAwsRequest withHeader(String name, String value) {
    this.headers.put(name.toLowerCase(), value.trim());
    return this;
  }

}
