package com.obvavik.layout.developer;

import com.obvavik.layout.UIModelManager;
import com.obvavik.layout.UIModelManagerFactory;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIParameter;
import com.obvavik.layout.core.UIResourceGetter;
import com.obvavik.layout.core.UIScope;
import com.obvavik.layout.url.URLManager;
import com.obvavik.layout.url.URLManagerLocal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.obvavik.furi.URIPattern;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class used to analyse the components a local layout defines.
 *
 * <h3>Templates/Styles/Scripts</h3>
 * <p>Both the resolved layout file and its 'override' state are captured as well.</p>
 *
 *
 * @see AnalyzableBlock
 * @see AnalyzablePage
 */
public abstract class AnalyzableComponent<T extends UIComponent> implements XMLWritable {

  private final T _component;

  private final List<URIPattern> _patterns                            = new ArrayList<URIPattern>();
  private final List<URLManagerLocal.URLMappingEntry> _urls           = new ArrayList<URLManagerLocal.URLMappingEntry>();
  private       UILayout              _url                             = null;
  private final UILayout              _defined;
  private final UILayout              _used;
  private       UILayout              _template                        = null;
  private       UILayout              _style                           = null;
  private final Map<String, UILayout> _scripts                         = new Hashtable<String, UILayout>();

  private       UILayout                   _origin                      = null;
  private       UILayout                   _content                     = null;
  private final List<UIContentDefinition> _definitions                 = new ArrayList<UIContentDefinition>();


  /**
   * defined is the layout the component was read from; used is the local layout whose URL mappings
   * are checked first.
   */
  public AnalyzableComponent(T component, UILayout defined, UILayout used) {
    this._component = component;
    this._defined = defined;
    this._used = used;
  }

  /**
   * Return the actual resolved component.
   *
   * @return resolved component.
   */
  public final T getComponent() {
    return this._component;
  }

  /**
   * The local layout used to analyze this component.
   *
   * @return local layout.
   */
  public final UILayout getUsed() {
    return this._used;
  }

  /**
   * The origin of the component, that is in the reference or user layout?
   *
   * @return The origin of this component.
   */
  public final UILayout getOrigin() {
    return this._origin;
  }

  /**
   * @return does this component specify a template (not necessarily resolved)?
   */
  public final boolean hasTemplate() {
    return this._template != null;
  }

  /**
   * @return does this specify one of more URI pattern for this component (not necessarily resolved)?
   */
  public final boolean hasPatterns() {
    return this._patterns.size() > 0;
  }

  /**
   * @return the content process definitions for this component.
   */
  public final List<UIContentDefinition> getDefinitions() {
    return this._definitions;
  }

  public final UILayout getDefinitionsLayout() {
    return this._content;
  }

  /**
   * Locate the relevant files.
   *
   * @param webapp The webapp folder.
   * @param start  The layout to start with.
   */
  public final void locateFiles(File webapp, UILayout start) {
    // identify where that template is defined
    for (UILayout layout : start.getChain()) {
      // The chain is walked nearest first, so the null checks below keep the first layout holding
      // each file and ignore later ones.
      UIResourceGetter finder = new UIResourceGetter(layout, webapp);
      // template?
      File t = finder.getTemplate(this._component);
      // Template paths are files under the owner directory. Style and script paths are web paths
      // and need the webapp folder as their base.
      if (t.exists()) {
        if (this._template == null)
          this._template = layout;
      }
      // style?
      File s = new File(webapp, finder.getStyle(this._component));
      if (s.exists()) {
        if (this._style == null)
          this._style = layout;
      }
      for (String script : this._component.scripts()) {
        File x = new File(webapp, finder.getScript(script));
        if (x.exists()) {
          if (this._scripts.get(script) == null)
            this._scripts.put(script, layout);
        }
      }
    }
  }

  /**
   * Analyze
   *
   * @param factory The analysis manager factory used to store information on the current analysis.
   */
  public abstract void analyze(UIModelManagerFactory factory);

  /**
   * @return <code>true</code> if this component is declared in the referenced layout;
   *         <code>false</code> otherwise.
   */
  public abstract boolean isOverride();

  /**
   * @return <code>true</code> if this component does not have the recommended attributes set;
   *         <code>false</code> otherwise.
   */
  public abstract boolean hasError();

  /**
   * @return <code>true</code> if this component has either template, style or content set in a
   *         layout other than its origin, or is defined in a layout other than its origin;
   *         <code>false</code> otherwise.
   */
  public final boolean isBasicOverride() {
    // not defined well?
    if (!UILayout.equalKeys(this._defined, this._origin)) return true;
    // has template?
    if (this._template != null && !UILayout.equalKeys(this._template, this._origin)) return true;
    // has style?
    if (this._style != null && !UILayout.equalKeys(this._style, this._origin)) return true;
    // has definitions?
    if (this._content != null && !UILayout.equalKeys(this._content, this._origin)) return true;
    return false;
  }

