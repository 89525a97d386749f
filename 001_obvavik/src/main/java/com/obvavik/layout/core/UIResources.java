/*
 * Resolves the resource locations of one layout through KitResources and finds scripts and styles
 * by walking the layout's chain. Each find method builds two strings per layout: a file location
 * checked for existence and a web location returned when that file exists. The first layout in
 * chain order that has the resource wins, and null means none had it. For default layouts both
 * strings match; for other layouts the file is looked up in the kit's template zone under
 * "style/layout" while the returned location points into the web zone.
 */
package com.obvavik.layout.core;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.Locations;

import java.io.File;

public final class UIResources {
  private final UILayout _layout;
  private final KitResources _resources;

  public UIResources(UILayout layout, File webapp) {
    // Both arguments are required; the exception message names the missing one.
    if (layout == null)
      throw new NullPointerException("layout");
    if (webapp == null)
      throw new NullPointerException("webapp");
    this._layout = layout;
    this._resources = new KitResources(layout.kit(), webapp);
  }

  public UILayout layout() {
    return this._layout;
  }

  // resource locations ----------------------------------------------------------------------

  public File getOwnerDirectory() {
    return this._resources.getOwnerDirectory();
  }

  public File getLayoutDirectory() {
    return this._resources.getFile("layout");
  }

  public File getConfig() {
    return this._resources.getFile("layout"+File.separator+"config.xml");
  }

  public String getWebLayout() {
    return newWebLayoutLocation(this._layout).toString();
  }

  public File getWebFile(String path) {
    return Locations.toFile(this._resources.getWebApp(), path);
  }

  // public resource locations ---------------------------------------------------------------

  public String findScript(String script) {
    // The chain order sets precedence, and the loop returns on the first layout whose file exists.
    for (UILayout layout : this._layout.getChain()) {
      String location = newWebLayoutLocation(layout).append("/script/").append(script).toString();
      String filelocation = newWebLayoutFileLocation(layout).append("/script/").append(script).toString();
      if (this._resources.exists(filelocation)) return location;
    }
    // try weborganic
    String location = KitResources.Zone.WEB.folder(Kit.DEFAULT)+"/layout/script/"+script;
    if (this._resources.exists(location)) return location;
    return null;
  }

  public String findScript(UIComponent component) {
    for (UILayout layout : this._layout.getChain()) {
      String location = newWebLayoutLocation(layout).append("/script/").append(component.type().lowerName()).append('/').append(component.style()).append(".js").toString();
      String filelocation = newWebLayoutFileLocation(layout).append("/script/").append(component.type().lowerName()).append('/').append(component.style()).append(".js").toString();
      if (this._resources.exists(filelocation)) return location;
    }
    return null;
  }

  public String findStyle(UIComponent component) {
    for (UILayout layout : this._layout.getChain()) {
      // E.g. a component whose type lowerName is "block" and whose style is "menu" is sought at
      // ".../css/block/menu.css" in each layout.
      String location = newWebLayoutLocation(layout).append("/css/").append(component.type().lowerName()).append('/').append(component.style()).append(".css").toString();
      String filelocation = newWebLayoutFileLocation(layout).append("/css/").append(component.type().lowerName()).append('/').append(component.style()).append(".css").toString();
      if (this._resources.exists(filelocation)) return location;
    }
    return null;
  }

  public String findStyle(String subpath) {
    for (UILayout layout : this._layout.getChain()) {
      String location = newWebLayoutLocation(layout).append("/css/").append(subpath).toString();
      String filelocation = newWebLayoutFileLocation(layout).append("/css/").append(subpath).toString();
      if (this._resources.exists(filelocation)) return location;
    }
    return null;
  }

  private static StringBuilder newWebLayoutFileLocation(UILayout layout) {
    StringBuilder location;
    if (layout.isDefault()) {
      // For default layouts the file location equals the web location: web folder,
      // "/layout/default", then ".perspective" unless the layout is standard.
      location = new StringBuilder(KitResources.Zone.WEB.folder(layout.kit()));
      location.append("/layout/").append("default");
      if (!layout.isStandard()) {
        location.append('.').append(layout.perspective());
      }
    } else { // look for templates
      // Other layouts keep their files in the template zone, so the existence check looks there
      // rather than under the web folder.
      location = new StringBuilder(KitResources.Zone.TEMPLATE.folder(layout.kit()));
      location.append("/style/").append("layout");
    }
    return location;
  }

  private static StringBuilder newWebLayoutLocation(UILayout layout) {
    StringBuilder location = new StringBuilder(KitResources.Zone.WEB.folder(layout.kit()));
    location.append("/layout");
    if (layout.isDefault()) {
      location.append("/default");
      if (!layout.isStandard())
        location.append('.').append(layout.perspective());
    }
    return location;
  }

}
