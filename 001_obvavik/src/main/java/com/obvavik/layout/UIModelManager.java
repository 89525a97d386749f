package com.obvavik.layout;

import com.obvavik.common.net.URLCoder;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIBlockSet;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UIConfigParser;
import com.obvavik.layout.core.UIContentDefinable;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UIContentSecurityPolicy;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILink;
import com.obvavik.layout.core.UIMenu;
import com.obvavik.layout.core.UIModel;
import com.obvavik.layout.core.UIPage;
import com.obvavik.layout.core.UIParameter;
import com.obvavik.layout.core.UIScope;
import com.obvavik.layout.core.UIVariable;
import com.obvavik.layout.env.UIEnvironment;
import com.obvavik.layout.url.URLManager;
import com.obvavik.layout.url.URLPatternLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.furi.Parameters;
import org.obvavik.furi.URIParameters;
import org.obvavik.furi.URIPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager for {@link UIModel} based on the resources found in a specific layout.
 *
 * <p>This class is also responsible for handling URIs.
 */
public final class UIModelManager {

  /**
   * Name of the environment variable using to store the group name in the current context.
   */
  private static final String GROUP_NAME_ENV = "group.name";

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIModelManager.class);

  /**
   * The layout this model is for.
   */
  private final UILayout _layout;

  /**
   * The model itself.
   */
  private final UIModel _model;

  /**
   * Inherited and overriding components
   */
  private final List<UIModelManager> chain = new ArrayList<>();

  /**
   * URL manager for this layout and its chain.
   */
  private final URLManager _urls;

  /**
   * Configuration directory
   */
  private final File configDirectory;

  /**
   * If the configuration has been loaded.
   */
  private transient boolean loaded = false;

  /**
   * Create a new model for the given layout.
   *
   * @param layout The layout to build the model for.
   * @param dir    The layout directory.
   * @param urls   The URL manager associated to this model.
   */
  protected UIModelManager(UILayout layout, File dir, URLManager urls) {
    // The manager starts unloaded: the model stays empty until load() parses config.xml, normally
    // reached through ensureLoaded().
    this._layout = layout;
    this._model = new UIModel(layout);
    this._urls = urls;
    this.configDirectory = dir;
  }

  @Override
  public String toString() {
    return this._layout.getKey();
  }

  public UIModel getModel() {
    return this._model;
  }

  /**
   * Retrieves all the component IDs from the layout and any parent layout.
   *
   * @return The IDs of components defined in this layout and its parents
   */
  public Set<String> getComponentIDs() {
    Set<String> ids = new HashSet<>();
    // Walks the whole chain, including this manager, and merges the IDs, so an ID defined in
    // several layouts appears once.
    for (UIModelManager m : chain) {
      ids.addAll(m.getModel().getComponentIDs());
    }
    return ids;
  }

  /**
   * Retrieves all the IDs of block sets from the layout and any parent layout.
   *
   * @return The IDs of block sets defined in this layout and its parents
   */
  public Set<String> getBlockSetIDs() {
    Set<String> ids = new HashSet<>();
    for (UIModelManager m : chain) {
      ids.addAll(m.getModel().getBlockSetIDs());
    }
    return ids;
  }

  /**
   * @return the pattern lookup for this model manager
   */
  public URLPatternLookup getPatternLookup() {
    return this._urls;
  }

  /**
   * Returns the login page for the specified component.
   *
   * <p>The login page is a special server-side page to allow the user to log in to the webapp.
   *
   * @param component the component for which the login component should be retrieved.
   *
   * @return The corresponding login page for the specified component.
   */
  public UIComponent getLogin(UIComponent component) {
    // The URL manager may return null when no server-scope "/login" pattern matches the type;
    // getComponent then returns null too.
    String id = this._urls.getComponentId(new URIPattern("/login"), UIScope.SERVER, component.type());
    return getComponent(id);
  }

  /**
   * Returns the forbidden page for the specified component.
   *
   * <p>The forbidden is a special page displayed to the user when the user does not have access to
   * a page.
   *
   * @param component the component for which the forbidden page should be retrieved.
   *
   * @return The corresponding forbidden page for the specified component.
   */
  public UIComponent getForbidden(UIComponent component) {
    String id = this._urls.getComponentId(new URIPattern("/403"), UIScope.SERVER, component.type());
    return getComponent(id);
  }

  /**
   * Returns the error page for the specified component.
   *
   * <p>The error page is a special page displayed to the user when a server or client error occur.
   *
   * @param component the component for which the error page should be retrieved.
   * @param status    the HTTP status to lookup
   *
   * @return The corresponding error page, or the component itself if none is found.
   */
  public UIComponent getError(UIComponent component, int status) {
    // The status becomes a pattern path, e.g. 404 gives "/404"; with no matching page the caller
    // still gets a non-null component.
    String id = this._urls.getComponentId(new URIPattern("/" + status), UIScope.SERVER, component.type());
    UIComponent error = getComponent(id);
    return error != null ? error : component;
  }

  /**
   * Returns the component defined by the specified ID.
   *
   * @param id The component ID.
   *
   * @return the corresponding component or <code>null</code>.
   */
  public UIComponent getComponent(String id) {
    // Lets the special-page lookups above pass an unresolved ID straight through.
    if (id == null) return null;
    UIComponent component = this._model.getComponent(id);
    if (component != null) return component;
    // Chain order decides precedence: the first layout that defines the ID wins, so a child layout
    // overrides its parents.
    for (UIModelManager m : this.chain) {
      component = m.getModel().getComponent(id);
      if (component != null) return component;
    }
    return null;
  }

  /**
   * Returns the contents definition for the specified component.
   *
   * <p>This method will look in the parent layout if necessary.
   *
   * @param component The component for which contents should be retrieved.
   *
   * @return the corresponding contents definition for the component
   */
  public List<UIContentDefinition> definitions(UIComponent component) {
    if (component == null) return Collections.emptyList();
    // A component that defines its own content hides all inherited definitions; otherwise the
    // first defined component with the same ID up the chain is used.
    if (component.isDefined()) return component.definitions();
    for (UIModelManager m : this.chain) {
      UIComponent c = m._model.getComponent(component.getId());
      if (c != null && c.isDefined()) return c.definitions();
    }
    return Collections.emptyList();
  }

  /**
   * Returns the contents for the specified component.
   *
   * <p>This method will look in the parent layout if necessary.
   *
   * @param component The component for which contents should be retrieved.
   *
   * @return the corresponding contents definition for the component
   */
  public List<? extends UIContentDefinable> contents(UIComponent component) {
    if (component == null) return Collections.emptyList();
    if (component.isDefined()) return component.contents();
    for (UIModelManager m : this.chain) {
      UIComponent c = m._model.getComponent(component.getId());
      if (c != null && c.isDefined()) return c.contents();
    }
    return Collections.emptyList();
  }

  /**
   * Returns the IDs of the static resources for the specified component.
   *
   * <p>This method will look in the parent layout if necessary.
   *
   * @param component The component for which scripts should be retrieved.
   *
   * @return the list of IDs.
   */
  public List<String> scripts(UIComponent component) {
    if (component == null) return Collections.emptyList();
    List<String> scripts = component.scripts();
    // Inheritance only applies when the component has no scripts of its own and allows chaining;
    // the first non-empty list found up the chain is returned, otherwise an empty one.
    if (scripts.isEmpty() && component.chainScripts()) {
      for (UIModelManager m : this.chain) {
        UIComponent c = m.getComponent(component.getId());
        if (c != null) {
          scripts = c.scripts();
          if (!c.chainScripts() || !scripts.isEmpty()) return scripts;
        }
      }
    }
    return scripts;
  }

  /**
   * Returns the model content security policy.
   *
   * <p>This method will look in the parent layout if necessary.
   *
   * @return a content security policy or <code>null</code>.
   */
  public UIContentSecurityPolicy getContentSecurityPolicy() {
    UIContentSecurityPolicy policy = null;
    // The first layout in the chain that declares a policy wins; policies are not merged.
    for (UIModelManager m : this.chain) {
      UIContentSecurityPolicy p = m.getModel().getContentSecurityPolicy();
      if (p != null) {
        policy = p;
        break;
      }
    }
    return policy;
  }

  /**
   * Returns the variables for the specified component.
   *
   * <p>This method will look in the parent layout if necessary.
   *
   * @param component The component for which variables should be retrieved.
   *
   * @return an list of corresponding variables.
   */
  public Collection<UIVariable> variables(UIComponent component) {
    if (component == null) return Collections.emptyList();
    if (component.hasVariable()) return component.variables();
    for (UIModelManager m : this.chain) {
      UIComponent c = m._model.getComponent(component.getId());
      if (c != null && c.hasVariable()) return c.variables();
    }
    return Collections.emptyList();
  }

  /**
   * Returns the parameters for the specified component.
   *
   * <p>This method will look in the parent layout if necessary.
   *
   * @param component The component for which parameters should be retrieved.
   * @param id        The ID the parameters are for.
   *
   * @return a list of corresponding parameters.
   */
  public List<UIParameter> getParameters(UIComponent component, String id) {
    // The component must not be null. A null result means "not defined here", while an empty list
    // stops the search and is returned as is.
    List<UIParameter> params = component.getParameters(id);
    if (params != null) return params;
    for (UIModelManager m : this.chain) {
      UIComponent c = m._model.getComponent(component.getId());
      if (c != null) {
        params = c.getParameters(id);
        if (params != null) return params;
      }
    }
    return Collections.emptyList();
  }

  /**
   * Returns the list of page content references for the specified page.
   *
   * <p>If a block set is associated to this page, the blocks of the block set are inserted first,
   * then the blocks of the page.
   *
   * @param page The page for which blocks should be retrieved.
   *
   * @return a list of block IDs for the specified page.
   */
  public List<String> blockRefs(UIPage page) {
    List<String> refs = new ArrayList<>();
    String id = page.getBlockSet();
    if (id != null) {
      // Only the first layout defining the block set is used; an unknown block set ID adds nothing
      // and is not reported.
      for (UIModelManager m : this.chain) {
        UIBlockSet set = m._model.getBlockSet(id);
        if (set != null) {
          refs.addAll(set.blocks());
          break;
        }
      }
    }
    // Add page blocks if any
    if (!page.blocks().isEmpty()) {
      // Page blocks come after the block set's blocks and duplicates are kept, e.g. set [a, b] and
      // page [b, c] give [a, b, b, c].
      refs.addAll(page.blocks());
    }
    return refs;
  }

  /**
   * Returns a list of block components using the specified IDs.
   *
   * @param ids   The list of IDs.
   * @param scope The scope to validate the blocks.
   *
   * @return a list of block components corresponding to the specified IDs and scope.
   */
  public List<UIBlock> getBlocks(List<String> ids, UIScope scope) {
    List<UIBlock> blocks = new ArrayList<>();
    // Keeps the order of the IDs and silently drops unknown IDs, components that are not blocks,
    // and blocks not usable in the scope.
    for (String id : ids) {
      UIComponent block = getComponent(id);
      if (block != null && block instanceof UIBlock && block.useIn(scope)) {
        blocks.add((UIBlock)block);
      }
    }
    return blocks;
  }

  /**
   * Returns the relative path to the specified component.
   *
   * @param component the component to get the URL of.
   *
   * @return the path to this component or <code>null</code>.
   */
  public String getURL(UIComponent component) {
    return getURL(component, new URIParameters());
  }

  private String getURL(UIComponent component, Parameters parameters) {
    URIPattern pattern = this._urls.getCanonical(component);
    // Components with no canonical pattern have no URL.
    if (pattern == null) return null;
    return pattern.expand(parameters);
  }

  /**
   * Returns the path to a component using a server environment.
   *
   * <p>For group and document scopes, the URI will be prefixed with the {@code group} name.
   * This name needs to be specified as {@code group.name} in the environment.
   *
   * @param component The component for which to return the path
   * @param env       The server environment.
   *
   * @return the corresponding path with a leading "/".
   */
  public String getURL(UIComponent component, UIEnvironment env) {
    String href;

    // Handle document URLs
    if (env.getProperty("uri.id") != null &&
        component.useIn(UIScope.DOCUMENT) &&
        component.type() == UIComponentType.BLOCK) {
      // For document blocks only the "uri" parameter feeds the pattern; the other environment
      // parameters are ignored.
      Map<String, String[]> uri = Collections.singletonMap("uri", new String[]{env.getProperty("uri.id")});
      href = getURL(component, new URIParameters(uri));
    } else {
      href = getURL(component, env.toParameters());
    }

    // Prefix with group
    boolean useInGroup = component.useIn(UIScope.GROUP) || component.useIn(UIScope.DOCUMENT);
    // Group-scoped paths start with the group name, others with "/~": with group "dev" and path
    // "/home" this gives "/dev/home", without it "/~/home".
    if (useInGroup && env.getProperty(GROUP_NAME_ENV) != null) {
      href = '/' + env.getProperty(GROUP_NAME_ENV) + href;
    } else {
      href = "/~" + href;
    }

    // Handle dynamic content
    List<String> names = new ArrayList<>();
    for (UIContentDefinition def : definitions(component)) {
      for (UIParameter parameter : def.parameters()) {
        for (String p : parameter.getDynamicParameters()) {
          names.add(p);
        }
      }
    }
    if (names.isEmpty()) return href;

    StringBuilder x = new StringBuilder(href).append('?');
    for (String name : names) {
      // A request parameter takes precedence over an environment property of the same name; names
      // without a value are skipped.
      String value = env.getParameter(name) == null ? env.getProperty(name) : env.getParameter(name);
      if (value != null) {
        x.append(name).append('=').append(URLCoder.encode(value)).append('&');
      }
    }
    // Drops the last character, either the trailing '&' or the lone '?'. With names [a, b], a=1
    // and b unset, "/~/x" becomes "/~/x?a=1"; with neither set it stays "/~/x".
    return x.substring(0, x.length() - 1);
  }

  /**
   * Add the specific manager to this layout's chain.
   *
   * @param manager This layout's chain
   */
  protected void addToChain(UIModelManager manager) {
    // Chain order is lookup order, so the factory adds the manager itself first and its parent
    // layouts after.
    this.chain.add(manager);
  }

  /**
   * Returns the model navigation.
   *
   * @param env The server environment.
   *
   * @return the corresponding navigation.
   */
  public UINavigation<?> navigation(UIScope scope, UIEnvironment env, String pageId) {
    return navigationMenus(scope, env, pageId);
  }

  /**
   * Returns the model navigation.
   *
   * @param env The server environment.
   *
   * @return the corresponding navigation.
   */
  public UINavigation<UINavigation.Menu> navigationMenus(UIScope scope, UIEnvironment env, String pageId) {
    // The top menus come from the first layout in the chain that declares any menus.
    List<String> names = getTopMenus();
    List<UIMenu> menus = toMenus(names);

    UINavigation<UINavigation.Menu> navigation = new UINavigation<>();
    for (UIMenu menu : menus) {
      if (menu.useIn(scope) && menu.hasPermission(env)) {
        UINavigation.Menu m = new UINavigation.Menu(menu, menu.title(env));
        List<UILink> links = links(menu);
        for (UILink link : links) {
          boolean hasPermission = link.hasPermission(env);
          // A link with no permission of its own takes the permission of the page it points to,
          // when that page exists.
          if (link.permission() == null && link.getPageIdRef() != null) {
            UIComponent c = getComponent(link.getPageIdRef());
            if (c != null) {
              hasPermission = c.hasPermission(env);
            }
          }
          if (link.useIn(scope) && hasPermission) {
            m.add(new UINavigation.Link(link, link.title(env), getURL(link, env), link.matches(pageId)));
          }
        }
        // Empty menus are left out, which also keeps Menu.defaultLink from failing on an empty
        // list.
        if (!m.isEmpty()) {
          navigation.add(m);
        }
      }
    }
    return navigation;
  }

  /**
   * @param menu the menu to process
   *
   * @return The links defined in this menu respecting the menu behaviour, if INHERIT specified, the full chain is built up
   */
  private List<UILink> links(UIMenu menu) {
    if (menu.behaviour() == UIMenu.Behaviour.INHERIT) {
      List<UILink> links = new ArrayList<>();
      // Starts at 1 because entry 0 is this manager. Each ancestor's links are inserted at the
      // front, so more distant layouts come first; an OVERRIDE menu ends the walk after its own
      // links are added.
      for (int i = 1; i < this.chain.size(); i++) {
        UIModelManager manager = this.chain.get(i);
        UIMenu prev = manager._model.menu(menu.name());
        if (prev != null) {
          links.addAll(0, prev.links());
          if (prev.behaviour() == UIMenu.Behaviour.OVERRIDE) {
            break;
          }
        }
      }
      links.addAll(menu.links());
      return links;
    } else {
      return menu.links();
    }
  }

  /**
   * Retrieves the names of the top menus in use.
   *
   * @return The names of the menus to use for the navigation.
   */
  private List<String> getTopMenus() {
    for (UIModelManager m : this.chain) {
      if (m._model.hasMenus()) {
        // Only one layout supplies the top menu names; they are not merged across the chain.
        return m._model.getTopMenus();
      }
    }
    return Collections.emptyList();
  }

  /**
   * @param names The name of the menus to lookup.
   *
   * @return The list of menus in order.
   */
  private List<UIMenu> toMenus(List<String> names) {
    List<UIMenu> menus = new ArrayList<>(names.size());
    for (String name : names) {
      UIMenu menu = menu(name);
      if (menu != null) {
        menus.add(menu);
      } else {
        LOGGER.warn("Menu name '{}' referenced in {} but menu not found.", name, this._layout);
      }
    }
    return menus;
  }

  /**
   * @param name The name of the menu.
   *
   * @return the menu with the specified name.
   */
  public UIMenu menu(String name) {
    for (UIModelManager m : this.chain) {
      UIMenu menu = m._model.menu(name);
      if (menu != null) {
        return menu;
      }
    }
    return null;
  }

  /**
   * Returns the path to a link using a server environment.
   *
   * <p>For group and project scopes, the URI will be prefixed with the {@code group} name.
   * This name needs to be specified as {@code group.name} in the environment.
   *
   * @param link The link for which to return the path
   * @param env  The server environment.
   *
   * @return the corresponding path with a leading "/", or "#" if the page is not found.
   */
  public String getURL(UILink link, UIEnvironment env) {
    // Unlike the component variant, no query string is added; a link to an unknown page gives "#".
    UIComponent component = getComponent(link.getPageIdRef());
    if (component != null) {
      String href = null;

      // Handle document URLs
      if (env.getProperty("uri.id") != null &&
          component.useIn(UIScope.DOCUMENT)) {
        Map<String, String[]> uri = Collections.singletonMap("uri", new String[]{env.getProperty("uri.id")});
        href = getURL(component, new URIParameters(uri));
      } else {
        href = getURL(component);
      }

      // Prefix with group
      if (env.getProperty(GROUP_NAME_ENV) != null &&
          (component.useIn(UIScope.GROUP) || component.useIn(UIScope.PROJECT))) {
        href = '/' + env.getProperty(GROUP_NAME_ENV) + href;
      } else {
        href = "/~" + href;
      }

      return href;
    }
    return "#";
  }

  /**
   * If not already loaded, load this UIModel and its chain of layouts.
   */
  public void ensureLoaded() throws LayoutException {
    // Bottom-Up
    for (int i = this.chain.size() - 1; i >= 0; i--) {
      // Walks from the end of the chain so parent layouts are loaded before the layouts that
      // inherit from them.
      UIModelManager m = this.chain.get(i);
      // Locks the same monitor as load() and clear(), so the check and the load happen once even
      // when several threads call this.
      synchronized (m) {
        if (!m.loaded) {
          m._urls.compute();
          m.load();
        }
      }
    }
  }

  /**
   * Reads the <code>config.xml</code> file in the layout configuration directory.
   *
   * @throws LayoutException If the configuration could not be loaded.
   */
  public synchronized void load() throws LayoutException {
    LOGGER.debug("Loading UI content configuration directory {}", toAppPath(this.configDirectory));
    File config = new File(this.configDirectory, "config.xml");
    if (config.exists()) {
      UIConfigParser.parse(config, this._model, this._urls);
      LOGGER.debug("UI model loaded from {}", toAppPath(config));
    } else {
      LOGGER.debug("No UI components loaded from {} (no file)", toAppPath(config));
    }
    // Set even when config.xml is missing, so an absent file is not retried until clear().
    this.loaded = true;
  }

  public synchronized void clear() {
    // The chain is kept; only this layout's model and URLs are reset, and the next ensureLoaded()
    // reloads them.
    this._model.clear();
    this._urls.clear();
    this.loaded = false;
  }

  // private helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the app path given a file object.
   *
   * @param f A file object
   *
   * @return the path to this file following "WEB-INF".
   */
  private static String toAppPath(File f) {
    if (f == null) return null;
    // Used for logging only, e.g. "file:/app/WEB-INF/layouts/x/config.xml" gives
    // "/layouts/x/config.xml".
    String abs = f.toURI().toString();
    // Typically start with WEB-INF
    return abs.substring(abs.indexOf("WEB-INF") + "WEB-INF".length());
  }
}
