// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.net.URI;

/**
 * Credentials and region for signed requests, with an optional endpoint that replaces every
 * service's own.
 */
public final class LiteAwsConfig {

  private final String accessKeyId;

  private final String secretAccessKey;

  private final String region;

  private final URI endpoint;

  /**
   * @param accessKeyId     The access key ID.
   * @param secretAccessKey The secret access key.
   * @param region          The region.
   * @param endpoint        The base URL receiving all requests, <code>null</code> for the services' own.
   */
  public LiteAwsConfig(String accessKeyId, String secretAccessKey, String region, URI endpoint) {
    this.accessKeyId = accessKeyId;
    this.secretAccessKey = secretAccessKey;
    this.region = region;
    this.endpoint = endpoint;
  }

  /**
   * @return The region.
   */
  public String region() {
    return this.region;
  }

  String accessKeyId() {
    return this.accessKeyId;
  }

  String secretAccessKey() {
    return this.secretAccessKey;
  }

  URI endpoint() {
    return this.endpoint;
  }

}
