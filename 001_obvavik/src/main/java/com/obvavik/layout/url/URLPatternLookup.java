package com.obvavik.layout.url;

import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UIScope;

import java.util.List;

import org.obvavik.furi.URIPattern;

/**
 * Lookup used by URLAnalyzer.find. The order of getPatterns decides which pattern matches first,
 * and a null component ID there marks the URL as an error.
 */
public interface URLPatternLookup {

  /**
   * Returns a list of patterns
   * @param type    Component Type
   * @param scope   The UI Scope.
   *
   * @return A list of patterns
   */
  List<URIPattern> getPatterns(UIComponentType type, UIScope scope);

  /**
   * Get the ID of the component
   * @param pattern The pattern used
   * @param scope   The UI scope for which the pattern was matched.
   * @param type    The component type that must match the pattern
   *
   * @return The ID of the component.
   */
  String getComponentId(URIPattern pattern, UIScope scope, UIComponentType type);

  /**
   * Retrieves the URL patterns for the specified component.
   *
   * @param component The UI Component.
   *
   * @return The list of patterns.
   */
  List<URIPattern> patterns(UIComponent component);

  /**
   * Retrieves the canonical URL for the specified component.
   *
   * @param component The UI Component
   *
   * @return The canonical URL.
   */
  URIPattern getCanonical(UIComponent component);

}
