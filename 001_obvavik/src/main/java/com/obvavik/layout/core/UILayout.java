/*
 * Wraps a Kit to describe one layout, exposing the kit's owner name, perspective and id. It also
 * holds the fallback chain of layouts, which UILayoutFactory assigns after construction through
 * setChain. The static available method scans a web application folder for layout names, and
 * equalKeys compares two layouts by kit id.
 */
package com.obvavik.layout.core;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class UILayout {

  /**
   * Accepts a directory only when it has a layout subdirectory that lists at least one entry. If
   * list() returns null because of an I/O error, the folder counts as empty.
   */
  private static final FileFilter HAS_CAPITALISED_LAYOUT = new FileFilter() {
    @Override
    public boolean accept(File file) {
      if (!file.isDirectory()) return false;
      File layout = new File(file, "layout");
      if (layout.exists() && layout.isDirectory()) {
        String[] filenames = layout.list();
        return filenames != null && filenames.length > 0;
      }
      return false;
    }
  };

  private static final FileFilter HAS_LAYOUT = new FileFilter() {
    @Override
    public boolean accept(File file) {
      if (!file.isDirectory()) return false;
      File layout = new File(file, "layout".toLowerCase());
      if (layout.exists() && layout.isDirectory()) {
        String[] filenames = layout.list();
        return filenames != null && filenames.length > 0;
      }
      return false;
    }
  };

  private final Kit _kit;

  /**
   * The chain starts as an empty list until setChain replaces it, and getChain returns the list
   * itself rather than a copy.
   */
  private List<UILayout> _chain = new ArrayList<>();

  protected UILayout(Kit kit) {
    if (kit == null) throw new NullPointerException("kit");
    this._kit = kit;
  }

  protected UILayout(String name, String view) {
    if (name == null)
      throw new IllegalArgumentException("A layout must have name.");
    // A null or empty view selects the standard view, so a name of acme with view "" and a name of
    // acme with a null view ask KitFactory for the same kit.
    this._kit = KitFactory.getKit(name, (view != null && view.length() > 0)? view : "standard");
  }

  public Kit kit() {
    return this._kit;
  }

  public String getName() {
    return this._kit.owner();
  }

  public String perspective() {
    return this._kit.perspective();
  }

  public String getKey() {
    return this._kit.id();
  }

  public boolean isDefault() {
    return this._kit.isDefault();
  }

  public boolean isStandard() {
    return this._kit.isStandard();
  }

  public List<UILayout> getChain() {
    return this._chain;
  }

  protected void setChain(List<UILayout> chain) {
    this._chain = chain;
  }

  @Override
  public String toString() {
    return getKey();
  }

  public static boolean equalKeys(UILayout a, UILayout b) {
    // Null on either side gives false, even when both arguments are null.
    if (a == null || b == null) return false;
    return a.getKey().equals(b.getKey());
  }

  public static SortedSet<String> available(File webapp) {
    // The TreeSet keeps names sorted and merges a name found in both folders into a single entry.
    SortedSet<String> layouts = new TreeSet<>();

    // in the Webapp template folder
    File templateFolder = new File(webapp, "WEB-INF" + File.separator + "template");
    File[] templates = templateFolder.listFiles(HAS_CAPITALISED_LAYOUT);
    if (templates != null) {
      for (File f : templates)
        layouts.add(f.getName());
    }

    // in the WOconfig folder
    File woconfig = new File(webapp, "woconfig");
    if (woconfig.isDirectory()) {
      File[] woFiles = woconfig.listFiles(HAS_LAYOUT);
      if (woFiles != null) {
        for (File f : woFiles)
          layouts.add(f.getName());
      }
    }

    return layouts;
  }

}
