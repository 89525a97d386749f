package com.obvavik.layout.url;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UIScope;
import com.obvavik.base.util.RuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obvavik.furi.ResolvedVariables;
import org.obvavik.furi.URIPattern;
import org.obvavik.furi.URIResolveResult;
import org.obvavik.furi.URIResolver;
import org.obvavik.furi.VariableBinder;

/**
 * Finds the component URLs.
 *
 */
public final class URLAnalyser {

  /** The logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLAnalyser.class);

  /** Reserved group name */
  public static final String NO_GROUP_NAME = "nogroup";

  // TODO simplify these

  /**
   * The path patterns when no group is specified.
   */
  private static final List<URIPattern> NO_GROUP_PATTERNS = new ArrayList<URIPattern>();

  /**
   * The path patters when a group is specified
   */
  private static final List<URIPattern> GROUP_PATTERNS;

  /**
   * Full list of patterns used
   */
  private static final List<URIPattern> BASE_PATTERNS;

  static {
    // Order matters because of FIRST_MATCH. The no-group patterns come first, so "/page/nogroup/x"
    // is not read with "nogroup" as the group name.
    NO_GROUP_PATTERNS.add(new URIPattern("/"));
    // TODO add specific pattern of possible components (?embed, ?dialog, ?socket, ?api, ?json...) ?
    NO_GROUP_PATTERNS.add(new URIPattern("/{ctype}"));
    NO_GROUP_PATTERNS.add(new URIPattern("/{ctype}/nogroup/{+pathinfo}"));

    GROUP_PATTERNS = new ArrayList<URIPattern>();
    GROUP_PATTERNS.add(new URIPattern("/{ctype}/{gname}/{+pathinfo}"));
    GROUP_PATTERNS.add(new URIPattern("/{ctype}/{gname}"));

    BASE_PATTERNS = new ArrayList<URIPattern>();
    // Not the most efficient way to create the array, but makes it more readable
    BASE_PATTERNS.addAll(NO_GROUP_PATTERNS);
    BASE_PATTERNS.addAll(GROUP_PATTERNS);
  }

  /**
   * The URL to resolve.
   */
  private final String _url;

  /**
   * Builds an URL analyser for the specified input request path.
   *
   * @param url The request path to use.
   */
  public URLAnalyser(String url) {
    this._url = url;
  }

  /**
   * Retrieves the base URL using the known patterns.
   *
   * @param db A database connection.
   *
   * @return the requested base URL.
   */
  public UIBaseURL getBase(Database db) {
    URLVariableBindings binder = URLVariableBindings.newGroupSearch(db);
    LOGGER.debug("Getting Base URL for {}", this._url);
    // Check special /embed/ URLs
    boolean embed = this._url.startsWith("/embed/");
    String url = this._url;
    if (embed) {
      if (url.startsWith("/embed/fullpage/")) {
        LOGGER.warn("Using {} use {} instead", url, url.replace("/embed/fullpage/", "/embed/page/"));
      }
      url = url.substring("/embed".length());
    }

    // look for pattern
    URIResolver resolver = new URIResolver(url);
    // The first pattern in BASE_PATTERNS that matches is used; later patterns are not tried.
    URIPattern pattern = resolver.find(BASE_PATTERNS, URIResolver.MatchRule.FIRST_MATCH);
    // Start matching
    URIResolveResult result = null;
    Group group = null;

    // found pattern? then resolve
    if (pattern != null) {
      result = resolver.resolve(pattern, binder);
      group = (Group)result.get("gname");
    } else {
      group = null;
    }

    // unresolved or optional group didn't resolve
    if (result == null || result.getStatus().equals(URIResolveResult.Status.UNRESOLVED) ||
        (!NO_GROUP_PATTERNS.contains(pattern) && group == null)) {
      pattern = new URIPattern("/{ctype}/{+pathinfo}");
      result = resolver.resolve(pattern, binder);
    }

    // The error status reflects only the final resolution, including the fallback.
    boolean error = !result.getStatus().equals(URIResolveResult.Status.RESOLVED);

    String type = (String) result.get("ctype");
    String path = null;

    // now figure out pathinfo to remain for matching component
    if (type != null) {

      // With group "acme": "/page/acme/docs" gives "/docs", "/page/acme" gives "/home",
      // "/page/nogroup/x" gives "/x", and "/page/x" gives "/x".
      if (group != null && url.startsWith('/'+type+'/'+group.getName()+'/')) {
        path = url.substring(('/'+type+'/'+group.getName()).length());
      } else if (group != null && url.equals('/'+type+'/'+group.getName())) {
        path = "/home";
      } else if (url.startsWith('/'+type+'/'+NO_GROUP_NAME+'/')) {
        path = url.substring(('/'+type+'/'+NO_GROUP_NAME).length());
      } else {
        path = url.substring(('/'+type).length());
      }
    }

    // type can be missing or unknown
    if (type == null) {
      // A URL with no component type is treated as a page.
      type = "page";
    }

    // path can be missing (home)
    if (path == null || path.length() == 0) {
      // An empty remainder, as with "/page", maps to the "/home" component.
      path = "/home";
    }

    UIBaseURL base = new UIBaseURL(type, group, path);
    base.setResolverResult(result);
    base.setErrorStatus(error);
    base.setEmbed(embed);
    return base;
  }

