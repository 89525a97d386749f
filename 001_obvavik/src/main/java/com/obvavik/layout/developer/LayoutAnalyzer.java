/*
 * Collects statistics for one layout by walking its chain of layouts (getChain()) in order and
 * recording which chain layout defines each menu, block set and component. load must succeed
 * before analyze, which fills the navigation menus, block sets, blocks and pages. toXML then
 * writes what analyze gathered, so calling it earlier yields empty sections. Blocks and pages are
 * wrapped in analyzable types that locate their files under the web application folder and run
 * their own analysis with the shared model manager factory.
 */
package com.obvavik.layout.developer;

import com.obvavik.layout.LayoutException;
import com.obvavik.layout.UIModelManager;
import com.obvavik.layout.UIModelManagerFactory;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIBlockSet;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILink;
import com.obvavik.layout.core.UIMenu;
import com.obvavik.layout.core.UIModel;
import com.obvavik.layout.core.UIPage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Provides statistics on a given layout.
 * 
 *
 */
public final class LayoutAnalyzer implements XMLWritable {

  private final UILayout _layout;

  private final File  _webapp;

  /**
   * A single factory serves the whole analysis, so every lookup of a chain layout's manager goes
   * through the same instance built from the web application folder.
   */
  private final UIModelManagerFactory factory;

  private final transient List<AnalyzableBlock> blocks = new ArrayList<>();

  private final transient List<AnalyzablePage> pages = new ArrayList<>();

  /**
   * Keyed by block set id: the first chain layout that defines the set.
   */
  private final transient Map<String, UILayout> setsLayouts = new HashMap<>();

  /**
   * Keyed by block set id: the last chain layout that defines the set.
   */
  private final transient Map<String, UILayout> setsOrigins = new HashMap<>();

  private final transient List<UIBlockSet> sets = new ArrayList<>();

  /**
   * The first chain layout whose model has navigation; null if none does.
   */
  private transient UILayout navigation;

  private final transient List<UIMenu> menus = new ArrayList<>();

  /**
   * Keyed by menu name, with the same first/last split as setsLayouts and setsOrigins.
   */
  private final transient Map<String, UILayout> menuLayouts = new HashMap<>();

  private final transient Map<String, UILayout> menuOrigins = new HashMap<>();

  public LayoutAnalyzer(UILayout layout, File webapp) {
    this._layout = layout;
    this._webapp = webapp;
    this.factory = UIModelManagerFactory.newInstance(webapp);
  }

  /**
   * Only the requested layout's manager is loaded here; analyze later asks the factory for the
   * manager of each chain layout.
   */
  public void load() throws LayoutException {
    UIModelManager manager = this.factory.getManager(this._layout);
    manager.ensureLoaded();
  }

  /**
   * Navigation and block sets come first, then each component id known to the requested layout's
   * manager; results are appended to the lists, so a second call adds the entries again.
   */
  public void analyze() {
    UIModelManager manager = this.factory.getManager(this._layout);

    // analyze navigation
    analyzeNavigation();

    // analyze block sets
    analyzeBlockSets();

    // analyze components
    for (String id : manager.getComponentIDs()) {
      // find the component
      UIComponent c = null;
      UILayout layout = this._layout;
      // Init, test and update are split: each pass takes the next chain layout and only then looks
      // the id up in it, so the loop stops with layout on the first layout holding the component;
      // if none holds it, c stays null and layout is the last one checked.
      for (Iterator<UILayout> i = this._layout.getChain().iterator(); i.hasNext() && c == null; c = this.factory.getManager(layout).getModel().getComponent(id)) {
        layout = i.next();
      }
      // prepare for analysis?
      AnalyzableComponent<? extends UIComponent> ac = null;
      // Components that are neither blocks nor pages, and a null c, are skipped without analysis.
      if (c instanceof UIBlock) {
        AnalyzableBlock b = new AnalyzableBlock((UIBlock) c, layout, this._layout);
        ac = b;
        this.blocks.add(b);
      } else if (c instanceof UIPage) {
        AnalyzablePage p = new AnalyzablePage((UIPage) c, layout, this._layout);
        ac = p;
        this.pages.add(p);
      }
      if (ac != null) {
        // Files are located before the wrapper's own analysis runs.
        ac.locateFiles(this._webapp, this._layout);
        ac.analyze(this.factory);
      }
    }
  }

