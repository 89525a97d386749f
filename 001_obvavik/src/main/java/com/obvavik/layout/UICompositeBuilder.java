package com.obvavik.layout;

import com.obvavik.base.util.Cookies;
import com.obvavik.layout.content.UIContentRequest;
import com.obvavik.layout.content.UIContentRequestImpl;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UIDialog;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIPage;
import com.obvavik.layout.core.UIParameter;
import com.obvavik.layout.core.UIScope;
import com.obvavik.layout.env.UIEnvironment;
import com.obvavik.layout.url.UIComponentURL;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.furi.Parameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation for composites.
 */
public final class UICompositeBuilder {

  /**
   * Logger for logging :-)
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UICompositeBuilder.class);

  /**
   * An empty list of content requests.
   */
  private static final List<UIContentRequest> NO_CONTENT = Collections.emptyList();

  /**
   * The current HTTP servlet request.
   */
  private final HttpServletRequest _req;

  /**
   * The current HTTP servlet response.
   */
  private final HttpServletResponse _res;

  /**
   * The current component URL.
   */
  private UIComponentURL _url;

  /**
   * The initial scope for client-side resources
   */
  private UIScope _scope;

  /**
   * The layout to use for the composite.
   */
  private UILayout _layout;

  /**
   * The model manager.
   */
  private UIModelManager _manager;

  /**
   * The initial environment.
   */
  private UIEnvironment _env;

  /**
   * Build a new composite builder.
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @throws NullPointerException if any of the arguments is <code>null</code>.
   */
  public UICompositeBuilder(HttpServletRequest req, HttpServletResponse res) throws NullPointerException {
    // Both are required up front because every content request is created with them.
    if (req == null) throw new NullPointerException("The builder requires a HTTP request");
    if (res == null) throw new NullPointerException("The builder requires a HTTP response");
    this._req = req;
    this._res = res;
  }

  /**
   * @return <code>true</code> if the state of the builder is ready to build a composite,
   *         <code>false</code> otherwise.
   */
  public boolean isReady() {
    // All five of environment, layout, manager, scope and URL must be set. discard clears them, so
    // the setters must be called again before the next build.
    return this._env != null && this._layout != null &&
           this._manager != null && this._scope != null && this._url != null;
  }

  /**
   * Checks the state of the builder is ready to build a composite, and throws an exception if not.
   *
   * @throws IllegalStateException If the builder is not ready to build a composite.
   */
  private void checkReady() throws IllegalStateException {
    // Checked in this order, so the message names only the first missing attribute.
    if (this._env == null) throw new IllegalStateException("The builder is not ready - no environment");
    if (this._layout == null) throw new IllegalStateException("The builder is not ready - no layout");
    if (this._manager == null) throw new IllegalStateException("The builder is not ready - no manager");
    if (this._scope == null) throw new IllegalStateException("The builder is not ready - no scope");
    if (this._url == null) throw new IllegalStateException("The builder is not ready - no URL");
  }

  /**
   * Builds a new composite for the component.
   *
   * Uses the environment and state of the builder and builds the composite accordingly.
   *
   * @param component The component for which to resolve the composite.
   * @return The corresponding composite or <code>null</code> if the type of content is unknown.
   * @throws IllegalStateException if the builder is not ready.
   */
  public UIComposite build(UIComponent component) throws IllegalStateException  {
    // Page is tested first, then block, then dialog. Any other component type yields null rather
    // than an exception.
    if (component instanceof UIPage) return build((UIPage)component);
    if (component instanceof UIBlock) return build((UIBlock)component);
    if (component instanceof UIDialog) return build((UIDialog)component);
    return null;
  }

  /**
   * Remove all the attributes of the builder including the environment.
   */
  public void discard() {
    this._layout = null;
    this._manager = null;
    this._env = null;
    this._scope = null;
    this._url = null;
  }

  /**
   * Sets the scope for the current composite
   *
   * @param scope the current scope.
   */
  public void setScope(UIScope scope) {
    this._scope = scope;
  }

  /**
   * Sets the URL for the current composite
   *
   * @param url The current URL.
   */
  public void setURL(UIComponentURL url) {
    this._url = url;
  }

  /**
   * Sets the layout for the current composite
   *
   * @param layout The current layout.
   */
  public void setLayout(UILayout layout) {
    this._layout = layout;
  }

  /**
   * Sets the manager for the current composite
   *
   * @param manager The current manager.
   */
  public void setManager(UIModelManager manager) {
    this._manager = manager;
  }

  /**
   * Sets the environment for the current composite
   *
   * @param env The current environment.
   */
  public void setEnvironment(UIEnvironment env) {
    this._env = env;
  }

