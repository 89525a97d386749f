/*
 * Holds the URL patterns registered for one layout and indexes them three ways: by component type
 * and scope (the ordered list searched when resolving a URL), by component ID (whose first pattern
 * is the canonical one), and by type, scope and pattern back to a component ID. Every registration
 * ends in register(URLMappingEntry), which records the entry once in the entries list and then
 * updates all three maps. URLManager.compute replays these entries into its inherited instance.
 * unregister drops a component's entries and then rebuilds the affected type-and-scope keys from
 * the entries that remain.
 */
package com.obvavik.layout.url;

import com.obvavik.common.util.FastKey;
import com.obvavik.common.util.KeyPair;
import com.obvavik.common.util.KeyTriplet;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UIPatternRegistry;
import com.obvavik.layout.core.UIScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.furi.URIPattern;
import org.obvavik.furi.URITemplateSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This URL manager simply holds a list of URL patterns for a given composite layout.
 *
 */
public final class URLManagerLocal implements UIPatternRegistry, URLPatternLookup {

  // ------------------------------------------------------------------------------------------
  
  /**
   * Internal Logger.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(URLManagerLocal.class);
  
  // ------------------------------------------------------------------------------------------
  
  /**
   * A list of entries.
   * 
   * <p>Entries contain enough properties to recreate the patterns map.
   * This list gets moved to another manager when computing inherited URLs.
   */
  private final List<URLMappingEntry> entries = new ArrayList<URLMappingEntry>();
  
  /**
   * The map of URI pattern grouped by component type and scope.
   */
  private final transient Map<FastKey, List<URIPattern>> byTypeScope = new HashMap<FastKey, List<URIPattern>>();

  /**
   * The map of URI pattern grouped by component ID.
   */
  private final transient Map<String, List<URIPattern>> byComponent = new HashMap<String, List<URIPattern>>();

  /**
   * A map containing the component ID that corresponds to a specified combination of 
   * UI Component type, pattern and scope.
   */
  private final transient Map<Key3, String> byTypeScopePattern = new HashMap<Key3, String>();

  // ------------------------------------------------------------------------------------------
  
  @Override
  public List<URIPattern> getPatterns(UIComponentType type, UIScope scope) {
    // Returns the live list held in the map, in registration order, so URLAnalyzer.find with
    // FIRST_MATCH picks the earliest registered pattern that matches.
    List<URIPattern> patterns = this.byTypeScope.get(new Key2(type, scope));
    if (patterns == null) return Collections.<URIPattern>emptyList();
    else return patterns;
  }
  
  /**
   * Keyed by component ID only, so a different component object with the same ID also counts; the
   * key disappears once unregister removes the component.
   */
  public boolean hasPatterns(UIComponent c) {
    return this.byComponent.containsKey(c.getId());
  }
  
  @Override
  public List<URIPattern> patterns(UIComponent component) {
    // A null component or an unknown ID yields an empty list rather than null, so callers can
    // iterate without checks.
    if (component == null) return Collections.<URIPattern>emptyList();
    List<URIPattern> p = this.byComponent.get(component.getId());
    if (p == null) return Collections.<URIPattern>emptyList();
    else return p;
  }
  
  @Override
  public URIPattern getCanonical(UIComponent component) {
    if (component == null) return null;
    if (this.byComponent.containsKey(component.getId())) {
      // The canonical pattern is the first one registered for the ID, because registerFor appends
      // and skips duplicates: registering "/docs/{id}" then "/d/{id}" for one component makes
      // "/docs/{id}" canonical.
      return this.byComponent.get(component.getId()).get(0);
    } else return null;
  }
  
  @Override
  public String getComponentId(URIPattern pattern, UIScope scope, UIComponentType type) {
    // URLAnalyzer.find passes a null pattern when nothing matched; returning null here lets it
    // flag the URL as an error.
    if (pattern == null) return null;
    // If two components register the same pattern for the same type and scope, the later put
    // overwrites the earlier one, so the last registered ID is returned.
    return this.byTypeScopePattern.get(new Key3(type, scope, pattern));
  }

  // ------------------------------------------------------------------------------------------
  // UIPatternRegistry interface
  // ------------------------------------------------------------------------------------------
  
  @Override
  public void register(UIComponent component, String path, UIScope scope) {
    try {
      // Parsing the template may throw URITemplateSyntaxException.
      URIPattern pattern = new URIPattern(path);
      register(component, pattern, scope);
    } catch (URITemplateSyntaxException ex) {
      // A malformed pattern is only logged and skipped; the component keeps whatever other
      // patterns it registered.
      LOGGER.warn("Unable to parse the URL pattern - URL will not be registered: {}", ex.getMessage());
    }
  }

