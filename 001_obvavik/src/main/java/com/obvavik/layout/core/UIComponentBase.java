package com.obvavik.layout.core;

import com.obvavik.common.util.ImmutableList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract implementation of UI Component.
 * 
 * <p>This class is package protected so it's not accessed or used outside of this package.
 * 
 */
abstract class UIComponentBase extends UIItemBase implements UIItem, UIComponent {

  private static final Map<String, UIVariable> NO_VARIABLE = Collections.emptyMap();

  /**
   * Lower case, because accepts() lower-cases its argument before comparing.
   */
  private static final Collection<String> DEFAULT_METHODS = 
    ImmutableList.of(Arrays.asList("get", "post"));

  /** The ID for this UI Component */
  private final String _id;

  /** The style id (i.e. filename without xsl extension) to compile the page or dialog into HTML */
  private final String _style;

  /**
   * The template file name for this dialog
   * <p>This is the template for dialogs only
   */
  private final String _template;

  /** The local variables for this UI Component */
  private final Map<String, UIVariable> _vars;

  /** The list of JavaScript files required (relative to resources) */
  private final List<String> _scripts;

  /** This component replaces a shared component */
  private final String _shared;

  private final Collection<String> _methods;

  /** Whether the definition specified in this component can be chained with those specified in child components */
  private final boolean chainDefinitions;
  
  /** Whether the scripts specified in this component can be combined with those specified in child components */
  private final boolean chainScripts;

  /**
   * Constructor for builder.
   * 
   * @param builder The builder
   */
  public UIComponentBase(ComponentBuilder builder) {
    super(builder);
    this._id = builder._id;
    // Template and style fall back to the component ID. handleCommonAttributes sets both from
    // "style-id" when that attribute is present.
    this._template = builder.template != null? builder.template : builder._id;
    this._style = builder.style != null? builder.style : builder._id;
    this._shared = builder.shared;
    this.chainDefinitions = builder.chainDefinitions;
    this.chainScripts = builder.chainScripts;
    // Wraps the builder's LinkedHashMap, so variables() keeps declaration order. An empty map is
    // replaced by the shared constant.
    this._vars = builder._vars.size() > 0? Collections.unmodifiableMap(builder._vars) : NO_VARIABLE;
    // When methods() was never called, GET and POST are accepted. Given methods are stored as
    // passed, but accepts() compares lower case, so only lower-case entries can match.
    this._methods = builder.methods != null? ImmutableList.of(builder.methods) : DEFAULT_METHODS;
    this._scripts = builder._scripts.build();
  }

  @Override
  public final String getId() {
    return this._id;
  }

  @Override
  public final String style() {
    return this._style;
  }

  @Override
  public final String template() {
    return this._template;
  }

  @Override
  public final List<String> scripts() {
    return this._scripts;
  }
  
  public final boolean chainDefinitions() {
    return this.chainDefinitions;
  }
  
  @Override
  public final boolean chainScripts() {
    return this.chainScripts;
  }
  
  @Override
  public final UIVariable getVariable(String name) {
    return this._vars.get(name);
  }

  @Override
  public Collection<String> acceptedMethods() {
    return this._methods;
  }
  
  @Override
  public boolean accepts(String method) {
    // The method must not be null. "GET" is lower-cased to "get" before the lookup.
    return this._methods.contains(method.toLowerCase());
  }

  @Override
  public String shared() {
    return this._shared;
  }

  @Override
  public final boolean hasVariable() {
    return !this._vars.isEmpty();
  }

  @Override
  public final Collection<UIVariable> variables() {
    return this._vars.values();
  }

  @Override
  public final String toString() {
    // For example "Block:myblock", using the capitalised type name.
    return type().toString()+ ':' +this._id;
  }

  /**
   * Abstraction of the part of the builder that deal with elements and attributes common to
   * UI components: i.e. template, style, scripts, variables and accepted HTTP methods.
   */
  static abstract class ComponentBuilder extends UIItemBase.ItemBuilder {

    /** The ID for this UI Component */
    private final String _id;

    /** The style id (i.e. filename without xsl extension) to compile the page or dialog into HTML */
    private String style;

    /** The template file name for this dialog */
    private String template;

    /** The local variables for this UI Component */
    private final Map<String, UIVariable> _vars = new LinkedHashMap<>();

    /** The list of JavaScript files required for JS widgets */
    private final ImmutableList.Builder<String> _scripts = new ImmutableList.Builder<String>();

    /** This is a replacement for a shared component */
    private String shared;
    
    /**
     * Whether the definition specified in this component can be chained with those specified in child components.
     * 
     * <p>Default is <code>true</code>
     */
    private boolean chainDefinitions = true;
    
    /**
     * Whether the scripts specified in this component can be combined with those specified in child components.
     * 
     * <p>Note that only compatible scripts are added, so this does not necessarily imply that
     *    all script will be added.
     * <p>Default is <code>true</code>
     */
    private boolean chainScripts = true;
    
    /**
     * The list of methods accepted.
     */
    private List<String> methods;
    
    /**
     * Creates a packaged protected builder for the specified component ID.
     * 
     * @param id The ID for the component
     * 
     * @throws IllegalArgumentException If the specified ID is invalid
     */
    public ComponentBuilder(String id) throws IllegalArgumentException {
      if (id == null) 
        throw new IllegalArgumentException("The UI Component must be assigned an ID.");
      // The ID must start with a letter, followed by letters, digits, '-' or '_'. "my-block_2"
      // passes, while "2block" and "my.block" are rejected.
      if (!id.matches("[A-Za-z][A-Za-z0-9\\-\\_]*"))
        throw new IllegalArgumentException("The UI Component ID does not follow the [A-Za-z][A-Za-z0-9\\-\\_]* pattern.");
      this._id = id;
      // The template defaults to the ID until template() replaces it.
      this.template = id;
    }

    public String id() {
      return this._id;
    }
    
    public final void style(String style) {
      this.style = style;
    }

    public final void template(String template) {
      this.template = template;
    }
    
    public final void chainDefinitions(boolean yes) {
      this.chainDefinitions = yes;
    }

    /**
     * Called at the end of each script element. Chaining is turned off only if no script has been
     * added yet, so an empty script element placed first stops scripts being chained from child
     * components.
     */
    public final void noScript() {
      if (this._scripts.isEmpty()) {
        this.chainScripts = false;
      }
    }
    public final void addScript(String src) {
      // A null src is ignored, and a repeated src is added only once.
      if (src == null) return;
      if (!this._scripts.contains(src)) {
        this._scripts.add(src);
      }
    }

    public void addVariable(UIVariable var) {
      // A second variable with the same name replaces the first but keeps the first one's position
      // in the map.
      this._vars.put(var.name(), var);
    }

    public void shared(String shared) {
      this.shared = shared;
    }
    
    public void methods(String ... methods) {
      // Fixed-size list backed by the varargs array.
      this.methods = Arrays.asList(methods);
    }

    /**
     * Return the specified list as is or an empty immutable list if the list is null or empty.
     * 
     * @see ImmutableList#empty()
     * 
     * @param params The list of parameters
     * 
     * @return the list of parameters
     */
    protected static List<UIParameter> filterEmpty(List<UIParameter> params) {
      // An ImmutableList is returned as is, even when empty.
      if (params instanceof ImmutableList) return params;
      if (params == null || params.isEmpty()) return ImmutableList.empty();
      return params;
    }

  }
}
