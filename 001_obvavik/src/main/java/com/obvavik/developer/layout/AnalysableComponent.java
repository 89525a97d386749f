/*
 * Base of the analysed page, block and tree wrappers: it gathers where a component, its files, its
 * content definitions and its URL mappings come from across a layout chain, and writes this as
 * XML. locateFiles records which layout first holds each template, style and script on disk.
 * analyseContent, called from each subclass's analyse, finds the content layout, the origin and
 * the URL data. isBasicOverride and the to...XML helpers, which subclasses call from toXML, only
 * read that state, so both steps are expected to run first.
 */
package com.obvavik.developer.layout;

import com.obvavik.layout.UIModelManager;
import com.obvavik.layout.UIModelManagerFactory;
import com.obvavik.layout.url.URLManager;
import com.obvavik.layout.url.URLManagerLocal;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIParameter;
import com.obvavik.layout.core.UIResourceGetter;
import com.obvavik.layout.core.UIScope;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.obvavik.furi.URIPattern;

/**
 * A component created by analysing a layout model.
 */
public abstract class AnalysableComponent<T extends UIComponent> implements XMLWritable {

// private members ------------------------------------------------------------------------------

  // core information
  private final T _component;
  /**
   * Filled by analyseContent from the URL manager of the used layout; when empty, hasPatterns is
   * false and a no-url element is written.
   */
  private final List<URIPattern> _patterns = new ArrayList<URIPattern>();
  /**
   * Mapping entries naming this component's ID, taken from the used layout's local mappings or, if
   * none match, from the chain; toPatternsXML reads their scopes.
   */
  private final List<URLManagerLocal.URLMappingEntry> _urls = new ArrayList<URLManagerLocal.URLMappingEntry>();
  /**
   * The used layout when it maps the component locally, otherwise the origin; written as the
   * layout of every url element.
   */
  private UILayout _url = null;
  private final UILayout _defined;
  private final UILayout _used;

  // files withing a layout
  /** The layout containing the template for this component. */
  private UILayout _template = null;
  /** The layout containing the style file. */
  private UILayout _style = null;
  /** The layouts for each script IDs. */
  private final Map<String, UILayout> _scripts = new Hashtable<String, UILayout>();

  // processing
  /** The layout origin of the component model. */
  private UILayout _origin = null;
  /** The layout containing the content */
  private UILayout _content = null;
  /** The collection of content definitions in the component. */
  private final List<UIContentDefinition> _definitions = new ArrayList<UIContentDefinition>();

// constructors ---------------------------------------------------------------------------------

  public AnalysableComponent(T component, UILayout defined, UILayout used) {
    this._component = component;
    this._defined = defined;
    this._used = used;
  }

// accessors ------------------------------------------------------------------------------------

  /**
   * @return The underlying component
   */
  public final T getComponent() {
    return this._component;
  }

  /**
   * @return The layout in which the component was identified.
   */
  public final UILayout getUsed() {
    return this._used;
  }

  /**
   * @return The layout in which the component is defined.
   */
  public final UILayout getOrigin() {
    // Null until analyseContent runs; it then holds the last layout in the defined layout's chain
    // whose model contains the component ID.
    return this._origin;
  }

  public final boolean hasTemplate() {
    if (this._template != null)
      return true;
    return false;
  }

  public final boolean hasPatterns() {
    if (this._patterns.size() > 0)
      return true;
    return false;
  }

  public final List<UIContentDefinition> getDefinitions() {
    return this._definitions;
  }

  public final UILayout getDefinitionsLayout() {
    return this._content;
  }

// public methods -------------------------------------------------------------------------------

  public final void locateFiles(File webapp, UILayout start) {
    // The null checks keep the first layout in chain order where each file exists, so later
    // layouts never replace an earlier match; each script is tracked on its own.
    for (UILayout layout : start.getChain()) {
      UIResourceGetter finder = new UIResourceGetter(layout, webapp);
      // Template
      File t = finder.getTemplate(this._component);
      if (t.exists() && this._template == null) {
        this._template = layout;
      }
      // Style
      File s = new File(webapp, finder.getStyle(this._component));
      if (s.exists() && this._style == null) {
        this._style = layout;
      }
      for (String script : this._component.scripts()) {
        File x = new File(webapp, finder.getScript(script));
        if (x.exists() && this._scripts.get(script) == null) {
          this._scripts.put(script, layout);
        }
      }

    }
  }

