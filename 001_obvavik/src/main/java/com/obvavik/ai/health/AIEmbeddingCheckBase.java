package com.obvavik.ai.health;

import com.obvavik.ai.config.EmbeddingConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.Objects;

/**
 * Three-stage check of an embedding model at its provider: the configuration (BASIC), the model's
 * presence (STANDARD) and a real embedding (DEEP). Each stage runs only if the one before succeeded.
 */
public abstract class AIEmbeddingCheckBase implements HealthCheckAction {

  /**
   * The embedding model configuration
   */
  protected final EmbeddingConfig embedding;

  /**
   * The configuration of the provider of the model
   */
  protected final ProviderConfig provider;

  /**
   * @param embedding The embedding model configuration to check.
   * @param provider  The configuration of its provider.
   */
  protected AIEmbeddingCheckBase(EmbeddingConfig embedding, ProviderConfig provider) {
    this.embedding = Objects.requireNonNull(embedding, "Embedding configuration cannot be null");
    this.provider = Objects.requireNonNull(provider, "Provider configuration cannot be null");
  }

  @Override
  public String id() {
    return "embedding:" + this.embedding.name();
  }

  @Override
  public String category() {
    return "ai";
  }

  @Override
  public String target() {
    return "provider:" + this.provider.name();
  }

  @Override
  public HealthCheck execute(HealthLevel level) {
    String model = this.embedding.name();
    HealthCheck check = checkConfigOnly(model);
    if (!check.isSuccessful() || level == HealthLevel.BASIC) return check;
    check = checkModelAvailable(model);
    if (!check.isSuccessful() || level == HealthLevel.STANDARD) return check;
    return checkEmbeddingWorks(model);
  }

  abstract HealthCheck checkConfigOnly(String modelName);

  abstract HealthCheck checkModelAvailable(String modelName);

  abstract HealthCheck checkEmbeddingWorks(String modelName);

}
