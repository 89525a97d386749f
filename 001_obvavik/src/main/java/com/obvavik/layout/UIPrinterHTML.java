package com.obvavik.layout;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.http.WebBundleTool;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIResources;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to print HTML required elements.
 *
 */
public final class UIPrinterHTML {

  private static final Logger LOGGER = LoggerFactory.getLogger(UIPrinterHTML.class);

  /**
   * The HTML5 doctype declaration.
   */
  public static final String DOCTYPE_HTML5 = "<!DOCTYPE html>";

  /**
   * File filter for javascript files.
   */
  private static final FileFilter JS_FILES = new FileFilter() {
    @Override
    public boolean accept(File pathname) {
      // Only regular files whose name ends in ".js" (case-sensitive) are accepted. Sub-folders are
      // not scanned.
      return pathname.isFile() && pathname.getName().endsWith(".js");
    }
  };

  /**
   * The writer where all the text is printed.
   */
  private final PrintWriter _out;

  /**
   * List of resources already referenced.
   */
  private final List<String> referenced = new ArrayList<String>();

  /**
   * Prefix for this location.
   */
  private final String prefix = TemplateConstants.get("sitePrefix");

  /**
   * The tool used to bundle the style sheets and scripts.
   */
  private final WebBundleTool _bundler;

  /**
   * Whether to minimize static resources.
   */
  private final boolean _minimize;

  /**
   * Stays null until setLayout is called. printStyles, printScripts, printBodyEnd and the resource
   * lookups all dereference it, so setLayout must come first.
   */
  private UIResources _resources = null;

  private UILayout _layout;

  /**
   * The bundle flag is fixed for the printer's lifetime. When it is false, no bundler is created
   * and every style sheet and script is linked on its own.
   */
  public UIPrinterHTML(PrintWriter out, boolean bundle, boolean minimize) {
    this._out = out;
    this._bundler = bundle? newBundler() : null;
    this._minimize = minimize;
  }

  public void flush() {
    this._out.flush();
  }

  public void setLayout(UILayout layout) {
    this._layout = layout;
    File webapp = new File(Settings.getContextPath());
    this._resources = new UIResources(layout, webapp);
  }

// HTML elements ----------------------------------------------------------------------------------

  /**
   * Prints the HTML5 doc type definition
   */
  public void printDoctype() {
    this._out.println(DOCTYPE_HTML5);
  }

  /**
   * Prints the start of the HTML5 element.
   */
  public void printHtmlStart() {
    // IE 9 reads this conditional start tag with class lt-ie10. Other browsers treat the whole
    // line as a comment.
    _out.println("<!--[if IE 9]><html class=\"lt-ie10\" lang=\"en\" > <![endif]-->");
    _out.println("<html class=\"no-js\" lang=\"en\" >");
  }

