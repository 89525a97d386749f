package com.obvavik.ai.health;

import static com.obvavik.ai.health.LocalProvider.assertCheck;
import static com.obvavik.ai.health.LocalProvider.provider;
import static com.obvavik.base.health.HealthCheck.Status.FAIL;
import static com.obvavik.base.health.HealthCheck.Status.PASS;
import static com.obvavik.base.health.HealthCheck.Status.WARN;
import static com.obvavik.base.health.HealthLevel.BASIC;
import static com.obvavik.base.health.HealthLevel.DEEP;
import static com.obvavik.base.health.HealthLevel.STANDARD;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;

import org.junit.Test;

/**
 * The checks that sign AWS requests: credentials (STS) and Bedrock embeddings, against a local
 * server set as the provider's "url".
 */
public class AwsChecksTest {

  private static final String TITAN = "amazon.titan-embed-text-v2:0";

  private static ProviderConfig aws(String url) {
    return provider("bedrock", null, "access-key-id", "AKID", "secret-access-key", "secret", "region", "us-east-1", "url", url);
  }

  @Test
  public void credentials() throws Exception {
    try (LocalProvider server = new LocalProvider()) {
      AwsCredentialsCheck check = new AwsCredentialsCheck(aws(server.url()));
      assertCheck(WARN, BASIC, "Missing AWS account ID", check.execute(BASIC));
      server.on("/", 200, "<GetCallerIdentityResponse/>");
      assertCheck(PASS, STANDARD, "AWS credentials are valid", check.execute(STANDARD));
      server.on("/", 403, "<ErrorResponse/>");
      assertCheck(FAIL, STANDARD, "AWS credentials rejected: 403", check.execute(STANDARD));
      ProviderConfig noSecret = provider("bedrock", null, "access-key-id", "AKID", "region", "us-east-1");
      assertCheck(FAIL, BASIC, "Missing AWS secret access key", new AwsCredentialsCheck(noSecret).execute(STANDARD));
    }
  }

  @Test
  public void bedrockEmbedding() throws Exception {
    try (LocalProvider server = new LocalProvider()) {
      server.on("/foundation-models/" + TITAN, 200,
          "{\"modelDetails\":{\"modelId\":\"" + TITAN + "\",\"modelName\":\"Titan\",\"outputModalities\":[\"EMBEDDING\"]}}");
      server.on("/model/" + TITAN + "/invoke", 200, "{\"embedding\":[0.1,0.2,0.3]}");
      assertCheck(PASS, DEEP, "vector of length 3", new BedrockEmbeddingCheck(new EmbeddingConfig(TITAN, 3), aws(server.url())).execute(DEEP));
      assertCheck(FAIL, DEEP, "expected 4, got 3", new BedrockEmbeddingCheck(new EmbeddingConfig(TITAN, 4), aws(server.url())).execute(DEEP));
      server.on("/foundation-models/" + TITAN, 404, "{\"message\":\"Could not resolve the foundation model\"}");
      assertCheck(FAIL, STANDARD, "Could not resolve", new BedrockEmbeddingCheck(new EmbeddingConfig(TITAN, 3), aws(server.url())).execute(DEEP));
      assertCheck(WARN, BASIC, "Invalid model name", new BedrockEmbeddingCheck(new EmbeddingConfig("titan", 3), aws(server.url())).execute(BASIC));
      // No credentials: nothing is sent
      ProviderConfig none = provider("bedrock", null, "region", "us-east-1", "url", server.url());
      assertCheck(FAIL, STANDARD, "AWS credentials are missing", new BedrockEmbeddingCheck(new EmbeddingConfig(TITAN, 3), none).execute(DEEP));
    }
  }

}