  public abstract void analyse(UIModelManagerFactory factory);

  public abstract boolean isOverride();

  public abstract boolean hasError();

  /**
   * True when the component was taken from a layout other than its origin, or when a template,
   * style or content definitions were found outside the origin; files found nowhere do not count.
   */
  public final boolean isBasicOverride() {
    if (!UILayout.equalKeys(this._defined, this._origin))
      return true;
    if (this._template != null && !UILayout.equalKeys(this._template, this._origin))
      return true;
    if (this._style != null && !UILayout.equalKeys(this._style, this._origin))
      return true;
    if (this._content != null && !UILayout.equalKeys(this._content, this._origin))
      return true;
    return false;
  }

// Helpers --------------------------------------------------------------------------------------

  protected final void analyseContent(UIModelManagerFactory factory) {
    // Identify content definitions and origin
    if (this._component.isDefined()) {
      // Definitions held by the component in the defined layout win; the loop below only takes
      // content from the chain when none were set here.
      this._content = this._defined;
      this._definitions.addAll(this._component.definitions());
    }
    // Every chain layout holding the component ID overwrites the origin, so the origin ends as the
    // last match.
    for (UILayout layout : this._defined.getChain()) {
      UIComponent c = factory.getManager(layout).getModel().getComponent(this._component.getId());
      if (c != null) {
        if (c.isDefined() && this._content == null) {
          this._content = layout;
          this._definitions.addAll(c.definitions());
        }
        this._origin = layout;
      }
    }
    // URLs
    UIModelManager manager = factory.getManager(getUsed());
    URLManager urls = (URLManager)manager.getPatternLookup();
    // Local mappings of the used layout take priority; chain mappings are loaded only when no
    // local entry names this component.
    boolean isLocal = loadURLMappingEntries(urls.getLocal());
    if (isLocal) {
      this._url = this._used;
    } else {
      loadURLMappingEntries(urls.getChain());
      this._url = this._origin;
    }
    this._patterns.addAll(urls.patterns(this._component));
  }

  public final void toCoreAttributeXML(XMLWriter xml) throws IOException {
    xml.attribute("id", this._component.getId());
    xml.attribute("has-group", Boolean.toString(this._component.isGroupSpecific()));
    // Builds a comma list of the scopes the component is used in, in UIScope order: scopes A and B
    // build "A,B," and the cut gives "A,B"; no scope gives an empty value.
    StringBuffer scopes = new StringBuffer();
    for (UIScope scope : UIScope.values()) {
      if (this._component.useIn(scope)) {
        scopes.append(scope.toString()).append(',');
      }
    }
    xml.attribute("scope", scopes.length() > 0 ? scopes.substring(0, scopes.length() - 1) : "");
    xml.attribute("layout", this._defined.getKey());
    if (this._component.permission() != null) {
      xml.attribute("permission", this._component.permission());
    }
    xml.attribute("origin", this._origin.getKey());
    // hasError and isOverride are the subclass rules, so each component type sets its own flags
    // through this shared helper.
    if (hasError()) {
      xml.attribute("error", "true");
    }
    if (isOverride()) {
      xml.attribute("override", "true");
    }
  }

  public final void toTemplateXML(XMLWriter xml) throws IOException {
    if (this._template != null) {
      // has a template
      xml.openElement("template");
      xml.attribute("id", this._component.template());
      xml.attribute("layout", this._template.getKey());
      // The override flag marks a template found in a layout other than the origin; the style
      // below follows the same rule.
      if (!UILayout.equalKeys(this._template, this._origin)) {
        xml.attribute("override", "true");
      }
      xml.closeElement();
    } else {
      // the template file is not found
      xml.openElement("no-template");
      xml.attribute("id", this._component.template());
      xml.closeElement();
    }
  }

