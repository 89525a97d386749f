package com.obvavik.layout.core;

import com.obvavik.common.util.ImmutableList;
import com.obvavik.common.xml.SAXErrorCollector;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAX content handler to process layout configuration documents.
 * 
 * <p>This handler creates and populate a UIModel instance containing the main UI components
 * such as pages, dialogs and blocks and basic configuration.
 * 
 */
final class UIConfigHandler13 extends UIConfigHandler {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigHandler13.class);

  // Currently accepted attributes --------------------------------------------

  private static final String ID      = "id";
  private static final String IDREF   = "idref";
  private static final String SCOPE   = "scope";
  private static final String NAME    = "name";
  private static final String ROLE    = "role";
  private static final String TITLE   = "title";
  private static final String PERMISSION = "permission";
  
  private static final String TRUE    = "true";

  /**
   * The Element enumeration to handle elements in a systematic way.
   * 
   * A unique element name is assigned to each constant.
   */
  private enum Element13 implements UIConfigHandler.Element {

    PARAMETER,

    // Common, shared definitions -----------------------------------------------------------

    URL,

    BLOCK_REF,
    BLOCKSET_REF,

    GENERATOR,
    SERVLET,

    // Pages, Dialogs and Blocks ------------------------------------------------------------

    PAGE,
    
    DIALOG,
    
    BLOCK,
    BLOCKSET,
    
    SCRIPT,
    
    VAR,
    MENU,
    LINK,

    PAGES,
    DIALOGS,
    BLOCKS,
    NAVIGATION,

    // Configurational elements -------------------------------------------------------------

    LAYOUT_CONFIG;

    private final String _name;

    private Element13() {
      // Element names are derived from the constant names, for example BLOCK_REF gives "block-ref"
      // and LAYOUT_CONFIG gives "layout-config".
      this._name = name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Exact, case-sensitive match. Since this is called on both start and end, an unknown element
     * is logged twice.
     */
    public static Element13 get(String name) {
      for (Element13 element : values()) {
        if (element._name.equals(name)) {
          return element;
        }
      }
      LOGGER.warn("Ignoring unrecognised element: {}", name);
      return null;
    }

    @Override
    public String toString() {
      return this._name;
    }

  }
  
  /** The builder for the current page */
  private transient UIPage.Builder _page;

  /** The builder for the current dialog */
  private transient UIDialog.Builder _dialog;

  /** The builder for the current block */
  private transient UIBlock.Builder _block;
  
  /** The builder for the current block set */
  private transient UIBlockSet.Builder _set;
  
  /** The current menu */
  private transient UIMenu.Builder _menu;

  /** The content definition for the current component */
  private transient UIContentDefinition.Builder _definition;

  /**
   * The id of the current block reference
   * <p>Cleared after the element has been closed.
   */
  private transient String _refId = null;

  /**
   * A list of parameter for a block within a page
   * <p>Cleared after the element has been closed.
   */
  private final ImmutableList.Builder<UIParameter> _refParams = new ImmutableList.Builder<>();

  /**
   * Creates a new handler.
   * 
   * @param model     The UIModel to add components to
   * @param registry  The registry to map components to URL patterns
   * @param collector The error collector
   */
  public UIConfigHandler13(UIModel model, UIPatternRegistry registry, SAXErrorCollector collector) {
    super(model, registry, collector);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    
    // Matched on localName, which SAX fills only when namespace processing is on.
    Element13 element = Element13.get(localName);
    // Unrecognised elements are never pushed, and endElement returns before popping them. Their
    // children therefore see the enclosing recognised element as parent, and the stack stays
    // balanced.
    if (element == null) return;

    switch (element) {

      /* Enclosed directly within document types */

      case LAYOUT_CONFIG:
        // We are only interested in children
        break;

      // Common definitions ---------------------------------------------------
      
      case URL:
        // Dropped in a block, page or dialog that could not be created, so the next one does not get it
        if (getComponentBuilder() != null) addURLToComponent(atts);
        break;

      case GENERATOR:
      case SERVLET:
        // Without attributes, _definition stays null. When the element ends, this turns off
        // definition chaining on the enclosing component.
        if (atts.getLength() != 0) {
          this._definition = makeDefinition(element, atts);
        }
        break;

      case SCRIPT:
        UIComponentBase.ComponentBuilder component = getComponentBuilder();
        // The src is recorded only while a page, block or dialog is being built. A missing src is
        // dropped by addScript.
        if (atts.getLength() != 0 && component != null) {
          component.addScript(atts.getValue("src"));
        }
        break;

      case BLOCK_REF:
      case BLOCKSET_REF:
        // Held until the matching end element consumes it.
        this._refId = atts.getValue(IDREF);
        break;

      case PARAMETER:
        UIParameter param = newParameter(atts);
        // The element is pushed only after this switch, so isChildOf checks the enclosing element.
        // Parameters in any other place are dropped.
        if (isChildOf(Element13.SERVLET) && this._definition != null) {
          this._definition.parameter(param);
        } else if (isChildOf(Element13.GENERATOR) && this._definition != null) {
          this._definition.parameter(param);
        } else if (isChildOf(Element13.BLOCK_REF)) {
          this._refParams.add(param);
        }
        break;

      // Pages and Dialogs ----------------------------------------------------

      case VAR:
        addVariableToComponent(atts);
        break;
      
      case BLOCK:
        this._block = makeBlock(atts);
        break;
        
      case DIALOG:
        this._dialog = makeDialog(atts);
        break;

      case PAGE:
        this._page = makePage(atts);
        break;
        
      case BLOCKSET:
        this._set = makeBlockSet(atts);
        break;
        
      case MENU:
        this._menu = makeMenu(atts);
        break;

      case LINK:
        if (this._menu != null)
          this._menu.addLink(makeLink(atts));
        break;

      case BLOCKS:
      case PAGES:
      case DIALOGS:
        // Each group of blocks, pages or dialogs checks URL uniqueness separately.
        resetUniqueURLs();
        break;

      // Other elements are discarded.
      
      default:
        // discard
    }
    
    // Pushed after the switch, so checks inside it see the parent rather than this element.
    push(element);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    
    Element13 element = Element13.get(localName);
    if (element == null) return;
    
    // Popped before the switch, so isChildOf checks below test the parent of the closing element.
    pop();

    switch (element) {

      case LAYOUT_CONFIG:
      case BLOCKS:
      case PAGES:
      case DIALOGS:
      case LINK:
      case PARAMETER:
        // Do nothing here
        break;

      // Common -----------------------------------------------------------------------------------

      case SERVLET:
      case GENERATOR:
        // Only a direct child of block, page or dialog is attached. Elsewhere the definition is
        // discarded.
        if (isChildOf(Element13.BLOCK) && this._block != null) {
          if (this._definition == null) {
            this._block.chainDefinitions(false);
          } else {
            this._block.addDefinition(this._definition.build());
          }
        } else if (isChildOf(Element13.PAGE) && this._page != null) {
          if (this._definition == null) {
            this._page.chainDefinitions(false);
          } else {
            this._page.addContentDefinition(this._definition.build());
          }
        } else if (isChildOf(Element13.DIALOG) && this._dialog != null) {
          if (this._definition == null) {
            this._dialog.chainDefinitions(false);
          } else {
            this._dialog.addContentDefinition(this._definition.build());
          }
        }
        // Always cleared, so a definition never carries over to the next generator or servlet.
        this._definition = null;
        break;

      case SCRIPT:
        UIComponentBase.ComponentBuilder builder = getComponentBuilder();
        if (builder != null) {
          // noScript turns chaining off only if no script has been added so far.
          builder.noScript();
        }
        break;
        
      case BLOCK_REF:
        // Add block to, either, the BlockSet or the Page builder to be registered later on.
        addBlockToPageOrSet();
        break;

      case BLOCKSET_REF:
        setBlockSetToPage();
        break;
      
      // Pages and Dialogs ------------------------------------------------------------------------

    
      case BLOCK:
        // The builder is null when creation failed, and the element is then skipped. Clearing it
        // lets getComponentBuilder fall through to other open builders.
        if (this._block != null)  {
          addToModel(this._block.build());
         this._block = null;
        }
        break;
        
      case DIALOG:
        if (this._dialog != null)  {
          addToModel(this._dialog.build());
          this._dialog = null;
        }
        break;

      case PAGE:
        if (this._page != null)  {
          addToModel(this._page.build());
          this._page = null;
        }
        break;

      case BLOCKSET:
        addToModel(this._set.build());
        this._set = null;
        break;

      case MENU:
        if (this._menu != null)  {
          addToModel(this._menu.build());
          this._menu = null;
        }
        break;

      case VAR:
        // Nothing to do here
        break;
        
      default:
        // pass
    }
  }

  // Content element handling methods -------------------------------------------------------------

  /**
   * Adds a URL invoke pattern to the list being mapped to a component.
   * 
   * @param atts The attributes specified on the <code>&lt;url&gt;</code> element.
   * 
   * @throws SAXException
   */
  private void addURLToComponent(Attributes atts) throws SAXException {
    final String path = atts.getValue("pattern");
    try {
      Set<UIScope> scopes = UIScope.toScopeSet(atts.getValue(SCOPE));
      add(path, scopes);
    } catch (IllegalArgumentException ex) {
      // With an invalid scope, no path is added for this url element.
      warning("The specified scope(s) is not valid: "+atts.getValue(SCOPE));
    }
  }
  
  /**
   * Adds a variable to a component being built.
   * 
   * @param atts The attributes specified on the <code>&lt;var&gt;</code> element.
   */
  private void addVariableToComponent(Attributes atts) {
    UIComponentBase.ComponentBuilder component = getComponentBuilder();
    if (component == null) return;
    UIVariable.Builder var = new UIVariable.Builder(atts.getValue(NAME));
    var.type(atts.getValue("type")).value(atts.getValue("value"));
    component.addVariable(var.build());
  }
  
  /**
   * Adds the reference to the Block to the BlockSet or the Page.
   */
  private void addBlockToPageOrSet() {
    // BlockSet
    if (this._set != null) {
      // An open block set takes precedence over an open page. If neither is open, the reference is
      // dropped.
      this._set.addBlock(this._refId);
      LOGGER.debug("Added referenced Block: {} to BlockSet: {}", this._refId, this._set.id());
    }
    // Page
    else if (this._page != null) {
      // Builds this reference's parameter list. The reset below leaves an empty list for the next
      // reference.
      this._page.addBlock(this._refId, this._refParams.build());
      LOGGER.debug("Added referenced Block: {} to Page: {}", this._refId, this._page.id());
    }
    // reset variables
    this._refId = null;
    // Reset in every case, so parameters never carry over to another reference.
    this._refParams.reset();
  }
  
  /**
   * Sets the reference to the BlockSet to the current Page.
   */
  private void setBlockSetToPage() {
    // Outside a page, the reference is ignored and _refId is left set until the next reference
    // replaces it.
    if (this._page == null) return;
    this._page.setBlockSet(this._refId);
    LOGGER.debug("Added referenced BlockSet:{} to Page:{}", this._refId, this._page.id());
    this._refId = null;
  }

  private UIParameter newParameter(Attributes atts) {
    UIParameterImpl.Builder builder = new UIParameterImpl.Builder(atts.getValue(NAME));
    // The "default" attribute becomes the fallback value.
    builder.value(atts.getValue("value")).fallback(atts.getValue("default"));
    return builder.build();
  }

  /**
   * Creates a new content definition using the specified element type and attributes.
   * 
   * @param element The element
   * @param atts    The XML attributes to define the content definition
   * 
   * @return The definition 
   */
  private static UIContentDefinition.Builder makeDefinition(Element13 element, Attributes atts) {
    // Any element other than generator is treated as a servlet.
    UIContentDefinition.Type type = element == Element13.GENERATOR ? UIContentDefinition.Type.GENERATOR : UIContentDefinition.Type.SERVLET;
    UIContentDefinition.Builder def = new UIContentDefinition.Builder(type, atts.getValue("class"));
    def.tunnel(atts.getValue("tunnel"));
    return def;
  }
  
  /**
   * Creates a new Block Set from the specified XML attributes.
   * 
   * @param atts The XML attributes to define the Block Set
   * 
   * @return The  Block Set builder
   */
  private static UIBlockSet.Builder makeBlockSet(Attributes atts) {
    return new UIBlockSet.Builder(atts.getValue(ID));
  }
  
  /**
   * Creates a new block from the specified XML attributes.
   * 
   * @param atts The XML attributes to define the block
   * 
   * @return The block builder
   * 
   * @throws SAXException
   */
  private UIBlock.Builder makeBlock(Attributes atts) throws SAXException {
    try {
      // The builder constructor rejects null or malformed IDs. The warning below is recorded and
      // null is returned, so the element's content is ignored.
      UIBlock.Builder block = new UIBlock.Builder(atts.getValue(ID));
      block.title(atts.getValue(TITLE));
      handleCommonAttributes(block, atts);
      return block;
    
    } catch (IllegalArgumentException ex) {
      warning("Block:"+atts.getValue(ID) + " could not be created", ex);
      return null;
    }
  }
  
  /**
   * Creates a new page from the specified XML attributes.
   * 
   * @param atts The XML attributes to define the page
   * 
   * @return The page builder
   * 
   * @throws SAXException
   */
  private UIPage.Builder makePage(Attributes atts) throws SAXException {
    try {
      UIPage.Builder page = new UIPage.Builder(atts.getValue(ID));
      page.title(atts.getValue(TITLE));
      handleCommonAttributes(page, atts);
      return page;
    
    } catch (IllegalArgumentException ex) {
      warning("Page:"+atts.getValue(ID) + " could not be created", ex);
      return null;
    }
  }

  /**
   * Creates a new dialog from the specified XML attributes.
   * 
   * @param atts The XML attributes to define the dialog
   * 
   * @return The dialog builder
   * 
   * @throws SAXException
   */
  private UIDialog.Builder makeDialog(Attributes atts) throws SAXException {
    try {
      UIDialog.Builder dialog = new UIDialog.Builder(atts.getValue(ID));
      dialog.title(atts.getValue(TITLE));
      handleCommonAttributes(dialog, atts);
      return dialog;
    
    } catch (IllegalArgumentException ex) {
      warning("Dialog:"+atts.getValue(ID) + " could not be created", ex);
      return null;
    }
  }
  
  /**
   * Creates a new navigation menu from the specified XML attributes.
   * 
   * @param atts The XML attributes to define the menu
   * 
   * @return The menu builder
   * 
   * @throws SAXException
   */
  private UIMenu.Builder makeMenu(Attributes atts) throws SAXException {
    try {
      UIMenu.Builder menu = new UIMenu.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      menu.permission(atts.getValue(PERMISSION));
      menu.scope(atts.getValue(SCOPE));
      menu.role(atts.getValue(ROLE));
      menu.behaviour(atts.getValue("behaviour"));
      return menu;
    } catch (IllegalArgumentException ex) {
      warning("Navigation menu could not be created.", ex);
      return null;
    }
  }
  
  private UILink makeLink(Attributes atts) throws SAXException {
    try {
      UILink.Builder link = new UILink.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      link.idRef(atts.getValue(IDREF));
      link.permission(atts.getValue(PERMISSION));
      link.scope(atts.getValue(SCOPE));
      link.role(atts.getValue(ROLE));
      String also = atts.getValue("also");
      if (also != null) {
        // Splits on runs of spaces and commas, so "a, b c" gives [a, b, c]. A leading separator
        // yields a leading empty string.
        link.also(also.split("[ ,]+"));
      }
      // Defaults to false by default
      if (TRUE.equals(atts.getValue("default"))) {
        link.isDefault(true);
      }
      // Defaults to false by default
      if (TRUE.equals(atts.getValue("optional"))) {
        link.isOptional(true);
      }
      return link.build();
    } catch (IllegalArgumentException ex) {
      warning("A Navigation link could not be created", ex);
      return null;
    }
  }
  
  /**
   * Process the style, permission and scope attributes from the specified element.
   * 
   * @param component The component builder to update
   * @param atts      The XML attributes
   */
  private static void handleCommonAttributes(UIComponentBase.ComponentBuilder component, Attributes atts) {
    // "style-id" sets both style and template. Without it, both stay equal to the component ID.
    String styleId = atts.getValue("style-id");
    if (styleId != null) {
      component.style(styleId);
      component.template(styleId);
    }
    component.permission(atts.getValue(PERMISSION));
    component.scope(atts.getValue(SCOPE));
  }
  
  /**
   * The order is page, then block, then dialog. When several builders are open, the page receives
   * scripts and variables.
   */
  private UIComponentBase.ComponentBuilder getComponentBuilder() {
    if (this._page != null)
      return this._page;
    if (this._block != null)
      return this._block;
    if (this._dialog != null)
      return this._dialog;
    return null;
  }
  
}
