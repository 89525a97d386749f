package com.obvavik.layout.core;

import java.io.File;
import java.util.List;

/**
 * Encapsulates the logic used to find a resource
 * from multiple paths.
 *
 */
public final class UIResourceFinder {

  /**
   * Name of the default layout directory.
   */
  private static final String DEFAULT_DIRECTORY = "default";

  /**
   * Getters are tried in list order, and for most lookups the first existing resource wins.
   */
  private final List<UIResourceGetter> _getters;

  protected UIResourceFinder(List<UIResourceGetter> getters) {
    this._getters = getters;
  }

  public String findDocumentStyle(String name) {
    for (UIResourceGetter getter : this._getters) {
      String path = getter.getDocumentStyle(name);
      if (getter.exists(path))
        return path;
    }
    return null;
  }

  /**
   * @param format The format of a document (the first part of its behaviour)
   * @return the first layout directory of that format (<code>layout/&lt;format&gt;</code> of a kit), or <code>null</code>.
   */
  public File findLayoutDirectory(String format) {
    for (UIResourceGetter getter : this._getters) {
      File dir = new File(getter.getLayoutDirectory(), format);
      if (dir.isDirectory())
        return dir;
    }
    return null;
  }

  public File findTemplate(String directory, String name) {
    for (UIResourceGetter getter : this._getters) {
      File f = getter.getTemplate(directory, name);
      // Each getter must return a non-null File, since exists() is called on it directly.
      if (f.exists())
        return f;
    }
    return null;
  }

  public File findGenericTemplate(String directory, String name) {
    for (UIResourceGetter getter : this._getters) {
      File f = getter.getGenericTemplate(directory, name);
      if (f.exists())
        return f;
    }
    return null;
  }

  public File findTemplate(UIComponent component, boolean override) {
    File match = null;
    for (UIResourceGetter getter : this._getters) {
      File f = getter.getTemplate(component);
      if (f.exists()) {
        // With override set, the first existing template in getter order is returned.
        if (override)
          return f;
        // ignore prefixed or default package components as long as there's a match from the scope specific package
        // we only want the default if there is not Scope specific package
        if (getter.getOwnerDirectory().getName().equals(DEFAULT_DIRECTORY)
            || getter.getOwnerDirectory().getName().startsWith(DEFAULT_DIRECTORY+".")) {
          // A template under "default" or "default.<x>" is only returned when no earlier
          // scope-specific getter matched. For getters [acme, default] that both hold the file, the
          // acme one is returned.
          return match != null ? match : f;
        } else if (match == null) {
          match = f;
        }
      } // else not found
    }
    // Null when no getter has the template.
    return match;
  }

}