  // ------------------------------------------------------------------------------------------

  public void register(UIComponent component, URIPattern pattern, UIScope scope) {
    register(new URLMappingEntry(component, pattern, scope));
  }
  
  protected void register(URLMappingEntry entry) {
    if (entry == null) return;
    // Equality covers component ID, pattern and scope, so registering the same triple again
    // changes nothing, including when compute replays entries into another instance.
    if (this.entries.contains(entry)) return;
    this.entries.add(entry);
    // Get the component for later
    UIComponent component = entry.getComponent();
    // All URLs are registered globally
    registerFor(this.byTypeScope, new Key2(component.type(), entry.getScope()), entry.getPattern());
    // Register by component
    registerFor(this.byComponent, component.getId(), entry.getPattern());
    // Register by component type and scope
    this.byTypeScopePattern.put(new Key3(component.type(), entry.getScope(), entry.getPattern()), component.getId());
  }
  
  // ------------------------------------------------------------------------------------------
  
  public void unregister(UIComponent component) {
    // Matches are collected first because removing from entries while iterating it would throw
    // ConcurrentModificationException.
    List<URLMappingEntry> remove = new ArrayList<URLMappingEntry>();
    // Remove only those that match (based on ID)
    for (URLMappingEntry entry : this.entries) {
      // matches compares IDs only, so every pattern and scope registered for the component is
      // removed.
      if (entry.matches(component)) {
        remove.add(entry);
      }
    }
    // Now remove
    for (URLMappingEntry entry : remove) {
      this.entries.remove(entry);
    }
    // Now remove it from the type by pattern map?
    List<URIPattern> patterns = byComponent.remove(component.getId());
    for (URIPattern p : patterns) {
      for (UIScope scope : UIScope.values()) {
        // byComponent does not record scopes, so the pattern is removed from both type-and-scope
        // maps for every scope, unless a remaining entry still holds it for that type and scope.
        FastKey key = new Key2(component.type(), scope);
        String remaining = null;
        for (URLMappingEntry e : this.entries) {
          // Another entry with the same pattern, type and scope keeps the pattern alive; if
          // several exist, the last one in the list supplies the ID.
          if (e.getPattern().equals(p) && key.equals(new Key2(e.getComponent().type(), e.getScope()))) {
            remaining = e.getComponent().getId();
          }
        }
        if (remaining != null) {
          // Repoints the reverse lookup at the surviving component so getComponentId still
          // resolves this pattern, and leaves byTypeScope untouched.
          this.byTypeScopePattern.put(new Key3(component.type(), scope, p), remaining);
          continue;
        }
        this.byTypeScopePattern.remove(new Key3(component.type(), scope, p));
        List<URIPattern> x = this.byTypeScope.get(key);
        if (x != null) {
          // Removing one occurrence is enough because registerFor never stores a pattern twice
          // under the same key.
          x.remove(p);
        }
      }
    }
  }
  
  // ------------------------------------------------------------------------------------------

  public List<URLMappingEntry> entries() {
    // Read-only view of the live list; URLManager.compute iterates it while registering into a
    // different instance.
    return Collections.unmodifiableList(this.entries);
  }
  
  // ------------------------------------------------------------------------------------------

  public void clear() {
    // All four collections are cleared together so the maps never hold patterns with no backing
    // entry.
    this.entries.clear();
    this.byTypeScopePattern.clear();
    this.byTypeScope.clear();
    this.byComponent.clear();
  }
  
  // ------------------------------------------------------------------------------------------
  
  private static List<URIPattern> getOrCreate(Map<String, List<URIPattern>> map, String key) {
    List<URIPattern> patterns = map.get(key);
    if (patterns == null) {
      patterns = new ArrayList<URIPattern>();
      map.put(key, patterns);
    }
    return patterns;
  }
  
  /**
   * Keeps each pattern once per key while preserving first-insertion order, which is what
   * getCanonical and FIRST_MATCH lookups rely on.
   */
  private static void registerFor(Map<String, List<URIPattern>> map, String key, URIPattern p) {
    List<URIPattern> patterns = getOrCreate(map, key);
    if (!patterns.contains(p)) {
      patterns.add(p);
    }
  }
  
  // ------------------------------------------------------------------------------------------
  
