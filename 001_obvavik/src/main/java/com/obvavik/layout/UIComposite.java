package com.obvavik.layout;

import com.obvavik.layout.content.UIContentRequest;
import com.obvavik.layout.content.UIProcessResult;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIContentDefinable;
import com.obvavik.layout.core.UIDialog;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.obvavik.furi.Parameters;

/**
 * A composite model for a UIComponent and its contents.
 */
public final class UIComposite {

  /**
   * The possible types of composite models.
   */
  public enum UICompositeType {
    FULLPAGE, DIALOG, PAGE, BLOCK
  }

  /**
   * The title of the composite.
   */
  private String _title;

  /**
   * The composite type.
   */
  private UICompositeType _type;

  /**
   * The layout of the composite.
   */
  private UILayout _layout;

  /**
   * Whether this page is embedded.
   */
  private boolean _isEmbed;

  /**
   * Whether this block/page is contextual i.e. uses a document in its environment.
   */
  private boolean _hasDocument;

  /**
   * The main component in the composite, ie. the component used in the URL (site.example/component)
   */
  private final UIComponent _component;

  /**
   * The list of block in the page, in no particular order.
   */
  private final List<UIBlock> _blocks = new ArrayList<>();

  /**
   * All the content requests for each content.
   */
  private final Map<String, List<UIContentRequest>> _requests = new HashMap<>();

  /**
   * The list of content IDs that are the principal entity in the composite.
   */
  private final List<String> _principal = new ArrayList<>();

  /**
   * The list of parameters for components.
   */
  private final Map<String, Parameters> _parameters = new HashMap<>();

  /**
   * The list of scripts for components.
   */
  private final List<String> _scripts = new ArrayList<>();

  /**
   * The list of hrefs for components.
   */
  private final Map<String, String> _hrefs = new HashMap<>();

  /**
   * The navigation component if any.
   */
  private UINavigation<?> _navigation = null;

  /**
   * The status of the process operation
   *
   * @see #getProcessStatus()
   * @see #setProcessStatus(UIProcessResult.Status)
   */
  private transient UIProcessResult.Status _status = UIProcessResult.Status.OK;

  /**
   * Creates a new composite for the specified model.
   * @param component The main component of the composite, ie. the one specified in the route.
   */
  public UIComposite(UIComponent component) {
    this._component = component;
  }

  public UIProcessResult.Status getProcessStatus() {
    return this._status;
  }

  public void setProcessStatus(UIProcessResult.Status status) {
    this._status = status;
  }

  /**
   * @return <code>true</code> if the composite corresponds to a block
   */
  public boolean isBlock() {
    // Depends only on the class of the main component, not on the type taken from the URL.
    return this._component instanceof UIBlock;
  }

  /**
   * @return <code>true</code> if the composite corresponds to a dialog
   */
  public boolean isDialog() {
    return this._component instanceof UIDialog;
  }

  /**
   * @return <code>true</code> if the composite corresponds to a page
   */
  public boolean isPage() {
    return this._component instanceof UIPage;
  }

  /**
   * @return <code>true</code> if the type of the composite is full page
   */
  public boolean isFullPage() {
    // The type is only set through setType, so this stays false until then.
    return this._type == UICompositeType.FULLPAGE;
  }

  public boolean isEmbed() {
    return this._isEmbed;
  }

  public boolean hasDocument() {
    return this._hasDocument;
  }

  /**
   * @return the main component for this composite.
   */
  public UIComponent getComponent() {
    return this._component;
  }

  public UICompositeType getType() {
    return this._type;
  }

  public String getTitle() {
    return this._title;
  }

  /**
   * @return the layout to use for this composite.
   */
  public UILayout getLayout() {
    return this._layout;
  }

  /**
   * @return all the content requests in the composite.
   */
  public List<UIContentRequest> getAllContentRequests() {
    // The order follows the hash map, not the order in which requests were added.
    List<UIContentRequest> all = new ArrayList<>();
    for (List<UIContentRequest> percomponent : this._requests.values()) {
      all.addAll(percomponent);
    }
    return all;
  }

