package com.obvavik.layout.url;

import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UIScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.ResolvedVariables;
import org.obvavik.furi.URIPattern;
import org.obvavik.furi.URIResolveResult;
import org.obvavik.furi.URIResolver;
import org.obvavik.furi.VariableBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The URL analyzer analyzes service URLs like the following:
 *
 * <ol>
 *  <li><code>/(embed/)?ctype/group/path</code></li>
 *  <li><code>/(embed/)?ctype/~/path</code></li>
 * </ol>
 *
 * <p>To decide what we are dealing with we encode a set of URL patterns in the
 * Layout Service called <i>Base patterns</i>:
 *
 * <ol>
 *  <li><code>/</code></li>
 *  <li><code>/{ctype}</code></li>
 *  <li><code>/{ctype}/~/{+pathinfo}</code></li>
 *  <li><code>/{ctype}/{gname}/{+pathinfo}</code></li>
 *  <li><code>/{ctype}/{gname}</code></li>
 * </ol>
 *
 * <p>We also define a catch all pattern <code>/{ctype}/{+pathinfo}</code> to cover
 * interpolated URIs.
 *
 * <p>The first phase of the analyzer will find the matching pattern using an URI
 * Resolver.
 *
 * <p>Once a match is found, they are split into two distinct groups:
 * <ul>
 *   <li>Base URL</li>
 *   <li>Component URL</li>
 * </ul>
 *
 * <p>The <strong>Base URL</strong> is a URL of the following form:
 * <pre>
 *   /webpage/business/podcast/silly/plugh
 *   /doc/~/silly/plugh
 *   /webpage/plugh/silly
 * </pre>
 * that is:
 * <ul>
 *   <li>a composite type (can be anything after <code>/</code>, followed by</li>
 *   <li>a group name, which can be <code>~</code> (no group) or the actual group name</li>
 * </ul>
 * <p>A URI interpolation script could be a valid "base URL" (i.e. we should not make any
 * assumptions as to the existence of the group or project).
 *
 * <p>The <strong>Component URL</strong> works on a base URL, and is meant to unwrap an
 * URI of the following form:
 * <pre>
 *   /webpage/business/podcast/silly/plugh
 *   /doc/~/silly/plugh
 *   /webpage/plugh/silly
 * </pre>
 * made of a <i>base URL</i> and a path, which corresponds to the document identifier of the
 * component.
 * <p>An interpolated URI will be seen as a pathinfo and will then be processed as a component
 * URL, where the pathinfo is used as the ID of the component (and therefore, as a URL Path).
 *
 */
public final class URLAnalyzer {

  private final static Logger LOGGER = LoggerFactory.getLogger(URLAnalyzer.class);

  // ------------------------------------------------------------------------------------------

  public final static String NO_GROUP_NAME = "~";

  private final static List<URIPattern> NO_GROUP_PATTERNS = new ArrayList<URIPattern>();
  static {
    NO_GROUP_PATTERNS.add(new URIPattern("/"));
    NO_GROUP_PATTERNS.add(new URIPattern("/{ctype}"));
    NO_GROUP_PATTERNS.add(new URIPattern("/{ctype}/" + NO_GROUP_NAME + "/{+pathinfo}"));
  }

  private final static List<URIPattern> GROUP_PATTERNS = new ArrayList<URIPattern>();
  static {
    GROUP_PATTERNS.add(new URIPattern("/{ctype}/{gname}/{+pathinfo}"));
    GROUP_PATTERNS.add(new URIPattern("/{ctype}/{gname}"));
  }

  private final static List<URIPattern> BASE_PATTERNS = new ArrayList<URIPattern>();
  static {
    // No-group patterns come first. With first-match resolution, "/doc/~/x" is then taken by the
    // "~" pattern instead of binding "~" as a group name.
    BASE_PATTERNS.addAll(NO_GROUP_PATTERNS);
    BASE_PATTERNS.addAll(GROUP_PATTERNS);
  }

  // ------------------------------------------------------------------------------------------

  private final String _url;

  // ------------------------------------------------------------------------------------------

  public URLAnalyzer(String url) {
    this._url = url;
  }

  // ------------------------------------------------------------------------------------------

  public UIBaseURL getBase(Database db) {
    // Create the binder
    URLVariableBindings binder = URLVariableBindings.newGroupSearch(db);
    LOGGER.debug("Getting Base URL for {}", this._url);
    // Check whether it is an embed URL and strip it
    boolean embed = this._url.startsWith("/embed/");
    String url = this._url;
    if (embed) {
      // Warn about legacy fullpage embed URLs
      if (url.startsWith("/embed/fullpage/")) {
        LOGGER.warn("Using {} use {} instead", url, url.replace("/embed/fullpage/", "/embed/page/"));
      }
      // Only "/embed" is removed, so the URL still starts with '/': "/embed/page/~/home" becomes
      // "/page/~/home".
      url = url.substring("/embed".length());
    }
    // Create a resolver
    URIResolver resolver = new URIResolver(url);
    // First phase: identify which of the patterns corresponds
    URIPattern pattern = resolver.find(BASE_PATTERNS, URIResolver.MatchRule.FIRST_MATCH);
    // Try resolving with the one we found
    URIResolveResult result = null;
    Group group = null;
    if (pattern != null) {
      result = resolver.resolve(pattern, binder);
      // The binder turns gname into a Group, hence the cast. A null group is treated below as a
      // failed match for the group patterns.
      group = (Group) result.get("gname");
    } else {
      group = null;
    }
    // Falls back to the catch-all pattern when nothing matched, resolution failed, or a group
    // pattern matched a name that gave no group. The catch-all treats everything after the type as
    // path info, which covers interpolated URIs.
    if (result == null || result.getStatus().equals(URIResolveResult.Status.UNRESOLVED) || (!NO_GROUP_PATTERNS.contains(pattern) && group == null)) {
      // Try with the generic pattern
      pattern = new URIPattern("/{ctype}/{+pathinfo}");
      result = resolver.resolve(pattern, binder);
    }
    // Status
    boolean error = !result.getStatus().equals(URIResolveResult.Status.RESOLVED);
    // Get back the composite type and pathinfo
    String type = (String) result.get("ctype");
    // The component path is what follows the type and group. With group "business",
    // "/webpage/business/docs/a" gives "/docs/a" and "/webpage/business" gives "/home".
    // "/doc/~/silly/plugh" gives "/silly/plugh". Otherwise only the type is cut, so
    // "/webpage/plugh/silly" gives "/plugh/silly".
    String path = null;
    if (type != null) {
      // Expects the URL to start with a '/'
      if (group != null && url.startsWith('/' + type + '/' + group.getName() + '/')) {
        path = url.substring(('/' + type + '/' + group.getName()).length());
      } else if (group != null && url.equals('/' + type + '/' + group.getName())) {
        path = "/home";
      } else if (url.startsWith('/' + type + '/' + NO_GROUP_NAME + '/')) {
        path = url.substring(('/' + type + '/' + NO_GROUP_NAME).length());
      } else {
        path = url.substring(('/' + type).length());
      }
    }
    // A URL with no type, such as "/", defaults to type "page" with path "/home". Any empty path
    // also becomes "/home".
    if (type == null) type = "page";
    if (path == null || path.length() == 0) {
      path = "/home";
    }
    // Okay we are good here
    UIBaseURL base = new UIBaseURL(type, group, path);
    base.setResolverResult(result);
    base.setErrorStatus(error);
    base.setEmbed(embed);
    return base;
  }

  // ------------------------------------------------------------------------------------------

  public UIComponentURL find(UIBaseURL base, URLPatternLookup mapping) {
    LOGGER.debug("Finding Component URL for {}", this._url);
    UIComponentURL url = new UIComponentURL(base);
    // Get the mapping
    UIComponentType type = base.getComponentType();
    UIScope scope = base.getScope();
    // The base's component path is matched against the patterns for its type and scope. The first
    // matching pattern wins, so the order of the lookup's list sets the priority.
    List<URIPattern> patterns = mapping.getPatterns(type, scope);
    LOGGER.debug("Using {} URL patterns", patterns.size());
    // Create the resolver
    String path = base.getComponentPath();
    URIResolver resolver = new URIResolver(path);
    // Find out pattern
    URIPattern p = resolver.find(patterns, URIResolver.MatchRule.FIRST_MATCH);
    LOGGER.debug("Matches URL pattern {}", p);
    // Get the component id.
    String id = mapping.getComponentId(p, scope, type);
    // An error in the base carries over even when a pattern and a component are found. On error,
    // the matching pattern and the component ID stay null.
    if (p == null || id == null || base.hasError()) {
      url.setErrorStatus(true);
    } else {
      url.setMatching(p);
      url.setComponentId(id);
      // Variables from the base resolution are carried over as strings. "ctype" and "url.pattern"
      // are added so later steps can read them.
      URLParameters result = importResult(base.getResolverResult());
      if (result.get("ctype") == null) {
        result.put("ctype", base.getCompositeType());
      }
      result.put("url.pattern", p);
      url.setResolverResult(result);
    }
    return url;
  }

  // ------------------------------------------------------------------------------------------

  public void analyze(UIComponentURL url, VariableBinder binder) {
    // Expects a URL that find returned without error, because it resolves against getMatching,
    // which is null otherwise. The new result replaces the one taken from the base.
    String path = url.getComponentPath();
    // Create the resolver
    URIResolver resolver = new URIResolver(path);
    // Resolve against it
    URIResolveResult result = resolver.resolve(url.getMatching(), binder);
    if (LOGGER.isDebugEnabled()) showAnalysisResults(result);
    // Set the resolver result
    url.setResolverResult(result);
    if (result.getStatus() != URIResolveResult.Status.RESOLVED) {
      url.setErrorStatus(true);
    }
  }

  // ------------------------------------------------------------------------------------------

  /**
   * Creates a new instance for the specified request.
   *
   * @param req The servlet request.
   *
   * @return The new unconfigured URL Analyzer instance.
   */
  public static URLAnalyzer newInstance(HttpServletRequest req) {
    if (req == null) throw new NullPointerException("The servlet request cannot be null.");
    return new URLAnalyzer(toPath(req));
  }

  /**
   * Removes the context path from the request URI: context "/ps" and URI "/ps/page/~/home" give
   * "/page/~/home". If the context path is longer than the URI, the path stays empty.
   */
  public static String toPath(HttpServletRequest req) {
    // Strip the path
    String path = "";
    int i = req.getContextPath().length();
    if (i <= req.getRequestURI().length()) {
      path = req.getRequestURI().substring(i);
    }
    path = RuleUtils.removeJsessionid(path);
    return path;
  }

  // ------------------------------------------------------------------------------------------

  /**
   * Imports the results.
   *
   * @param resolved The results to import.
   *
   * @return the resulting parameters.
   */
  private static URLParameters importResult(ResolvedVariables resolved) {
    URLParameters result = new URLParameters();
    // Null values are skipped because URLParameters.put calls toString on every value.
    if (resolved != null) {
      // Import the variables
      for (String pname : resolved.names()) {
        Object o = resolved.get(pname);
        if (o != null) result.put(pname, o);
      }
    }
    return result;
  }

  private void showAnalysisResults(ResolvedVariables result) {
    if (result != null) {
      Collection<String> names = result.names();
      LOGGER.debug("URL Analysis results: {}", names.isEmpty() ? "empty" : "");
      for (String name : result.names()) {
        Object var = result.get(name);
        LOGGER.debug(" #{}={}", name, var);
      }
    } else {
      LOGGER.debug("URL Analysis results: no results!");
    }
  }

  // ------------------------------------------------------------------------------------------

  private static final class URLParameters implements ResolvedVariables {

    /**
     * The list of parameters.
     */
    private final Map<String, Object> _params;

    /**
     * Creates a new empty set of parameters.
     */
    public URLParameters() {
      this._params = new HashMap<String, Object>();
    }

    @Override
    public Object get(String name) {
      return this._params.get(name);
    }

    @Override
    public Set<String> names() {
      return this._params.keySet();
    }

    /**
     * Every value is stored in its string form, so get returns a String, not the object that was
     * put.
     */
    public void put(String name, Object value) {
      this._params.put(name, value.toString());
    }

  }

}
