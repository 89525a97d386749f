// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.net.URI;

/**
 * A service at <code>https://{prefix}.{region}.amazonaws.com</code>.
 */
public final class RegionalAwsService implements AwsService {

  private final String signingName;

  private final String prefix;

  private final String region;

  /**
   * @param service The service, both its host prefix and its signing name (e.g. "sts").
   * @param region  The region.
   */
  public RegionalAwsService(String service, String region) {
    this(service, service, region);
  }

  RegionalAwsService(String signingName, String prefix, String region) {
    this.signingName = signingName;
    this.prefix = prefix;
    this.region = region;
  }

  @Override
  public String signingName() {
    return this.signingName;
  }

  @Override
  public String region() {
    return this.region;
  }

  @Override
  public URI endpoint() {
    return URI.create("https://" + this.prefix + "." + this.region + ".amazonaws.com");
  }

}
