/*
 * Creates and caches UILayout objects keyed by kit id. Each new layout gets a fallback chain built
 * from further layouts obtained through the same cache. An optional custom layout name, fixed at
 * creation, is placed in every chain between a layout's own entries and the default entries.
 */
package com.obvavik.layout.core;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UILayoutFactory {

  private final String _custom;

  private final Map<String, UILayout> _layouts = new Hashtable<>();

  private UILayoutFactory(String custom) {
    this._custom = custom;
  }

  public UILayout newLayout(Kit kit) {

    UILayout layout = this._layouts.get(kit.id());
    if (layout == null) {
      layout = new UILayout(kit);
      // The chain is built before this layout is cached, so every layout the chain asks for is
      // created, chained and cached first.
      layout.setChain(makeChain(layout));
      this._layouts.put(layout.getKey(), layout);
    }
    return layout;
  }

  public UILayout newLayout(String fullname) {
    Kit kit = KitFactory.getKit(fullname);
    return newLayout(kit);
  }

  public UILayout newLayout(String name, String view) {
    UILayout layout = this._layouts.get(Kit.id(name, view));
    if (layout == null) {
      layout = new UILayout(name, view);
      layout.setChain(makeChain(layout));
      this._layouts.put(layout.getKey(), layout);
    }
    return layout;
  }

  public List<UILayout> available(File webapp) {
    List<UILayout> available = new ArrayList<>();
    Set<String> ids = UILayout.available(webapp);
    for (String id : ids) {
      // Each folder name is passed as a full kit name, so a layout that was seen before comes back
      // from the cache.
      available.add(newLayout(id));
    }
    return available;
  }

  private List<UILayout> makeChain(UILayout layout) {
    List<UILayout> chain = new ArrayList<>();
    chain.add(layout);

    if (!layout.isStandard()) {
      chain.add(newLayout(layout.getName(), null));
    }

    // The order is:
    // 1. folder/layout.view
    // 2. folder/layout.standard
    // 3. custom.view and custom.standard (if a custom layout applies)
    // 4. default.view
    // 5. default.standard

    if (!layout.isDefault()) {
      // Example: layout acme with view print and custom name corp gives the chain acme/print,
      // acme/standard, corp/print, corp/standard, default/print, default/standard. Without a
      // custom name, the two corp entries are left out.
      if (!Kit.isDefault(this._custom) && !layout.getName().equals(this._custom)) {
        if (!layout.isStandard()) {
          chain.add(newLayout(this._custom, layout.perspective()));
        }
        chain.add(newLayout(this._custom, null));
      }
      if (!layout.isStandard()) {
        chain.add(newLayout("default", layout.perspective()));
      }
      chain.add(newLayout("default", null));
    }
    return chain;
  }

  public static UILayoutFactory newInstance() {
    return newInstance(null);
  }

  public static UILayoutFactory newInstance(String custom) {
    return new UILayoutFactory(custom);
  }

}
