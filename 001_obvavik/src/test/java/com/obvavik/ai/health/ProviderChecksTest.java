package com.obvavik.ai.health;

import static com.obvavik.ai.health.LocalProvider.assertCheck;
import static com.obvavik.ai.health.LocalProvider.provider;
import static com.obvavik.base.health.HealthCheck.Status.FAIL;
import static com.obvavik.base.health.HealthCheck.Status.PASS;
import static com.obvavik.base.health.HealthLevel.BASIC;
import static com.obvavik.base.health.HealthLevel.DEEP;
import static com.obvavik.base.health.HealthLevel.STANDARD;

import org.junit.Test;

/**
 * The provider checks: configuration at BASIC, a live call at STANDARD.
 */
public class ProviderChecksTest {

  @Test
  public void openAI() throws Exception {
    try (LocalProvider server = new LocalProvider()) {
      OpenAIProviderCheck check = new OpenAIProviderCheck(provider("openai", "key", "url", server.url() + "/v1"));
      server.on("/v1/models", 200, "{\"data\":[]}");
      assertCheck(PASS, STANDARD, "OpenAI API key is valid", check.execute(STANDARD));
      server.on("/v1/models", 401, "{}");
      assertCheck(FAIL, STANDARD, "invalid or unauthorized", check.execute(STANDARD));
      // A failing configuration stops before any call
      assertCheck(FAIL, BASIC, "Missing API key", new OpenAIProviderCheck(provider("openai", null)).execute(DEEP));
      assertCheck(FAIL, BASIC, "not a valid URL", new OpenAIProviderCheck(provider("openai", "key", "url", "http://a b")).execute(STANDARD));
      assertCheck(FAIL, STANDARD, "Failed to verify", new OpenAIProviderCheck(provider("openai", "key", "url", "ftp://localhost/v1")).execute(STANDARD));
    }
  }

  @Test
  public void ollama() throws Exception {
    try (LocalProvider server = new LocalProvider()) {
      OllamaProviderCheck check = new OllamaProviderCheck(provider("ollama", null, "url", server.url()));
      server.on("/api/version", 200, "{\"version\":\"0.5.1\"}");
      assertCheck(PASS, STANDARD, "Ollama v0.5.1", check.execute(STANDARD));
      server.on("/api/version", 500, "{\"error\":\"out of memory\"}");
      assertCheck(FAIL, STANDARD, "Unable to get Ollama version: out of memory", check.execute(STANDARD));
      server.on("/api/tags", 200, "{\"models\":[{\"name\":\"a\"},{\"name\":\"b\"}]}");
      assertCheck(PASS, DEEP, "Found 2 models", check.listModels());
      assertCheck(FAIL, BASIC, "endpoint is not defined", new OllamaProviderCheck(provider("ollama", null)).execute(STANDARD));
    }
  }

  @Test
  public void anthropicConfiguration() {
    // The live check calls the Anthropic API itself (its URL is fixed), so only the configuration is tested
    assertCheck(FAIL, BASIC, "Missing API key", new AnthropicProviderCheck(provider("anthropic", "")).execute(STANDARD));
    assertCheck(PASS, BASIC, "API key is defined", new AnthropicProviderCheck(provider("anthropic", "key")).execute(BASIC));
  }

}