  protected final void analyzeContent(UIModelManagerFactory factory) {
    // The component's own definitions take precedence; the chain loop only fills the content
    // layout if it is still null.
    if (this._component.isDefined()) {
      this._content = this._defined;
      this._definitions.addAll(this._component.definitions());
    }
    // identify where that component is originally defined
    for (UILayout layout : this._defined.getChain()) {
      // Every match overwrites the origin, so it ends as the farthest layout in the chain that
      // declares this id.
      UIComponent c = factory.getManager(layout).getModel().getComponent(this._component.getId());
      if (c != null) {
        if (c.isDefined() && this._content == null) {
          this._content = layout;
          this._definitions.addAll(c.definitions());
        }
        this._origin = layout;
      }
    }
    // URL patterns
    UIModelManager manager = factory.getManager(getUsed());
    URLManager urls = (URLManager) manager.getPatternLookup();
    boolean isLocal = loadURLMappingEntries(urls.getLocal());
    // Local mappings win. Only when none name this component are the chain's entries loaded, and
    // those are attributed to the origin.
    if (isLocal) {
      this._url = this._used;
    } else {
      loadURLMappingEntries(urls.getChain());
      this._url = this._origin;
    }
    // Patterns come from the whole lookup, whichever branch above matched.
    this._patterns.addAll(urls.patterns(this._component));
  }

  /**
   * analyzeContent must run first, because the origin's key is read unconditionally.
   */
  public final void toCoreAttributeXML(XMLWriter xml) throws IOException {
    xml.attribute("id", this._component.getId());
    xml.attribute("has-group", Boolean.toString(this._component.isGroupSpecific()));
    StringBuilder scopes = new StringBuilder();
    for (UIScope scope : UIScope.values()) {
      if (this._component.useIn(scope)) {
        scopes.append(scope.toString()).append(',');
      }
    }
    // Drops the trailing comma. The component must be usable in at least one scope, or
    // substring(0, -1) throws.
    xml.attribute("scope", scopes.substring(0, scopes.length()-1));
    xml.attribute("layout", this._defined.getKey());
    if (this._component.permission() != null)
      xml.attribute("permission", this._component.permission());
    xml.attribute("origin", this._origin.getKey());
    if (hasError())
      xml.attribute("error", "true");
    if (isOverride())
      xml.attribute("override", "true");
  }

  public final void toTemplateXML(XMLWriter xml) throws IOException {
    if (this._template != null) {
      xml.openElement("template");
      xml.attribute("id", this._component.template());
      xml.attribute("layout", this._template.getKey());
      // Override means the file was found in a layout other than the one the component originates
      // from.
      if (!UILayout.equalKeys(this._template, this._origin))
        xml.attribute("override", "true");
      xml.closeElement();
    } else {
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
      if (!UILayout.equalKeys(this._style, this._origin))
        xml.attribute("override", "true");
      xml.closeElement();
    }
  }

  public final void toPatternsXML(XMLWriter xml) throws IOException {
    if (this._patterns == null || this._patterns.size() == 0) {
      xml.emptyElement("no-url");
    } else {
      for (URIPattern p : this._patterns) {
        xml.openElement("url");
        xml.attribute("path", p.toString());
        // All patterns share one layout attribute, taken from where the mappings were found.
        xml.attribute("layout", this._url.getKey());
        if (!UILayout.equalKeys(this._url, this._origin)) {
          xml.attribute("override", "true");
        }
        // Collects the scopes of the loaded mappings whose pattern equals this one.
        List<UIScope> list = new ArrayList<UIScope>();
        for (URLManagerLocal.URLMappingEntry e : this._urls) {
          if (e.getPattern().equals(p)) {
            list.add(e.getScope());
          }
        }
        xml.attribute("scope", UIScope.toString(list));
        // check if group-specific
        boolean specific = false;
        // The pattern is marked scope-specific when the declared scopes and the mapped scopes
        // disagree for any scope.
        for (UIScope scope : UIScope.values()) {
          if (this._component.useIn(scope) != list.contains(scope)) {
            specific = true;
          }
        }
        if (specific)
          xml.attribute("scope-specific", "true");
        xml.closeElement();
      }
    }

  }

  public final void toContentProcessXML(XMLWriter xml, UIContentDefinition def, UILayout layout) throws IOException {
    // The element name is the lower-cased definition type.
    String type = def.type().toString().toLowerCase();
    xml.openElement(type, true);
    xml.attribute("class", def.name());
    if (!isValidClass(def.name())) {
      xml.attribute("error", "#NOT_FOUND#");
    }
    xml.attribute("layout", layout.getKey());
    // Override compares the content layout with the origin, not with the layout argument.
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
      if (p.fallback() != null)
        xml.attribute("default", p.fallback());
      xml.closeElement();
    }
    xml.closeElement();
  }

  public final void toScriptsXML(XMLWriter xml) throws IOException {
    for (String script : this._component.scripts()) {
      UILayout layout = this._scripts.get(script);
      xml.openElement("script");
      xml.attribute("src", script);
      // A script found in no layout is written with the layout "#UNDEFINED#".
      xml.attribute("layout", layout != null? layout.getKey() : "#UNDEFINED#");
      xml.closeElement();
    }
  }

  private boolean isValidClass(String name) {
    try {
      // Passing false checks that the class exists without running its static initializers.
      Class.forName(name, false, this.getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException ex) {
      return false;
    }
  }

  /**
   * Adds every entry mapped to this component's id and reports whether any matched.
   */
  private boolean loadURLMappingEntries(URLManagerLocal local) {
    boolean found = false;
    for (URLManagerLocal.URLMappingEntry e : local.entries()) {
      if (e.getComponent().getId().equals(this._component.getId())) {
        this._urls.add(e);
        found = true;
      }
    }
    return found;
  }


}
