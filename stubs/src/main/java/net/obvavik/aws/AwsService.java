// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

import java.net.URI;

/**
 * An AWS service in a region, as requests are addressed and signed for it.
 */
public interface AwsService {

  /**
   * @return The name the requests are signed for, e.g. "sts" or "bedrock".
   */
  String signingName();

  /**
   * @return The region, e.g. "us-east-1".
   */
  String region();

  /**
   * @return The base URL of the service in its region.
   */
  URI endpoint();

}
