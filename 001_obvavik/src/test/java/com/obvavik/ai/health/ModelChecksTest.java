package com.obvavik.ai.health;

import static com.obvavik.ai.health.LocalProvider.assertCheck;
import static com.obvavik.ai.health.LocalProvider.provider;
import static com.obvavik.base.health.HealthCheck.Status.FAIL;
import static com.obvavik.base.health.HealthCheck.Status.PASS;
import static com.obvavik.base.health.HealthLevel.DEEP;
import static com.obvavik.base.health.HealthLevel.STANDARD;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;

import org.junit.Test;

/**
 * The model and embedding checks of Ollama and OpenAI, against a local server set as the
 * provider's "url".
 */
public class ModelChecksTest {

  @Test
  public void ollamaEmbedding() throws Exception {
    try (LocalProvider server = new LocalProvider()) {
      ProviderConfig ollama = provider("ollama", null, "url", server.url());
      server.on("/api/show", 200, "{\"capabilities\":[\"embedding\"]}");
      server.on("/api/embed", 200, "{\"embeddings\":[[0.1,0.2]]}");
      assertCheck(PASS, DEEP, "dimension: 2", new OllamaEmbeddingCheck(new EmbeddingConfig("nomic", 2), ollama).execute(DEEP));
      assertCheck(FAIL, DEEP, "config expects 3 but model returns 2", new OllamaEmbeddingCheck(new EmbeddingConfig("nomic", 3), ollama).execute(DEEP));
      server.on("/api/show", 200, "{\"capabilities\":[\"completion\"]}");
      assertCheck(FAIL, STANDARD, "does not support embeddings", new OllamaEmbeddingCheck(new EmbeddingConfig("llama", 2), ollama).execute(DEEP));
      assertCheck(FAIL, STANDARD, "An error occurred", new OllamaEmbeddingCheck(new EmbeddingConfig("nomic", 2), provider("ollama", null)).execute(DEEP));
    }
  }

  @Test
  public void ollamaModel() throws Exception {
    try (LocalProvider server = new LocalProvider()) {
      OllamaModelCheck check = new OllamaModelCheck(new ModelConfig("llama"), provider("ollama", null, "url", server.url()));
      server.on("/api/show", 200, "{}").on("/api/generate", 200, "{\"response\":\"\"}");
      assertCheck(PASS, DEEP, "'llama' was successfully invoked", check.execute(DEEP));
      server.on("/api/show", 404, "{\"error\":\"model 'llama' not found\"}");
      assertCheck(FAIL, STANDARD, "model 'llama' not found", check.execute(DEEP));
    }
  }

  @Test
  public void openAIEmbedding() throws Exception {
    try (LocalProvider server = new LocalProvider()) {
      ProviderConfig openai = provider("openai", "key", "url", server.url() + "/v1");
      EmbeddingConfig small = new EmbeddingConfig("text-embedding-3-small", 2);
      server.on("/v1/models", 200, "{\"data\":[{\"id\":\"text-embedding-3-small\"}]}");
      server.on("/v1/embeddings", 200, "{\"object\":\"list\",\"model\":\"text-embedding-3-small\","
          + "\"data\":[{\"object\":\"embedding\",\"index\":0,\"embedding\":[0.1,0.2]}],\"usage\":{\"prompt_tokens\":1,\"total_tokens\":1}}");
      assertCheck(PASS, DEEP, "with dimension: 2", new OpenAIEmbeddingCheck(small, openai).execute(DEEP));
      assertCheck(FAIL, STANDARD, "is not available on OpenAI", new OpenAIEmbeddingCheck(new EmbeddingConfig("ada", 2), openai).execute(DEEP));
      server.on("/v1/embeddings", 401, "{\"error\":{\"message\":\"Incorrect API key\"}}");
      assertCheck(FAIL, DEEP, "returned 401", new OpenAIEmbeddingCheck(small, openai).execute(DEEP));
    }
  }

}
