package com.obvavik.ai.config;

/**
 * The configuration of an embedding model: its name at its provider and the length of its vectors.
 */
public final class EmbeddingConfig {

  private final String name;

  private final int dimension;

  /**
   * @param name      The name of the embedding model at its provider.
   * @param dimension The expected length of the vectors (zero or less if not known).
   */
  public EmbeddingConfig(String name, int dimension) {
    this.name = name;
    this.dimension = dimension;
  }

  /**
   * @return The name of the embedding model at its provider.
   */
  public String name() {
    return this.name;
  }

  /**
   * @return The expected length of the vectors.
   */
  public int dimension() {
    return this.dimension;
  }

}
