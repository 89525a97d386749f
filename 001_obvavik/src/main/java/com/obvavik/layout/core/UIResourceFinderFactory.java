package com.obvavik.layout.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A factory for the resource getters and finders of a layout.
 */
public final class UIResourceFinderFactory {

  /**
   * Record the graph of the resource getters.
   */
  private final Map<String, UIResourceGetter> _getters = new Hashtable<String, UIResourceGetter>();

  /**
   * Record the graph of the resource finders.
   */
  private final Map<String, UIResourceFinder> _finders = new Hashtable<String, UIResourceFinder>();

  /**
   * The webapp folder to get resources in.
   */
  private final File _webapp;

  private UIResourceFinderFactory(File webapp) {
    this._webapp = webapp;
  }

  /**
   * Returns one getter per layout key and creates it on first use. Hashtable rejects a null key
   * with a NullPointerException.
   */
  UIResourceGetter newGetter(UILayout layout) {
    UIResourceGetter getter = this._getters.get(layout.getKey());
    if (getter == null) {
      getter = new UIResourceGetter(layout, this._webapp);
      this._getters.put(layout.getKey(), getter);
    }
    return getter;
  }

  /**
   * Finders are cached by the key of the starting layout. Each one holds a getter per layout in
   * the chain, and getters are shared across finders.
   */
  public UIResourceFinder newFinder(UILayout layout) {
    UIResourceFinder finder = this._finders.get(layout.getKey());
    if (finder == null) {
      List<UIResourceGetter> getters = new ArrayList<>();
      for (UILayout i : layout.getChain()) {
        getters.add(newGetter(i));
      }
      finder = new UIResourceFinder(getters);
      this._finders.put(layout.getKey(), finder);
    }
    return finder;
  }

  public static UIResourceFinderFactory newInstance(File webapp) {
    return new UIResourceFinderFactory(webapp);
  }

}