  /**
   * Prints the start of the HTML head.
   */
  public void printHeadStart() {
    _out.println("<head>");
    // The charset declaration is printed right after the head opens so it falls within the first
    // bytes the browser scans.
    _out.println("  <meta charset=\"utf-8\">");
    _out.println("  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
  }

  /**
   * Prints the HTML Title element
   *
   * @param server   The server name
   * @param group    The group name (if any)
   * @param title    The site name (if any)
   */
  public void printHeadTitle(String server, String group, String title) {
    _out.print("  <title>");
    // The group name takes precedence over the server name. When no title is given, the fixed name
    // "ObvaVik" is used.
    if (group != null) {
      _out.print(group);
    } else {
      _out.print(server);
    }
    _out.print(" - ");
    if (title != null) {
      _out.print(title);
    } else {
      _out.print("ObvaVik");
    }
    _out.println("</title>");
  }

  /**
   * Prints the anti CSRF token <code><meta name="csrf-token" /></code> tag.
   *
   * @param session The HTTP session
   */
  public void printAntiCSRFToken(HttpSession session) {
    String token = SecurityUtils.getAntiCSRFToken(session);
    // When the session has no token, no meta element is printed.
    if (token != null) {
      _out.println("  <meta name=\"csrf-token\" content=\""+token+"\">");
    }
  }

  /**
   * Prints the favicon.
   *
   * @param theme The theme name.
   */
  public void printShortcutIcon(String theme) {
    String favicon;
    // Theme names that are not matched here fall back to the default favicon, including null.
    if ("red".equals(theme)) {
      favicon = "favicon-red.ico";
    } else if ("lime".equals(theme) || "green".equals(theme) || "teal".equals(theme)) {
      favicon = "favicon-lime.ico";
    } else {
      favicon = "favicon.ico";
    }
    _out.print("  <link rel=\"shortcut icon\" href=\"");
    _out.print(prefix);
    _out.print("/weborganic/"+favicon+"\" type=\"image/ico\"");
    _out.println(" />");
  }

  /**
   * Prints the end of the HTML head.
   */
  public void printHeadEnd() {
    _out.println("</head>");
  }

  /**
   * Prints the body element starting tag with IDs and classes expected.
   *
   * @param component  The UI component being used
   * @param isFullPage Whether the full page mode is used
   * @param theme      The theme selected
   * @param aspect     The aspect selected
   */
  public void printBodyStart(UIComponent component, boolean isFullPage, String theme, String aspect) {
    // The type is lower-cased for the id and class. In full page mode only the layout class
    // differs: ps-layout-fullpage replaces ps-layout-<type>.
    String type = component.type().toString().toLowerCase(Locale.ROOT);
    String layout = isFullPage? "fullpage" : type;
    String style = component.style();
    _out.print("<body id=\"ps-"+type+"-"+style+"\" class=\""+type+"-"+style+" ps-layout-"+layout);
    // Theme and aspect are added only when they are made entirely of word characters (letters,
    // digits, underscore). Any other value is dropped, so arbitrary text never reaches the class
    // attribute.
    if (theme != null && theme.matches("\\w+")) {
      _out.print(" ps-theme-"+theme);
    }
    if (aspect != null && aspect.matches("\\w+")) {
      _out.print(" ps-aspect-"+aspect);
    }
    _out.println("\">");
  }

  /**
   * Prints the container start tag defined as: <code>&lt;div id="ps-container"&gt;</code>
   */
  public void printPSContainerStart() {
    _out.println("<div id=\"ps-container\">");
  }

  /**
   * Prints the header part for the layout.
   *
   * @param header The xhtml header as a string.
   */
  public void printPSHeader(String header) {
    String element = "header";
    _out.print('<');
    _out.print(element);
    _out.print(" id=\"ps-header\" role=\"banner\"");
    UIConfig config = OrganizationManager.instance().getUIConfig();
    if (config.getLogo() != null) {
      String path = TemplateConstants.get("sitePrefix")+"/woconfig/"+TemplateConstants.get("customFolder")+"/organization/"+config.getLogo();
      // An SVG logo adds the header-v6 class. Any logo, of any type, is set as the background
      // image.
      if (config.getLogo().endsWith(".svg")) {
        _out.print(" class=\"header-v6\"");
      }
      _out.print(" style=\"background-image: url("+path+");\"");
    }
    _out.println('>');
    _out.println(header);
    _out.print("</");
    _out.print(element);
    _out.println('>');
  }

  /**
   * Prints the navigation part for the layout.
   *
   * @param navigation The navigation or empty string if none.
   */
  public void printPSNavigation(String navigation) {
    String element = "nav";
    _out.print('<');
    _out.print(element);
    _out.println(" id=\"ps-navigation\" role=\"navigation\">");
    _out.println(navigation);
    _out.print("</");
    _out.print(element);
    _out.println('>');
  }

  /**
   * Prints the message part for the layout.
   *
   * @param message The message or empty string if none.
   */
  public void printPSMessage(String message) {
    _out.println("<div id=\"ps-message\">");
    _out.println(message);
    _out.println("</div>");
  }

  /**
   * Prints the body part for the layout.
   */
  public void printPSBodyStart() {
    _out.println("<div id=\"ps-body\">");
  }

  /**
   * Prints the blocks part for the layout.
   */
  public void printPSBlocksStart() {
    _out.println("<div id=\"ps-blocks\" class=\"blocks\">");
  }

  /**
   * Prints the blocks part for the layout.
   */
  public void printPSBlocksEnd() {
    _out.println("</div>");
  }

  /**
   * Prints the start of the main part for the layout.
   */
  public void printPSMainStart() {
    _out.println("<main id=\"ps-main\" role=\"main\">");
  }

  /**
   * Prints the end of the main part for the layout.
   */
  public void printPSMainEnd() {
    _out.println("</main>");
  }

  /**
   * Prints the body part for the layout.
   */
  public void printPSBodyEnd() {
    _out.println("</div>");
  }

  /**
   * Prints the footer part for the layout.
   *
   * @param footer The xhtml footer as a string.
   */
  public void printPSFooter(String footer) {
    String element = "footer";
    _out.print('<');
    _out.print(element);
    _out.println(" id=\"ps-footer\" role=\"contentinfo\">");
    _out.println(footer);
    _out.print("</");
    _out.print(element);
    _out.println('>');
  }

  /**
   * Prints the end tag for the container.
   */
  public void printPSContainerEnd() {
    this._out.println("</div>");
  }

  /**
   * Prints the body element end tag and possible javascripts.
   *
   * @param c The UI component being used.
   */
  public void printBodyEnd(UIComponent c) {
    // Scripts already linked in the head are not linked again here.
    printScript(this._resources.findScript(c));
    _out.println("</body>");
  }

  /**
   * Prints the end tag for the html.
   */
  public void printHtmlEnd() {
    this._out.println("</html>");
  }

// Styles -----------------------------------------------------------------------------------------

  /**
   * Print the styles for a composite with the current resource references.
   *
   * @param composite  the UI composite.
   * @param properties the composite properties.
   */
  public void printStyles(UIComposite composite, UICompositeProperties properties) {
    // core
    String[] core = new String[] {
         findStyle("lib/normalize-3.0.2.css")
       , findStyle("lib/foundation-5.5.1.min.css")
       , findStyle("global.css")
       , findStyle("error.css")
    };
    // Order matters: normalize comes first, then foundation, then the site-wide style sheets that
    // override them.
    bundleStyles("pscore", core);
    // layout
    if (!composite.isFullPage() && composite.isPage()) {
      String[] page = new String[] {
          findStyle("navigation.css")
        , findStyle("blocks.css")
       };
      bundleStyles("pspage", page);
      // Add the blocks
      List<String> uistyles = new ArrayList<String>();
      if (composite.hasBlocks()) {
        for (UIBlock block : composite.getBlocks()) {
          // addTo drops null paths, paths already printed and repeated paths, so the blocks bundle
          // holds each style sheet once.
          addTo(findStyle(block), uistyles);
        }
      }
      bundleStyles("psblocks", uistyles.toArray(new String[uistyles.size()]));
    } else if (composite.isBlock()) {
      printStyleLink(findStyle("blocks.css"));
    }
    // shared
    String shared = composite.getComponent().shared();
    if (shared != null) {
      String path = findStyle("shared/"+shared+".css");
      if (path != null) {
        // The shared name doubles as the bundle name.
        bundleStyles(shared, path);
      }
    }
    // the component(s)
    printStyleLink(findStyle(composite.getComponent()));
    // The document styles
    if (composite.hasDocument()) {
      String path = properties.getProperty("uri.stylecsspath");
      // The property holds a full web path, but printStyleLink adds the prefix back. Its first
      // prefix.length() characters are therefore removed. With prefix "/ps", the value
      // "/ps/doc/a.css" becomes "/doc/a.css" and is printed as "/ps/doc/a.css". A value no longer
      // than the prefix is ignored.
      if (path != null && path.length() > prefix.length()) {
        // Printed before the document style sheet, so the document's rules come later in the
        // cascade and win at equal specificity.
        printStyleLink("/weborganic/document/css/psml-content.css"); // Core styles
        printStyleLink(path.substring(prefix.length()));
      }
    }
  }

  private void printStyleLink(String path) {
    if (isNotReferenced(path)) {
      _out.println("  <link rel=\"stylesheet\" type=\"text/css\" href=\""+prefix+path+"\" />");
      this.referenced.add(path);
    }
  }

  private void addTo(String path, List<String> locations) {
    if (isNotReferenced(path) && !locations.contains(path)) {
      locations.add(path);
    }
  }

  private boolean isNotReferenced(String path) {
    return path != null && !this.referenced.contains(path);
  }

// Scripts ----------------------------------------------------------------------------------------

  /**
   * Print all the scripts for a composite.
   *
   * @param composite  the UI composite.
   * @param properties the composite properties.
   */
  public void printScripts(UIComposite composite, UICompositeProperties properties) {
    // 1. The global variables
    printScriptPSGlobal(properties);
    // 1. The core Javascript components if any
    bundleScripts(getScriptsInFolder("core"), "pscore");
    // 2. The core components if required
    if (composite.isPage() && !composite.isFullPage()) {
      bundleScripts(getPageScripts(), "pspage");
      // Add the blocks
      if (composite.hasBlocks()) {
        List<String> scripts = new ArrayList<String>();
        for (UIBlock b : composite.getBlocks()) {
          String s = this._resources.findScript(b);
          if (s != null && !scripts.contains(s)) {
            scripts.add(s);
          }
        }
        bundleScripts(scripts.toArray(new String[scripts.size()]), "psblocks");
      }
    }
    // 3. All the model scripts in order of declaration
    List<String> scripts = composite.getScripts();
    // Model scripts are linked in declaration order, after the core and page scripts they may rely
    // on.
    for (String script : scripts) {
      printScript(findScript(script));
    }
    // 3.1 The shared scripts
    String shared = composite.getComponent().shared();
    if (shared != null) {
      printScript(findScript("shared/"+shared+".js"));
    }
  }

  /**
   * Prints ps global javascript variable.
   *
   * @param properties The properties for this composite.
   */
  private void printScriptPSGlobal(UICompositeProperties properties) {
    _out.print("  <script type=\"text/javascript\">");
    // start the global variable
    _out.println("var OBVAVIK = {};");
    // then constants
    _out.print("OBVAVIK.Constants = {");
    _out.print("siteprefix:'"+prefix+"',");
    _out.print("websiteaddress:'"+js(properties.getProperty("wo-constant.websiteaddress"))+"',");
    _out.print("websiteport:'"+js(properties.getProperty("wo-constant.websiteport"))+"'");
    _out.println("};");
    // then project
    String project = properties.getProperty("currentproject");
    if (project != null) {
      _out.print("OBVAVIK.Project = {");
      _out.print("name:'"+js(project)+"'");
      _out.println("};");
    }
    // then group
    String groupId = properties.getProperty("group.id");
    if (groupId != null) {
      _out.print("OBVAVIK.Group = {");
      _out.print("id:'"+js(groupId)+"',");
      _out.print("name:'"+js(properties.getProperty("group.name"))+"'");
      _out.println("};");
    }
    // then member
    String memberId = properties.getProperty("member.id");
    if (memberId != null) {
      _out.print("OBVAVIK.Member = {");
      _out.print("id:'"+js(memberId)+"'");
      _out.println("};");
    }
    // then URI
    String uriId = properties.getProperty("uri.id");
    if (uriId != null) {
      _out.print("OBVAVIK.URI = {");
      _out.print("id:'"+js(uriId)+"'");
      _out.println("};");
    }
    // then Layout
    _out.print("OBVAVIK.Layout = {");
    // Reads _layout, so setLayout must have been called before printScripts.
    _out.print("id:'"+js(this._layout.getKey())+"',");
    _out.print("name:'"+js(this._layout.getName())+"',");
    _out.println("perspective:'"+js(this._layout.perspective())+"'};");
    // end the global variable
    _out.println("</script>");
  }

  /**
   * Escapes a value for use inside a single-quoted JavaScript string within an inline script.
   *
   * @param value The value to escape (may be <code>null</code>).
   *
   * @return the escaped value or "null".
   */
  private static String js(String value) {
    // A null value becomes the bare text null. Every caller wraps the result in quotes, so the
    // script receives the string 'null' rather than a JavaScript null.
    if (value == null) return "null";
    StringBuilder s = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': s.append("\\\\"); break;
        case '\'': s.append("\\'"); break;
        case '"': s.append("\\\""); break;
        case '\n': s.append("\\n"); break;
        case '\r': s.append("\\r"); break;
        // Turning '<' into \x3C means a value containing "</script>" cannot close the inline
        // script element early.
        case '<': s.append("\\x3C"); break;
        default: s.append(c);
      }
    }
    return s.toString();
  }

  private void printScript(String path) {
    if (isNotReferenced(path)) {
      _out.println("  <script type=\"text/javascript\" "+"src=\""+prefix+path+"\"></script>");
      this.referenced.add(path);
    }
  }

