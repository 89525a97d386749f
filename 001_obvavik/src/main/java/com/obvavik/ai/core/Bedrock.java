package com.obvavik.ai.core;

import com.obvavik.ai.config.ProviderConfig;

import java.net.URI;

import net.obvavik.aws.LiteAwsConfig;

/**
 * AWS Bedrock: model identifiers and the AWS configuration of a provider.
 */
public final class Bedrock {

  private Bedrock() {
  }

  /**
   * A model name is a Bedrock model ID (e.g. "amazon.titan-embed-text-v2:0") or the ARN of a
   * foundation model, whose ID follows "foundation-model/".
   *
   * @param modelName The configured model name.
   * @return The Bedrock model ID.
   */
  public static String toModelId(String modelName) {
    String marker = "foundation-model/";
    int at = modelName.indexOf(marker);
    return at >= 0 ? modelName.substring(at + marker.length()) : modelName.trim();
  }

  /**
   * Reads the properties "access-key-id", "secret-access-key", "region" and, when set, "url": an
   * endpoint that receives the requests of every AWS service instead of
   * <code>https://{service}.{region}.amazonaws.com</code>.
   *
   * @param provider The provider configuration.
   * @return The AWS configuration for signed requests.
   */
  public static LiteAwsConfig getAwsConfig(ProviderConfig provider) {
    String url = provider.getProperty("url", "");
    return new LiteAwsConfig(
        provider.getProperty("access-key-id", ""),
        provider.getProperty("secret-access-key", ""),
        provider.getProperty("region", ""),
        url.isEmpty() ? null : URI.create(url));
  }

}