  /**
   * @return all the principal content requests
   */
  public List<UIContentRequest> getPrincipalRequests() {
    List<UIContentRequest> requests = new ArrayList<>();
    for (Map.Entry<String, List<UIContentRequest>> entry : this._requests.entrySet()) {
      if (this._principal.contains(entry.getKey())) {
        requests.addAll(entry.getValue());
      }
    }
    return requests;
  }

  /**
   * @return all the secondary content requests
   */
  public List<UIContentRequest> getPeripheralRequests() {
    List<UIContentRequest> requests = new ArrayList<>();
    for (Map.Entry<String, List<UIContentRequest>> entry : this._requests.entrySet()) {
      if (!this._principal.contains(entry.getKey())) {
        requests.addAll(entry.getValue());
      }
    }
    return requests;
  }
  /**
   * @param content The content to retrieve requests for.
   *
   * @return all the content request for the composite itself or one of its blocks
   *         or <code>null</code> if none.
   */
  public List<UIContentRequest> getContentRequests(UIContentDefinable content) {
    // Entries are keyed by component ID only.
    return this._requests.get(content.getId());
  }

  /**
   * @param component The component to retrieve parameters for.
   *
   * @return the parameters for that component.
   */
  public Parameters getParameters(UIComponent component) {
    return this._parameters.get(component.getId());
  }

  /**
   * @param component The component to retrieve href for.
   *
   * @return the href for that component.
   */
  public String getHref(UIComponent component) {
    return this._hrefs.get(component.getId());
  }

  /**
   * @return the scripts for the composite
   */
  public List<String> getScripts() {
    // Returns the live list, so changes made by the caller affect the composite.
    return this._scripts;
  }

  /**
   * @return the navigation of the composite if any.
   */
  public UINavigation<?> getNavigation() {
    return this._navigation;
  }

  public boolean hasBlocks() {
    return !this._blocks.isEmpty();
  }

  /**
   * @return the list of blocks to include in the composite for the page or document.
   */
  public List<UIBlock> getBlocks() {
    return this._blocks;
  }

  protected void setTitle(String title) {
    this._title = title;
  }

  protected void setType(String type) {
    // The URL type is matched against the enum names ignoring case, e.g. "fullpage" gives
    // FULLPAGE. Any other name throws IllegalArgumentException, and a null type throws
    // NullPointerException.
    this._type = UICompositeType.valueOf(type.toUpperCase(Locale.ROOT));
  }

  protected void addBlock(UIBlock block) {
    this._blocks.add(block);
  }

  protected void setLayout(UILayout layout) {
    this._layout = layout;
  }

  protected void setEmbed(boolean embed) {
    this._isEmbed = embed;
  }

  protected void setDocument(boolean hasDoc) {
    this._hasDocument = hasDoc;
  }

  protected void setNavigation(UINavigation<?> n) {
    this._navigation = n;
  }

  protected void addScripts(List<String> scripts) {
    // Keeps only the first occurrence of each script and preserves first-added order. When built
    // by UICompositeBuilder, the main component's scripts come first.
    if (scripts == null || scripts.isEmpty()) return;
    for (String script : scripts) {
      if (!this._scripts.contains(script)) {
        this._scripts.add(script);
      }
    }
  }

  protected void put(UIComponent component, Parameters parameters) {
    // Null values are skipped, so an entry set earlier for the same component ID stays in place.
    if (parameters == null) return;
    this._parameters.put(component.getId(), parameters);
  }

  protected void put(UIComponent component, String url) {
    if (url == null) return;
    this._hrefs.put(component.getId(), url);
  }

  /**
   * Adds an entry for the content request.
   *
   * @param content  The component for which to process the request.
   * @param requests The requests for the component.
   */
  protected void putRequests(UIContentDefinable content, List<UIContentRequest> requests) {
    // A null list is ignored and leaves no entry, so getContentRequests then returns null for that
    // content; pass an empty list to record an entry with no requests. A second call with the same
    // ID replaces the earlier requests.
    if (requests == null) return;
    // This is a reference comparison, so only the very component passed to the constructor is
    // marked principal. Its requests go to getPrincipalRequests; all others, including blocks, go
    // to getPeripheralRequests.
    if (content == this._component) this._principal.add(content.getId());
    this._requests.put(content.getId(), requests);
  }

}
