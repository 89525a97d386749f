package com.obvavik.flint;

import java.io.File;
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
   * The index configurations by style.
   */
  private final Map<String, PSIndexConfig> configs = new ConcurrentHashMap<>();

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
    // Check if already loaded
    PSIndexConfig cfg = this.configs.get(index.getStyle());
    // Keyed by style alone, so indexes sharing a style share one config. It holds the parameters
    // of the index that created it. A null style throws, as ConcurrentHashMap rejects null keys.
    if (cfg == null) {
      // not in cache, create an instance
      cfg = new PSIndexConfig(this._webapp, index);
      // keep for future use
      this.configs.put(index.getStyle(), cfg);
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