  public void analyzeNavigation() {
    List<String> names = new ArrayList<>();
    // find top level navigation, take the first one
    for (UILayout layout : this._layout.getChain()) {
      UIModel model = this.factory.getManager(layout).getModel();
      if (model.hasNavigation()) {
        this.navigation = layout;
        // Only the top menu names of the first navigation-bearing layout are used; later layouts
        // in the chain add no names.
        names.addAll(model.getTopMenus());
        break;
      }
    }
    // get all names, create a menu that adds the identified links
    // (notably overriding the titles, etc.)
    for (String name : names) {
      UIMenu menu = null;
      UILayout layout = this._layout;
      UILayout origin = this._layout;
      // Every chain layout is checked: the first that has the menu supplies the UIMenu and its
      // layout, while origin keeps being overwritten and ends on the last. For chain A, B, C with
      // the menu in A and C, layout is A and origin is C; with the menu only in B, both are B.
      for (UILayout i : this._layout.getChain()) {
        UIMenu imenu = this.factory.getManager(i).getModel().menu(name);
        if (imenu != null) {
          if (menu == null) {
            menu = imenu;
            layout = i;
          }
          origin = i;
        }
      }
      this.menus.add(menu);
      this.menuLayouts.put(name, layout);
      this.menuOrigins.put(name, origin);
    }
  }

  public void analyzeBlockSets() {
    UIModelManager manager = this.factory.getManager(this._layout);
    for (String id : manager.getBlockSetIDs()) {
      // find the block set
      UIBlockSet set = null;
      UILayout layout = this._layout;
      UILayout origin = this._layout;
      // Same first/last rule as for menus, applied to each block set id of the requested layout.
      for (UILayout i : this._layout.getChain()) {
        this.factory.getManager(i).getModel().getBlockSet(id);
        UIBlockSet iset = this.factory.getManager(i).getModel().getBlockSet(id);
        if (iset != null) {
          if (set == null) {
            set = iset;
            layout = i;
          }
          origin = i;
        }
      }
      // remember it
      this.sets.add(set);
      this.setsLayouts.put(set.id(), layout);
      this.setsOrigins.put(set.id(), origin);
    }
  }

  /**
   * Exports to XML all info from analysis.
   * 
   * @throws IOException If any I/O error occurs.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // Sections are written in a fixed order: chain, navigation with its menus, blocks followed by
    // block sets, then pages.
    xml.openElement("layout-analysis", true);
    xml.attribute("layout", this._layout.getKey());
    xml.openElement("layout-chain", true);
    for (UILayout layout : this._layout.getChain()) {
      xml.openElement("layout");
      xml.attribute("id", layout.getKey());
      xml.attribute("name", layout.getName());
      xml.attribute("view", layout.perspective());
      xml.closeElement();
    }
    xml.closeElement();
    xml.openElement("navigation", true);
    // The navigation element has no layout attribute when no chain layout has navigation.
    if (this.navigation != null) xml.attribute("layout", this.navigation.getKey());
    toMenusXML(xml);
    xml.closeElement();
    xml.openElement("blocks", true);
    for (AnalyzableBlock block : this.blocks) {
      block.toXML(xml);
    }
    // blocks in sets ( implies blocks )
    toBlocksetsXML(xml);
    xml.closeElement();
    xml.openElement("pages", true);
    for (AnalyzablePage page : this.pages) {
      page.toXML(xml);
    }
    xml.closeElement();
    xml.closeElement();
  }

  private void toBlocksetsXML(XMLWriter xml) throws IOException {
    for (UIBlockSet set : this.sets) {
      xml.openElement("blockset", true);
      // Both lookups rely on analyzeBlockSets having stored an entry under every id in this.sets.
      xml.attribute("layout", this.setsLayouts.get(set.id()).getKey());
      xml.attribute("origin", this.setsOrigins.get(set.id()).getKey());
      xml.attribute("id", set.id());
      for (String id : set.blocks()) {
        xml.openElement("block-ref", true);
        xml.attribute("id", id);
        xml.closeElement();
      }
      xml.closeElement();
    }
  }

  private void toMenusXML(XMLWriter xml) throws IOException {
    for (UIMenu menu : this.menus) {
      xml.openElement("menu", true);
      xml.attribute("name", menu.name());
      xml.attribute("title", menu.title());
      if (menu.permission() != null)
        xml.attribute("permission", menu.permission());
      // The maps were filled under the name passed to model.menu(name), while this lookup uses
      // menu.name(), so the two must agree.
      xml.attribute("layout", this.menuLayouts.get(menu.name()).getKey());
      xml.attribute("origin", this.menuOrigins.get(menu.name()).getKey());
      for (UILink link : menu.links()) {
        xml.openElement("link", true);
        xml.attribute("name", link.name());
        xml.attribute("title", link.title());
        // Flags are written only when set, so a missing default or optional attribute means false.
        if (link.isDefault())
          xml.attribute("default", "true");
        if (link.permission() != null)
          xml.attribute("permission", link.permission());
        if (link.isOptional())
          xml.attribute("optional", "true");
        if (link.getPageIdRef() != null)
          xml.attribute("id", link.getPageIdRef());
        xml.closeElement();
      }
      xml.closeElement();
    }
  }

}