  private static List<URIPattern> getOrCreate(Map<FastKey, List<URIPattern>> map, FastKey key) {
    List<URIPattern> patterns = map.get(key);
    if (patterns == null) {
      patterns = new ArrayList<URIPattern>();
      map.put(key, patterns);
    }
    return patterns;
  }
  
  /**
   * Same as the String-keyed variant, for the type-and-scope map.
   */
  private static void registerFor(Map<FastKey, List<URIPattern>> map, FastKey key, URIPattern p) {
    List<URIPattern> patterns = getOrCreate(map, key);
    if (!patterns.contains(p)) {
      patterns.add(p);
    }
  }
  
  // ------------------------------------------------------------------------------------------
 
  /**
   * Represents a URL pattern associated with a given component type and scope.
   *
   */
  public final static class URLMappingEntry {

    // ------------------------------------------------------------------------------------------
    
    private final static int[] PRIMES = {3, 11, 17};
    
    // ------------------------------------------------------------------------------------------
    
    private final UIComponent _component;
    
    private final URIPattern _pattern;
    
    private final UIScope _scope;
    
    /**
     * Computed once in the constructor since all the fields it depends on are final.
     */
    private final int hashCode;
    
    // ------------------------------------------------------------------------------------------
    
    public URLMappingEntry(UIComponent component, URIPattern pattern, UIScope scope) throws IllegalArgumentException {
      if (component == null) throw new IllegalArgumentException("Cannot create a URL mapping entry with a null component");
      if (pattern == null) throw new IllegalArgumentException("Cannot create a URL mapping entry with a null URL Pattern");
      if (scope == null) throw new IllegalArgumentException("Cannot create a URL mapping entry with a null scope");
      this._component = component;
      this._pattern = pattern;
      this._scope = scope;
      // The hash uses the component's ID, not the component object, so two component instances
      // sharing an ID produce equal entries.
      this.hashCode = _component.getId().hashCode() + _pattern.hashCode() * PRIMES[1] + _scope.hashCode() * PRIMES[1] + PRIMES[2];
    }

    // ------------------------------------------------------------------------------------------
    
    public UIComponent getComponent() {
      return this._component;
    }

    public URIPattern getPattern() {
      return this._pattern;
    }

    public UIScope getScope() {
      return this._scope;
    }
    
    // ------------------------------------------------------------------------------------------
   
    public boolean matches(UIComponent c) {
      if (c == null) return false;
      return this._component.getId().equals(c.getId());
    }
    
    // ------------------------------------------------------------------------------------------
    
    @Override
    public boolean equals(Object o) {
      if (o == null) return false;
      // Exact class comparison, so only another URLMappingEntry can be equal.
      if (o.getClass() != getClass()) return false;
      return equals((URLMappingEntry) o);
    }
    
    public boolean equals(URLMappingEntry e) {
      if (e == null) return false;
      // Comparing the cached hashes first rejects most unequal entries before the pattern and ID
      // comparisons.
      if (e.hashCode != this.hashCode) return false;
      // UIScope is an enum, so a reference comparison is the same as equals.
      if (e._scope != this._scope) return false;
      return e._pattern.equals(this._pattern) && e._component.getId().equals(this._component.getId());
    }
    
    @Override
    public int hashCode() {
      return this.hashCode;
    }
    
    // ------------------------------------------------------------------------------------------
    
    @Override
    public String toString() {
      return "[" + this._component.type() + ':' + this._component.getId() + "] "+this._pattern + '@' + this._scope;
    }
    
  }
  
  // ------------------------------------------------------------------------------------------
  
  private final static class Key2 extends KeyPair<UIComponentType, UIScope> implements FastKey {
    public Key2(String type, UIScope scope) {
      // The string form upper-cases the name to find the enum constant, so "webpage" maps to
      // WEBPAGE; an unknown name makes valueOf throw IllegalArgumentException, and a null type
      // stays null.
      super(type != null ? UIComponentType.valueOf(type.toUpperCase()) : null, scope);
    }
    public Key2(UIComponentType type, UIScope scope) {
      super(type, scope);
    }
  }
  
  private final static class Key3 extends KeyTriplet<UIComponentType, UIScope, URIPattern> implements FastKey {
    public Key3(String type, UIScope scope, URIPattern pattern) {
      // Same conversion as Key2, with the pattern as the third part of the key used by
      // byTypeScopePattern.
      super(type != null ? UIComponentType.valueOf(type.toUpperCase()) : null, scope, pattern);
    }
    public Key3(UIComponentType type, UIScope scope, URIPattern pattern) {
      super(type, scope, pattern);
    }
  }
  
}
