package com.obvavik.flint;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class responsible for managing {@link PSIndexConfig}s.
 * 
 * <p>Returns appropriate index configuration depending on the group indexed.
 */
public final class PSIndexConfigManager {

  /**
   * The working path to the root of the webapp.
   */
  private final File _webapp;

  /**
   * The index configurations by style and original parameters.
   */
  private final Map<List<Object>, PSIndexConfig> configs = new ConcurrentHashMap<>();

  /**
   * @param webapp the root of the webapp
   */
  public PSIndexConfigManager(File webapp) {
    this._webapp = webapp;
  }

  /**
   * Returns the index config for the style of the specified index from cache or otherwise creates it if 
   * not present.
   *
   * @param index the group index for which we need config
   * @return the PSIndexConfig corresponding to the style or null if the index wasn't provided
   */
  public PSIndexConfig getIndexConfig(GroupIndex index) {
    // Check style.
    if (index == null) return null;
    // Check if already loaded: a config holds the parameters of its index, so indexes share one
    // only when they have the same style and the same parameters.
    List<Object> key = Arrays.asList(index.getStyle(), new HashMap<>(index.getOriginalParameters()));
    PSIndexConfig cfg = this.configs.get(key);
    if (cfg == null) {
      // not in cache, create an instance
      cfg = new PSIndexConfig(this._webapp, index);
      // keep for future use
      this.configs.put(key, cfg);
    }
    return cfg;
  }

  /**
   * Later calls build new configs, finding templates and copying parameters again.
   */
  public void clearCache() {
    this.configs.clear();
  }

}
