package com.obvavik.layout.url;

import com.obvavik.layout.core.UILayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for URL Managers retrieving the appropriate URL manager for a given layout
 * and ensuring that the URL list is computed based on the layout inheritance.
 *
 */
public final class URLManagerFactory {

  // ------------------------------------------------------------------------------------------

  /**
   * The managers for the various UI layouts.
   */
  private final Map<String, URLManager> managers = new HashMap<String, URLManager>();
  
  // ------------------------------------------------------------------------------------------
  
  private URLManagerFactory() { }
  
  // ------------------------------------------------------------------------------------------
  
  public URLManager getManager(UILayout layout) {
    Logger logger = LoggerFactory.getLogger(URLManagerFactory.class);
    // Managers are cached by layout key, so each layout's chain is built only once until clear()
    // is called.
    URLManager manager = this.managers.get(layout.getKey());
    if (manager == null) {
      logger.debug("Creating URL manager for {}", layout);
      manager = new URLManager(layout);
      // Do we have inherited URLs to import?
      // Importing layout by layout will ensure that we should not need to re-order the
      // locals (since the extend does not allow cycle)
      List<UILayout> chain = layout.getChain();
      // Each other layout in the chain gets its own cached manager first, and only its local
      // mappings are chained, in chain order. The new manager is cached only after chaining, so
      // this relies on the chain having no cycles.
      for (UILayout prev : chain) {
        if (!prev.equals(layout)) {
          URLManager c = getManager(prev);
          logger.debug("Chaining {} to URL Manager for {}", c, layout);
          manager.chain(c.getLocal());
        }
      }
      this.managers.put(layout.getKey(), manager);
    }
    return manager;
  }
  
  // ------------------------------------------------------------------------------------------
  
  public void clear() {
    this.managers.clear();
  }
  
  // ------------------------------------------------------------------------------------------
  
  public static URLManagerFactory newInstance() {
    return new URLManagerFactory();
  }
  
}
