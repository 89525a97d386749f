package com.obvavik.ai.config;

/**
 * The configuration of a model offered by an AI provider.
 */
public final class ModelConfig {

  private final String name;

  /**
   * @param name The name of the model at its provider.
   */
  public ModelConfig(String name) {
    this.name = name;
  }

  /**
   * @return The name of the model at its provider.
   */
  public String name() {
    return this.name;
  }

}