  /**
   * Retrieves the component URL using the specified mapping information
   * and base URL extracted from the current URL.
   *
   * @param base    The base URL
   * @param mapping Pattern lookup information.
   *
   * @return the requested component URL.
   */
  public UIComponentURL find(UIBaseURL base, URLPatternLookup mapping) {
    LOGGER.debug("Finding Component URL for {}", this._url);
    // Go through each pattern
    UIComponentURL url = new UIComponentURL(base);
    UIComponentType type = base.getComponentType();
    UIScope scope = base.getScope();
    List<URIPattern> patterns = mapping.getPatterns(type, scope);
    LOGGER.debug("Using {} URL patterns", patterns.size());
    String path = base.getComponentPath();
    URIResolver resolver = new URIResolver(path);
    URIPattern p = resolver.find(patterns, URIResolver.MatchRule.FIRST_MATCH);
    LOGGER.debug("Matches URL pattern {}", p);
    String id = mapping.getComponentId(p, scope, type);
    // Did we find a match?
    if (p == null || id == null || base.hasError()) {
      url.setErrorStatus(true);
    } else {
      // We have a match we can set this and the component id
      url.setMatching(p);
      url.setComponentId(id);
      // import results where we have some information
      URLParameters result = importResult(base.getResolverResult());
      // TODO this assumes that the component type is page!
      if (result.get("ctype") == null) {
        // When the resolved values have no "ctype", the base composite type is used instead.
        result.put("ctype", base.getCompositeType());
      }
      // Make sure we have the pattern we used for further analysis on matching component:
      result.put("url.pattern", p);
      url.setResolverResult(result);
    }
    return url;
  }

  /**
   * Analyses the specified URL and returns the results obtained.
   *
   * @param url    The URL to analyse.
   * @param binder The bindings to use for this analysis.
   */
  public void analyse(UIComponentURL url, VariableBinder binder) {
    // Now we can do our thing
    String path = url.getComponentPath();
    URIResolver resolver = new URIResolver(path);
    URIResolveResult result = resolver.resolve(url.getMatching(), binder);

    if (LOGGER.isDebugEnabled()) {
      showAnalysisResults(result);
    }

    url.setResolverResult(result);

    // Did the resolution fail?
    if (result.getStatus() != URIResolveResult.Status.RESOLVED) {
      url.setErrorStatus(true);
    }
  }

  /**
   * Returns a new <code>URLAnalyser</code> for the specified servlet request.
   *
   * @param req The servlet request.
   *
   * @return a new <code>URLAnalyser</code>.
   */
  public static URLAnalyser newInstance(HttpServletRequest req) {
    // A null request is rejected here, before toPath would dereference it.
    if (req == null) throw new NullPointerException("The servlet request cannot be null.");
    return new URLAnalyser(toPath(req));
  }

  // Utility methods
  // ----------------------------------------------------------------------------------------

  /**
   * Extracts the path info from the specified request.
   *
   * @param req The servlet request.
   *
   * @return the path info in the specified request.
   */
  public static String toPath(HttpServletRequest req) {
   // Extract path info
    String path = "";
    // With context path "/ps" and request URI "/ps/page/x", this gives "/page/x". A request URI
    // shorter than the context path gives "".
    int i = req.getContextPath().length();
    if (i <= req.getRequestURI().length()) {
      path = req.getRequestURI().substring(i);
    }
    // remove JSESSIONID is present in path
    path = RuleUtils.removeJsessionid(path);
    return path;
  }

  /**
   * Import a resolved results into a <code>ResolvedVariables</code> instance.
   *
   * @param resolved The result
   *
   * @return a non <code>null</code> instance.
   */
  private static URLParameters importResult(ResolvedVariables resolved) {
    URLParameters result = new URLParameters();
    if (resolved != null) {
      for (String pname : resolved.names()) {
        Object o = resolved.get(pname);
        // Null values are skipped because put calls toString on every value.
        if (o != null) {
          result.put(pname, o);
        }
      }
      return result;
    } else {
      return result;
    }
  }

  private void showAnalysisResults(ResolvedVariables result) {
    // results may be empty if there is an error
    if (result != null) {
      Collection<String> names = result.names();
      // Prints "empty" when there are no variables. Otherwise it prints a blank, and each variable
      // follows on its own line.
      LOGGER.debug("URL Analysis results: {}", names.isEmpty()? "empty" : "");
      for (String name : result.names()) {
        Object var = result.get(name);
        LOGGER.debug(" #{}={}", name, var);
      }
    } else {
      LOGGER.debug("URL Analysis results: no results!");
    }
  }

  /**
   * Holds the results of the analysis.
   */
  private static final class URLParameters implements ResolvedVariables {

    private final Map<String, Object> _params = new HashMap<String, Object>();

    public URLParameters() {
    }

    @Override
    public Object get(String name) {
      return this._params.get(name);
    }

    @Override
    public Set<String> names() {
      return this._params.keySet();
    }

    public void put(String name, Object value) {
      // Every value is stored as its string form, so a resolved Group is kept as a string, not as
      // a Group object.
      this._params.put(name, value.toString());
    }
  }

}
