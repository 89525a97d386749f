/*
 * Builds an XML report of one layout and its chain, showing which layout supplies each navigation
 * menu, block-set, block, page and tree and where their files and settings come from. The
 * constructor creates a model factory for the webapp, load makes sure the layout's model is
 * loaded, analyse fills the lists and maps held in the fields, and toXML writes them, so the calls
 * are expected in that order. For menus and block-sets, the first layout in the chain that has an
 * item is recorded as its layout and the last as its origin.
 */
package com.obvavik.developer.layout;

import com.obvavik.layout.UIModelManager;
import com.obvavik.layout.UIModelManagerFactory;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.layout.LayoutException;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIBlockSet;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILink;
import com.obvavik.layout.core.UIMenu;
import com.obvavik.layout.core.UIModel;
import com.obvavik.layout.core.UIPage;
import com.obvavik.layout.core.UITree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Analyse a layout
 */
public final class LayoutAnalyser implements XMLWritable {

// private members ------------------------------------------------------------------------------

  /**
   * The layout.
   */
  private final UILayout _layout;

  /**
   * A file containing the base webapp.
   */
  private final File _webapp;

  /**
   * The model factory for the analysis.
   */
  private final UIModelManagerFactory factory;

  /**
   * All blocks that were analysed.
   */
  private final transient List<AnalysableBlock> blocks = new ArrayList<AnalysableBlock>();

  /**
   * All pages that were analysed.
   */
  private final transient List<AnalysablePage> pages = new ArrayList<AnalysablePage>();

  /**
   * All trees that were analysed.
   */
  private final transient List<AnalysableTree> trees = new ArrayList<AnalysableTree>();

  /**
   * Corresponding layouts for the block-sets.
   */
  private final transient Map<String, UILayout> setsLayouts = new HashMap<String, UILayout>();
  /**
   * Keyed by block-set ID, this map holds the last layout in the chain defining the set, while
   * setsLayouts holds the first.
   */
  private final transient Map<String, UILayout> setsOrigins = new HashMap<String, UILayout>();

  /**
   * All block-sets.
   */
  private final transient List<UIBlockSet> sets = new ArrayList<UIBlockSet>();

  /**
   * Where the navigation is defined.
   */
  private transient UILayout navigation;

  /**
   * All menus.
   */
  private final transient List<UIMenu> menus = new ArrayList<UIMenu>();

  /**
   * Where the menus are defined.
   */
  private final transient Map<String, UILayout> menuLayouts = new HashMap<String, UILayout>();
  /**
   * Keyed by menu name, this map holds the last layout in the chain defining the menu, while
   * menuLayouts holds the first.
   */
  private final transient Map<String, UILayout> menuOrigins = new HashMap<String, UILayout>();

// constructors ---------------------------------------------------------------------------------

  /**
   * A new LayoutAnalyser
   */
  public LayoutAnalyser(UILayout layout, File webapp) {
    this._layout = layout;
    this._webapp = webapp;
    // Every manager used during analysis is obtained from this factory.
    this.factory = UIModelManagerFactory.newInstance(webapp);
  }

// public methods -------------------------------------------------------------------------------

  public void load() throws LayoutException {
    UIModelManager manager = this.factory.getManager(this._layout);
    // Load the model
    manager.ensureLoaded();
  }

  /**
   * Navigation and block-sets are analysed first; components are then listed from the manager of
   * the analysed layout and each is resolved along its chain.
   */
  public void analyse() {
    UIModelManager manager = this.factory.getManager(this._layout);
    // Analyse the navigation
    analyseNavigation();
    // Analyse the block-sets
    analyseBlockSets();
    // Analyse the usual model and build the component pages and blocks lists
    for (String id : manager.getComponentIDs()) {
      UIComponent c = null;
      UILayout layout = this._layout;
      // The first layout in the chain whose model has the ID becomes the defined layout; if none
      // has it, c stays null and the component is skipped.
      Iterator<UILayout> i = this._layout.getChain().iterator();
      while (i.hasNext() && c == null) {
        layout = i.next();
        c = this.factory.getManager(layout).getModel().getComponent(id);
      }
      AnalysableComponent<? extends UIComponent> ac = null;
      // Only blocks, pages and trees are wrapped; any other component type is left out of the
      // report.
      if (c instanceof UIBlock) {
        AnalysableBlock b = new AnalysableBlock((UIBlock)c, layout, this._layout);
        ac = b;
        this.blocks.add(b);
      } else if (c instanceof UIPage) {
        AnalysablePage p = new AnalysablePage((UIPage)c, layout, this._layout);
        ac = p;
        this.pages.add(p);
      } else if (c instanceof UITree) {
        AnalysableTree t = new AnalysableTree((UITree)c, layout, this._layout);
        ac = t;
        this.trees.add(t);
      }
      // Process the component
      if (ac != null) {
        // Files are located before analyse, starting from the analysed layout's chain rather than
        // the defined one.
        ac.locateFiles(this._webapp, this._layout);
        ac.analyse(this.factory);
      }
    }
  }

