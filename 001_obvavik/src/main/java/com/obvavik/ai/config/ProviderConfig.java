package com.obvavik.ai.config;

import java.util.Map;

/**
 * The configuration of an AI provider: its name, its API key and its other properties
 * (e.g. "url", "region").
 */
public final class ProviderConfig {

  private final String name;

  private final String apiKey;

  private final Map<String, String> properties;

  /**
   * @param name       The name of the provider, e.g. "ollama".
   * @param apiKey     The API key (may be <code>null</code> if the provider has none).
   * @param properties The other properties of the provider.
   */
  public ProviderConfig(String name, String apiKey, Map<String, String> properties) {
    this.name = name;
    this.apiKey = apiKey != null ? apiKey : "";
    this.properties = Map.copyOf(properties);
  }

  /**
   * @return The name of the provider.
   */
  public String name() {
    return this.name;
  }

  /**
   * @return The API key, an empty string if there is none.
   */
  public String getApiKey() {
    return this.apiKey;
  }

  /**
   * @param key          The name of the property.
   * @param defaultValue The value returned when the property is not set.
   * @return The value of the property, or the default value.
   */
  public String getProperty(String key, String defaultValue) {
    return this.properties.getOrDefault(key, defaultValue);
  }

}
