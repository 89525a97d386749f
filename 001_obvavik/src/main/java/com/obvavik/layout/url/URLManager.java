package com.obvavik.layout.url;

import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIPatternRegistry;
import com.obvavik.layout.core.UIScope;

import java.util.ArrayList;
import java.util.List;

import org.obvavik.furi.URIPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This URL manager simply holds a list of URL patterns for a given composite layout.
 *
 */
public final class URLManager implements UIPatternRegistry, URLPatternLookup {

  // ------------------------------------------------------------------------------------------

  /**
   * The layout this manager is associated to.
   */
  private final UILayout _layout;

  /**
   * A local list containing the local URL mappings first, followed by inherited ones.
   */
  private final List<URLManagerLocal> _chain;

  /**
   * The URL manager containing all the local URL mappings.
   */
  private final URLManagerLocal local = new URLManagerLocal();

  /**
   * The URL manager containing all the URL mappings inherited from the other layouts.
   */
  private final URLManagerLocal inherited = new URLManagerLocal();

  // ------------------------------------------------------------------------------------------

  /**
   * Creates a new URL manager for the specified layout.
   *
   * @param layout The composite layout this URL manager is associated to.
   */
  protected URLManager(UILayout layout) {
    // The chain always starts with the local manager at index 0. Managers of the other layouts in
    // the layout chain are appended by chain().
    this._layout = layout;
    this._chain = new ArrayList<URLManagerLocal>(layout.getChain().size());
    this._chain.add(this.local);
  }

  // ------------------------------------------------------------------------------------------

  /**
   * @return the local URL Manager.
   */
  public URLManagerLocal getLocal() {
    return this.local;
  }

  /**
   * @return the URL Manager computed from the layout inheritance.
   */
  public URLManagerLocal getChain() {
    // Returns the computed inherited mappings, not the list of chained managers.
    return this.inherited;
  }

  // ------------------------------------------------------------------------------------------

  protected void chain(URLManagerLocal another) {
    this._chain.add(another);
  }

  /**
   * Compute the inherited URL mapping.
   */
  public void compute() {
    // With only the local manager in the chain there is nothing to inherit.
    if (this._chain.size() <= 1) return; // No need to compute anything.
    Logger logger = LoggerFactory.getLogger(URLManager.class);
    logger.debug("Computing inherited URLs for {}", this._layout);
    // Loop from the end that is, from the parent to the child...
    for (int i = this._chain.size() - 1; i > 0; i--) {
      // Managers are applied from the end of the chain towards index 1, and index 0, the local
      // manager, is skipped. For each component, a manager nearer the start replaces the patterns
      // of any applied before it.
      URLManagerLocal lc = this._chain.get(i); // ignore the local
      // First we clear the inherited ones
      for (URLManagerLocal.URLMappingEntry entry : lc.entries()) {
        UIComponent c = entry.getComponent();
        if (this.inherited.hasPatterns(c)) this.inherited.unregister(c);
      }
      // Register all of them
      for (URLManagerLocal.URLMappingEntry entry : lc.entries()) {
        this.inherited.register(entry);
      }
    }
  }

  // ------------------------------------------------------------------------------------------
  // URLPatternLookup interface
  // ------------------------------------------------------------------------------------------

  @Override
  public List<URIPattern> getPatterns(UIComponentType type, UIScope scope) {
    List<URIPattern> patterns = new ArrayList<URIPattern>();
    // Local patterns come first, so under first-match resolution a local mapping wins over an
    // inherited one for the same path.
    patterns.addAll(this.local.getPatterns(type, scope));
    patterns.addAll(this.inherited.getPatterns(type, scope));
    return patterns;
  }

  @Override
  public String getComponentId(URIPattern pattern, UIScope scope, UIComponentType type) {
    String id = this.local.getComponentId(pattern, scope, type);
    if (id == null) id = this.inherited.getComponentId(pattern, scope, type);
    return id;
  }

  @Override
  public List<URIPattern> patterns(UIComponent component) {
    // A component with any local pattern uses only its local patterns; inherited ones are not
    // merged in.
    return this.local.hasPatterns(component) ? this.local.patterns(component) : this.inherited.patterns(component);
  }

  @Override
  public URIPattern getCanonical(UIComponent component) {
    return this.local.hasPatterns(component) ? this.local.getCanonical(component) : this.inherited.getCanonical(component);
  }

  // ------------------------------------------------------------------------------------------
  // UIPatternRegistry interface
  // ------------------------------------------------------------------------------------------

  @Override
  public void register(UIComponent component, String path, UIScope scope) {
    // Clear any inherited URLs first
    if (this.inherited.hasPatterns(component)) this.inherited.unregister(component);
    // Register locally
    this.local.register(component, path, scope);
  }

  // ------------------------------------------------------------------------------------------

  public void clear() {
    this.local.clear();
    this.inherited.clear();
  }

  @Override
  public String toString() {
    return "URLManager("+this._layout+")";
  }

}