// Findings resource ------------------------------------------------------------------------------

  /**
   * Returns the web location for a script or <code>null</code> if it could not be located.
   *
   * @param script The Script path
   *
   * @return the web location for a script or <code>null</code>.
   */
  private String findScript(String script) {
    return this._resources.findScript(script);
  }

  /**
   * Returns the web location for the style sheet for the specified component or
   * <code>null</code> if it could not be located.
   *
   * @param component the UI component
   *
   * @return the web location for a style sheet or <code>null</code>.
   */
  private String findStyle(UIComponent component) {
    return this._resources.findStyle(component);
  }

  /**
   * Returns the web location for the style sheet relative to the style folder or
   * <code>null</code> if it could not be located.
   *
   * @param subpath the sub-path.
   *
   * @return the web location for a style sheet or <code>null</code>.
   */
  private String findStyle(String subpath) {
    return this._resources.findStyle(subpath);
  }

// Bundling ---------------------------------------------------------------------------------------

  /**
   * Bundles the scripts.
   *
   * @param paths The paths to the scripts.
   * @param name  The name of the bundle to create.
   */
  private void bundleScripts(String[] paths, String name) {
    // Without a bundler, or when bundling throws, each path is linked individually instead. If the
    // bundler returns null without throwing, nothing is linked for this group.
    boolean linkIndividually = this._bundler == null;
    if (!linkIndividually) {
      // create the list of files
      List<File> files = new ArrayList<File>();
      for (String path : paths)
        files.add(this._resources.getWebFile(path));
      // bundle
      try {
        File bundle = this._bundler.bundleScripts(files, name, this._minimize);
        if (bundle != null) {
          // The link points at the virtual "bundle" folder set in newBundler. Deduplication is by
          // bundle file name.
          printScript("/bundle/"+bundle.getName());
        }
      } catch (IOException ex) {
        LOGGER.warn("Bundling of resources failed", ex);
        linkIndividually = true;
      }
    }
    // Link individually
    if (linkIndividually) {
      for (String path : paths) {
        printScript(path);
      }
    }
  }

  /**
   * Bundles the style sheets.
   *
   * @param name  The name of the bundle to create.
   * @param paths The paths to the style sheets.
   */
  private void bundleStyles(String name, String... paths) {
    boolean linkIndividually = this._bundler == null;
    // Bundling only if available
    if (!linkIndividually) {
      // create the list of files
      List<File> files = new ArrayList<File>();
      for (String path : paths) {
        File f = this._resources.getWebFile(path);
        // Paths whose web file cannot be found are left out of the bundle. They would still be
        // linked if bundling fails.
        if (f != null) files.add(f);
      }
      // bundle
      try {
        // Style bundles are never minimized; only script bundles follow the minimize flag.
        File bundle = this._bundler.bundleStyles(files, name, false);
        if (bundle != null) {
          printStyleLink("/bundle/"+bundle.getName());
        }
      } catch (IOException ex) {
        LOGGER.warn("Bundling of resources failed", ex);
        linkIndividually = true;
      }
    }
    // Link individually
    if (linkIndividually) {
      for (String path : paths) {
        printStyleLink(path);
      }
    }
  }

  private static WebBundleTool newBundler() {
    File webapp = new File(Settings.getContextPath());
    // Bundles are written under WEB-INF. They are only reachable through the virtual "bundle"
    // folder declared below.
    File bundles = new File(webapp, "WEB-INF/state/cache/bundle");
    if (!bundles.exists()) {
      // The result of mkdirs is not checked. A failure shows up later as an IOException from the
      // bundler, which triggers individual linking.
      bundles.mkdirs();
    }
    WebBundleTool bundler = new WebBundleTool(bundles);
    bundler.setVirtual(new File(webapp, "bundle"));
    return bundler;
  }

