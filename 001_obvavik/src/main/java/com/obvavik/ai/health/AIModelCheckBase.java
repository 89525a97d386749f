package com.obvavik.ai.health;

import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.config.ProviderConfig;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckAction;
import com.obvavik.base.health.HealthLevel;

import java.util.Objects;

/**
 * Three-stage check of a model at its provider: the configuration (BASIC), the model's presence
 * (STANDARD) and an invocation (DEEP). Each stage runs only if the one before succeeded.
 */
public abstract class AIModelCheckBase implements HealthCheckAction {

  /**
   * The model configuration
   */
  protected final ModelConfig model;

  /**
   * The configuration of the provider of the model
   */
  protected final ProviderConfig provider;

  /**
   * @param model    The model configuration to check.
   * @param provider The configuration of its provider.
   */
  protected AIModelCheckBase(ModelConfig model, ProviderConfig provider) {
    this.model = Objects.requireNonNull(model, "Model configuration cannot be null");
    this.provider = Objects.requireNonNull(provider, "Provider configuration cannot be null");
  }

  @Override
  public String id() {
    return "model:" + this.model.name();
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
    String name = this.model.name();
    HealthCheck check = checkConfigOnly(name);
    if (!check.isSuccessful() || level == HealthLevel.BASIC) return check;
    check = checkModelAvailable(name);
    if (!check.isSuccessful() || level == HealthLevel.STANDARD) return check;
    return invokeModel(name);
  }

  abstract HealthCheck checkConfigOnly(String modelName);

  abstract HealthCheck checkModelAvailable(String modelName);

  abstract HealthCheck invokeModel(String modelName);

}