  public void analyseNavigation() {
    List<String> names = new ArrayList<String>();
    // Only the first layout in the chain with navigation supplies the top-menu names; later
    // layouts are not consulted.
    for (UILayout layout : this._layout.getChain()) {
      UIModel model = this.factory.getManager(layout).getModel();
      if (model.hasNavigation()) {
        this.navigation = layout;
        names.addAll(model.getTopMenus());
        break;
      }
    }
    for (String name : names) {
      // Each menu name is resolved separately: the first layout defining it gives the menu object
      // and its layout, the last gives the origin, and both default to the analysed layout.
      UIMenu menu = null;
      UILayout layout = this._layout;
      UILayout origin = this._layout;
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

  public void analyseBlockSets() {
    UIModelManager manager = this.factory.getManager(this._layout);
    // Block-set IDs come from the analysed layout's manager and are resolved across the chain in
    // the same way as menus.
    for (String id : manager.getBlockSetIDs()) {
      UIBlockSet set = null;
      UILayout layout = this._layout;
      UILayout origin = this._layout;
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
      this.sets.add(set);
      // The maps are keyed by the set's own id(), which toBlocksetsXML uses to look them up again.
      this.setsLayouts.put(set.id(), layout);
      this.setsOrigins.put(set.id(), origin);
    }
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // The report lists the layout chain first, then navigation, then blocks with block-sets, then
    // trees and pages, each component writing its own element.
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
    // Navigation menus
    xml.openElement("navigation", true);
    // The navigation element gets a layout attribute only when some layout in the chain has
    // navigation.
    if (this.navigation != null) {
      xml.attribute("layout", this.navigation.getKey());
    }
    toMenusXML(xml);
    xml.closeElement();
    // Sets and blocks
    xml.openElement("blocks", true);
    for (AnalysableBlock block : this.blocks) {
      block.toXML(xml);
    }
    toBlocksetsXML(xml);
    xml.closeElement();
    // Trees
    xml.openElement("trees", true);
    for (AnalysableTree tree : this.trees) {
      tree.toXML(xml);
    }
    xml.closeElement();
    // Pages
    xml.openElement("pages", true);
    for (AnalysablePage page : this.pages) {
      page.toXML(xml);
    }
    xml.closeElement();
    xml.closeElement();
  }

  private void toBlocksetsXML(XMLWriter xml) throws IOException {
    for (UIBlockSet set : this.sets) {
      xml.openElement("blockset", true);
      xml.attribute("layout",  this.setsLayouts.get(set.id()).getKey());
      xml.attribute("origin",  this.setsOrigins.get(set.id()).getKey());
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
      if (menu.permission() != null) {
        xml.attribute("permission", menu.permission());
      }
      // Layout and origin are looked up by the menu's name in the maps filled by
      // analyseNavigation.
      xml.attribute("layout",  this.menuLayouts.get(menu.name()).getKey());
      xml.attribute("origin",  this.menuOrigins.get(menu.name()).getKey());
      for (UILink link : menu.links()) {
        xml.openElement("link", true);
        xml.attribute("name", link.name());
        xml.attribute("title", link.title());
        // Boolean link flags are written only when true, and the other optional attributes only
        // when non-null.
        if (link.isDefault()) {
          xml.attribute("default", "true");
        }
        if (link.permission() != null) {
          xml.attribute("permission", link.permission());
        }
        if (link.isOptional()) {
          xml.attribute("optional", "true");
        }
        if (link.getPageIdRef() != null) {
          xml.attribute("id", link.getPageIdRef());
        }
        xml.closeElement();
      }
      xml.closeElement();
    }
  }

}
