/*
 * Maps one layout to the places its resources live: files under the kit's owner directory (layout
 * folder, config.xml, XSLT templates) and web-relative paths for styles and scripts, rooted at
 * "weborganic" for the default layout or "woconfig/<key>" otherwise. The owner directory and web
 * path are fixed in the constructor, and every getter builds on them. The static getLayout works
 * the other way, parsing a location string back into a layout by trying regular expressions in
 * order.
 */
package com.obvavik.layout.core;

import com.obvavik.common.io.KitResources;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to get the locations to resources such as CSS, scripts and templates.
 *
 */
public final class UIResourceGetter {
  private static final String XSLT_EXTENSION = ".xsl";
  private static final String PATH_SEP = "/";
  private final UILayout _layout;
  private final File _webapp;
  private final File _owner;
  private final String _webpath;

  public UIResourceGetter(UILayout layout, File webapp) {
    this._layout = layout;
    this._webapp = webapp;
    // Resolved once by KitResources for the layout's kit; every File getter is relative to it.
    this._owner = new KitResources(layout.kit(), webapp).getOwnerDirectory();
    this._webpath = getWebPath(layout);
  }

  public File getOwnerDirectory() {
    return this._owner;
  }

  public File getLayoutDirectory() {
    return new File(this._owner, "layout");
  }

  public File getConfig() {
    return new File(getLayoutDirectory(), "config.xml");
  }

  public File getTemplate(UIComponent component) {
    // File paths join with the platform separator, while the web path getters below always join
    // with "/".
    return new File(getLayoutDirectory(), component.type()+File.separator+component.template()+XSLT_EXTENSION);
  }

  public File getTemplate(String dir, String name) {
    return new File(getLayoutDirectory(), dir+File.separator+name+XSLT_EXTENSION);
  }

  public File getGenericTemplate(String dir, String name) {
    // Resolves against the owner directory itself, not its "layout" subfolder as getTemplate does.
    return new File(this._owner, dir+File.separator+name+XSLT_EXTENSION);
  }

  public String getWebLayout() {
    // E.g. the default layout gives "weborganic/layout" and a layout with key "acme" gives
    // "woconfig/acme/layout".
    return this._webpath + PATH_SEP + "layout".toLowerCase();
  }

  public String getScript(String script) {
    return getWebLayout() + PATH_SEP + "script" + PATH_SEP + script;
  }

  public String getStyles() {
    if (this._layout.isDefault()) {
      // A standard default layout gives "weborganic/layout/default/css"; with perspective "print"
      // it gives "weborganic/layout/default.print/css".
      String subpath = this._layout.isStandard()? "default" : "default."+this._layout.perspective();
      return getWebLayout() + PATH_SEP + subpath + PATH_SEP + "css";
    } else {
      return getWebLayout() + PATH_SEP + "css";
    }
  }

  public String getDocumentStyles() {
    if (this._layout.isDefault()) {
      return this._webpath + PATH_SEP + "document/css";
    } else {
      return this._webpath + PATH_SEP + "css";
    }
  }

  public String getStyle(UIComponent component) {
    return getStyles()+PATH_SEP+component.type().name().toLowerCase()+PATH_SEP+component.style()+".css";
  }

  public String getDocumentStyle(String name) {
    return getDocumentStyles()+PATH_SEP+name+".css";
  }

  public String getStyle(String subpath) {
    return getStyles()+PATH_SEP+subpath;
  }

  public boolean exists(String path) {
    // Resolved against the webapp folder, so it takes the relative web paths the getters above
    // return.
    return new File(this._webapp, path).exists();
  }

  public static String getWebPath(UILayout layout) {
    return layout.isDefault()? "weborganic" : "woconfig/"+layout.getKey();
  }

  public static UILayout getLayout(String location) {
    // handle `null`
    if (location == null) return null;
    // Order matters because the first match wins: the default-with-perspective pattern must come
    // before the catch-all "weborganic/layout" one, which matches the same paths without capturing
    // the perspective.
    Pattern[] patterns = new Pattern[] {
      Pattern.compile("/?WEB-INF/template/([^/]+)/Layout/.+"),
      Pattern.compile("/?woconfig/([^/]+)/layout/.+"),
      Pattern.compile("/?weborganic/layout/default(\\.[^/]+)/.+"),
      Pattern.compile("/?weborganic/layout/.+")
    };
    for (Pattern p : patterns) {
      UILayout layout = getLayout(location, p);
      if (layout != null) return layout;
    }
    return null;
  }

  private static UILayout getLayout(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      // groupCount counts the groups in the pattern, not what matched, so only the catch-all
      // pattern, which has none, yields the standard default layout.
      if (m.groupCount() == 0) {
        return new UILayout("default", null);
      } else {
        String g = m.group(1);
        int dot = g.indexOf('.');
        // A leading dot comes from the perspective pattern, so ".print" gives the default layout
        // with perspective "print"; a group such as "acme.print" splits into key "acme" and
        // perspective "print".
        if (dot == 0) {
          return new UILayout("default", g.substring(dot+1));
        } else if (dot > 0) {
          return new UILayout(g.substring(0, dot), g.substring(dot+1));
        } else {
          return new UILayout(g, null);
        }
      }
    }
    return null;
  }

}
