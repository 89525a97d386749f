// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;

/**
 * The body of a request.
 */
public final class Payload {

  final String contentType;

  final byte[] body;

  /**
   * @param contentType The media type of the body.
   * @param body        The body.
   */
  public Payload(String contentType, String body) {
    this.contentType = contentType;
    this.body = body.getBytes(StandardCharsets.UTF_8);
  }

}
