// Stands in for the maker's AWS client library (net.obvavik.aws), which cannot be had: a small
// replacement written from its callers in this project (AWS Signature V4 over java.net.http).
package net.obvavik.aws;

/**
 * The AWS services used by the callers.
 */
public final class AwsServices {

  private AwsServices() {
  }

  /**
   * @param region The region.
   * @return The Bedrock control plane (models).
   */
  public static AwsService newBedrock(String region) {
    return new RegionalAwsService("bedrock", "bedrock", region);
  }

  /**
   * @param region The region.
   * @return The Bedrock runtime (invocations), signed as "bedrock".
   */
  public static AwsService newBedrockRuntime(String region) {
    return new RegionalAwsService("bedrock", "bedrock-runtime", region);
  }

}