  public final void toStyleXML(XMLWriter xml) throws IOException {
    if (this._style != null) {
      xml.openElement("style");
      xml.attribute("id", this._component.style());
      xml.attribute("layout", this._style.getKey());
      if (!UILayout.equalKeys(this._style, this._origin)) {
        xml.attribute("override", "true");
      }
      xml.closeElement();
    }
  }

  public final void toPatternsXML(XMLWriter xml) throws IOException {
    if (this._patterns == null || this._patterns.size() == 0) {
      xml.emptyElement("no-url");
      return;
    }
    for (URIPattern p : this._patterns) {
      xml.openElement("url");
      xml.attribute("path", p.toString());
      xml.attribute("layout", this._url.getKey());
      if (!UILayout.equalKeys(this._url, this._origin)) {
        xml.attribute("override", "true");
      }
      // See in which scope this apply
      List<UIScope> list = new ArrayList<UIScope>();
      // Gathers the scope of each mapping entry whose pattern equals this one, so a pattern mapped
      // in several scopes lists them all.
      for (URLManagerLocal.URLMappingEntry e : this._urls) {
        if (e.getPattern().equals(p)) {
          list.add(e.getScope());
        }
      }
      // Output scopes
      xml.attribute("scope", UIScope.toString(list));
      // See if it's overriding the core scope
      boolean specific = false;
      // The URL is scope-specific when any scope differs between the component's own use and the
      // URL's mappings: a component used in one scope but mapped in two is specific, and so is one
      // mapped in none of its scopes.
      for (UIScope scope : UIScope.values()) {
        if (this._component.useIn(scope) != list.contains(scope)) {
          specific = true;
          break;
        }
      }
      if (specific) {
        xml.attribute("scope-specific", "true");
      }
      xml.closeElement();
    }
  }

  public final void toContentProcessXML(XMLWriter xml, UIContentDefinition def, UILayout layout) throws IOException {
    String type = def.type().toString().toLowerCase();
    xml.openElement(type, true);
    xml.attribute("class", def.name());
    // Class.forName with initialize false loads the class through this class's loader without
    // running static initializers; a missing class only adds the #NOT_FOUND# marker.
    if (!isValidClass(def.name())) {
      xml.attribute("error", "#NOT_FOUND#");
    }
    xml.attribute("layout", layout.getKey());
    // The flag compares the content layout found by analyseContent with the origin, whatever
    // layout was passed in.
    if (!UILayout.equalKeys(this._content, this._origin)) {
      xml.attribute("override", "true");
    }
    if (def.passAllParameters()) {
      xml.attribute("pass-all-parameters", "true");
    }
    for (UIParameter p : def.parameters()) {
      xml.openElement("parameter");
      xml.attribute("name", p.name());
      xml.attribute("value", p.value());
      if (p.fallback() != null) {
        xml.attribute("default", p.fallback());
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  public final void toScriptsXML(XMLWriter xml) throws IOException {
    for (String script : this._component.scripts()) {
      UILayout layout = this._scripts.get(script);
      xml.openElement("script");
      xml.attribute("src", script);
      // Scripts that locateFiles found in no layout are still listed, with #UNDEFINED# as their
      // layout.
      xml.attribute("layout", layout != null? layout.getKey() : "#UNDEFINED#");
      xml.closeElement();
    }
  }

// Helpers --------------------------------------------------------------------------------------

  private boolean isValidClass(String name) {
    try {
      Class.forName(name, false, this.getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException ex) {
      // Do nothing
    }
    return false;
  }

  private boolean loadURLMappingEntries(URLManagerLocal local) {
    boolean found = false;
    // Every entry with a matching component ID is appended; the result only tells whether at least
    // one matched.
    for (URLManagerLocal.URLMappingEntry e : local.entries()) {
      if (e.getComponent().getId().equals(this._component.getId())) {
        this._urls.add(e);
        found = true;
      }
    }
    return found;
  }

}