  /**
   * Create a new composite for the page with the specified environment.
   *
   * Unless the composite is a full page, all the blocks contained in the page are added to the composite
   * and the content requests of the open blocks are built.
   *
   * @param page The page to manage the content for.
   * @return a new composite for the page.
   */
  public UIComposite build(UIPage page) {
    LOGGER.debug("Building composite Page:{}", page.getId());
    checkReady();
    // Create the composite object with the main page
    UIComposite composite = new UIComposite(page);
    // buildCommon sets the type from the URL, so it must run before isFullPage is checked below.
    // Otherwise the type is null and the page is treated as not full page, gaining navigation and
    // blocks.
    buildCommon(composite);
    Parameters p = this._env.toParameters();
    composite.put(page, p);
    // Process all content requests for the page
    composite.setTitle(page.toTitle(this._env));
    // The composite has a document only when the environment carries a URI variable.
    composite.setDocument(this._env.getURIVariable() != null);
    composite.putRequests(page, toContentRequest(page, this._env));
    // Navigation and blocks are not added to a full page
    if (!composite.isFullPage()) {
      // Resolve the navigation for the page
      UINavigation<?> navigation = this._manager.navigation(this._scope, this._env, page.getId());
      composite.setNavigation(navigation);
      // Add all the blocks to the composite
      List<String> blockIds = this._manager.blockRefs(page);
      List<UIBlock> blocks = this._manager.getBlocks(blockIds, this._scope);
      for (UIBlock block : blocks) {
        // Check if block is collapsed
        boolean open = isBlockOpen(this._req, block.getId());
        LOGGER.debug("Building Block:{} for composite {}", block.getId(), open ? "[OPEN]" : "[CLOSE]");
        // For each block collect the parameters and the href
        List<UIParameter> unresolved = this._manager.getParameters(page, block.getId());
        // Each block gets its own environment, derived from the page environment plus the block's
        // parameters as declared on the page. Its parameters, URL and content requests all use
        // this block environment rather than the page one.
        UIEnvironment benv = this._env.create(unresolved);
        String url = this._manager.getURL(block, benv);
        composite.put(block, benv.toParameters());
        composite.put(block, url);
        composite.addScripts(this._manager.scripts(block));
        // Only open blocks get content requests
        composite.putRequests(block, open? toContentRequest(block, benv) : NO_CONTENT);
        composite.addBlock(block);
      }
    }
    return composite;
  }

  /**
   * Create a new composite for the specified block with the specified environment.
   *
   * @param block The block to manage the content for.
   * @return a new composite for the block.
   */
  public UIComposite build(UIBlock block) {
    LOGGER.debug("Building composite Block:{}", block.getId());
    checkReady();
    UIComposite composite = new UIComposite(block);
    buildCommon(composite);
    Parameters p = this._env.toParameters();
    // A null URL is ignored by the composite, leaving no href entry for the block.
    String url = this._manager.getURL(block, this._env);
    composite.put(block, p);
    composite.put(block, url);
    composite.setTitle(block.type().toString());
    // Process the content requests
    composite.putRequests(block, toContentRequest(block, this._env));
    return composite;
  }

  /**
   * Create a new composite for the specified dialog with the specified environment.
   * @param dialog The dialog to manage the content for.
   * @return a new composite for the dialog.
   */
  public UIComposite build(UIDialog dialog) {
    LOGGER.debug("Building dialog:{}", dialog.getId());
    checkReady();
    UIComposite composite = new UIComposite(dialog);
    buildCommon(composite);
    Parameters p = this._env.toParameters();
    String url = this._manager.getURL(dialog, this._env);
    composite.put(dialog, p);
    composite.put(dialog, url);
    composite.setTitle(dialog.type().toString());
    // Process the content requests
    composite.putRequests(dialog, toContentRequest(dialog, this._env));
    return composite;
  }

  private void buildCommon(UIComposite composite) {
    // Set the layout, embed flag and type from the URL
    LOGGER.debug("Composite layout={} type={} embed={}", this._layout, this._url.getCompositeType(), this._url.isEmbed());
    composite.setLayout(this._layout);
    composite.setEmbed(this._url.isEmbed());
    composite.setType(this._url.getCompositeType());
    // Add the scripts of the main component
    composite.addScripts(this._manager.scripts(composite.getComponent()));
  }

  /**
   * @param req The current request.
   * @param id  The id of the block
   * @return <code>true</code> if the block with this id is open.
   */
  public static boolean isBlockOpen(HttpServletRequest req, String id) {
    // The "actions" block is always open, whatever the cookie says.
    if ("actions".equals(id)) return true;
    try {
      // The cookie holds a URL-encoded, comma-separated list of open block IDs, e.g. "a%2Cb"
      // decodes to "a,b" and opens blocks a and b. Matching is exact and case-sensitive.
      String[] ids = URLDecoder.decode(Cookies.getCookieValue(req, "ps.blocks", ""), "utf-8").split(",");
      for (String name : ids) {
        if (name.equals(id)) return true;
      }
      return false;
    } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * @param component The component to build the content requests for.
   * @param env       The environment to use.
   * @return the content requests for each content definition of the component.
   */
  private List<UIContentRequest> toContentRequest(UIComponent component, UIEnvironment env) {
    List<UIContentDefinition> defs = this._manager.definitions(component);
    // Returns an empty list rather than null, so putRequests still records an entry for the
    // component.
    if (defs.isEmpty()) {
      LOGGER.debug("No content requests to build for {}:{}", component.type(), component.getId());
      return Collections.emptyList();
    }
    LOGGER.debug("Building {} content request(s) for {}: {}", defs.size(), component.type(), component.getId());
    List<UIContentRequest> reqs = new ArrayList<>();
    // One request per definition, in the order the manager returns them.
    for (UIContentDefinition def : defs) {
      reqs.add(UIContentRequestImpl.newRequest(component, def, this._req, this._res, env));
    }
    return reqs;
  }

}