// Scripts ----------------------------------------------------------------------------------------

  /**
   * Returns a sorted array of all the scripts in the specified script folder.
   *
   * @param folder The name of the sub-folder.
   *
   * @return an array of all the scripts in the folder.
   */
  private String[] getScriptsInFolder(String folder) {
    File webapp = new File(Settings.getContextPath());
    String base = this._resources.findScript(folder);
    // A folder that cannot be located, or is not a directory, yields an empty array rather than
    // null.
    if (base == null) return new String[0];
    File core = new File(webapp, base);
    File[] files = core.listFiles(JS_FILES);
    if (files == null) return new String[0];
    String[]paths = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      paths[i] = base+'/'+files[i].getName();
    }
    // listFiles returns files in no fixed order. Sorting by path makes the load order of core
    // scripts follow their file names.
    Arrays.sort(paths);
    return paths;
  }

  /**
   * Returns the page related scripts; order is important.
   *
   * @return the page related scripts.
   */
  private String[] getPageScripts() {
    // May be null. Null paths are skipped when scripts are linked one by one. The navigation
    // script is listed before the blocks plug-in.
    String navigation = this._resources.findScript("navigation.js");
    return new String[] {
        navigation
      , "/weborganic/layout/script/jquery.ps.blocks.js"
    };
  }

}
