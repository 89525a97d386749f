package com.obvavik.layout.url;

import org.obvavik.furi.URIPattern;

/**
 * Represents the URL for a UI Component. For example, the following
 * URI: <code>/webpage/business/docs/xmlschemas/myLayoutSchema</code>
 * corresponds to a component URL with the document path of:
 *
 * <blockquote><code>/docs/xmlschemas/myLayoutSchema</code></blockquote>
 *
 */
public final class UIComponentURL extends UIBaseURL {

  // ------------------------------------------------------------------------------------------

  /**
   * The component ID.
   */
  private String _componentId;

  /**
   * The URI pattern that match the component URI.
   */
  private URIPattern _matching;

  // ------------------------------------------------------------------------------------------

  /**
   * Creates a new UIComponentURL from the specified base URL.
   *
   * @param base The corresponding URL.
   */
  public UIComponentURL(UIBaseURL base) {
    // Copies the type, group, path and embed flag, but not the base's resolver result or error
    // status; find sets those later. The scope is recomputed from the same group, so it equals the
    // base's.
    super(base.getCompositeType(), base.getGroup(), base.getComponentPath());
    super.setEmbed(base.isEmbed());
  }

  // ------------------------------------------------------------------------------------------

  /**
   * @return The unique id of the corresponding component.
   */
  public String getComponentId() {
    // Null until find has matched a pattern and resolved a component ID without error.
    return this._componentId;
  }

  /**
   * @return The variable URL pattern
   */
  public URIPattern getMatching() {
    return this._matching;
  }

  /**
   * Sets the matching URI pattern for this component URL.
   *
   * @param matching The matching pattern
   */
  protected void setMatching(URIPattern matching) {
    this._matching = matching;
  }

  /**
   * Sets the component ID for this component URL.
   *
   * @param id The component ID
   */
  protected void setComponentId(String id) {
    this._componentId = id;
  }

}
