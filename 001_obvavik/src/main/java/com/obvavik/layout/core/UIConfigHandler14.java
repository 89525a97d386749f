/*
 * Turns SAX events from a version 1.4 layout configuration into model objects: blocks, pages,
 * dialogs, block sets, navigation menus and a content security policy. startElement maps each
 * recognised tag to an Element14 value, opens the matching builder in a transient field and pushes
 * the element on the stack. endElement pops it, attaches finished nested pieces to the enclosing
 * builder and hands completed components to addToModel. Nested url, var and script elements go to
 * whichever component builder getComponentBuilder finds open. Each builder is reset to null when
 * its element closes, so its state lasts only across that element's children.
 */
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
 * The handler to parse UI components configuration file.
 * This handler supports version <b>1.4</b>.
 *
 */
final class UIConfigHandler14 extends UIConfigHandler {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigHandler14.class);

  /**
   * XML elements and attributes.
   */
  private static final String ID        = "id";
  private static final String IDREF     = "idref";
  private static final String SCOPE     = "scope";
  private static final String METHOD    = "method";
  private static final String NAME      = "name";
  private static final String ROLE      = "role";
  private static final String SHARED    = "shared";
  private static final String TITLE     = "title";
  private static final String PERMISSION = "permission";

  /**
   * Boolean attributes count as set only when they equal this exact string, so "TRUE" or "yes" are
   * read as false.
   */
  private static final String TRUE       = "true";

  /**
   * The element names.
   *
   */
  private enum Element14 implements UIConfigHandler.Element {
    /**
     * Tag names are derived from these constants, so renaming a constant changes the XML it
     * accepts, for example BLOCK_REF matches "block-ref" and CONTENT_SECURITY_POLICY matches
     * "content-security-policy".
     */
    PARAMETER, URL, BLOCK_REF, BLOCKSET_REF, GENERATOR, SERVLET, PAGE, DIALOG, BLOCK, BLOCKSET, SCRIPT, VAR, MENU, LINK,
    PAGES, DIALOGS, BLOCKS, NAVIGATION, CONTENT_SECURITY_POLICY, DIRECTIVE, LAYOUT_CONFIG;

    /**
     * Value for this element as used in XML.
     */
    private final String _name;

    /**
     * Creates a new element.
     */
    private Element14() {
      // Locale.ROOT keeps the lower-casing independent of the default locale, so "LINK" always
      // becomes "link" and never a dotless-i form.
      this._name = name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Returns the corresponding element.
     */
    public static Element14 get(String name) {
      for (Element14 element : values()) {
        if (element._name.equals(name))
          return element;
      }
      // A null result makes both SAX methods skip the element entirely.
      LOGGER.warn("Ignoring unrecognised element: {}", name);
      return null;
    }

    @Override
    public String toString() {
      return this._name;
    }
  }

  /**
   * Block reference in pages and block sets:
   * - id of the block
   * - list of parameters of the reference
   */
  private transient String _refId = null;
  /**
   * Gathers the parameter children of a block-ref; it is reset after each reference so parameters
   * never carry over to the next one.
   */
  private final ImmutableList.Builder<UIParameter> _refParams = new ImmutableList.Builder<>();

  /**
   * One builder per component kind, non-null only between the start and end of its element, and
   * left null when creation failed so nested content is ignored.
   */
  private transient UIPage.Builder _page;
  private transient UIDialog.Builder _dialog;
  private transient UIBlock.Builder _block;
  private transient UIBlockSet.Builder _set;
  private transient UIMenu.Builder _menu;
  private transient UIContentDefinition.Builder _definition;
  private transient UIContentSecurityPolicy.Builder _csp;

  /**
   * Creates a new parser using existing model.
   *
   * @param model     The model to use.
   * @param registry  The registry to use.
   * @param collector The error collector to use.
   */
  public UIConfigHandler14(UIModel model, UIPatternRegistry registry, SAXErrorCollector collector) {
    super(model, registry, collector);
  }

  // SAX methods ----------------------------------------------------------------------------------------------

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // An unknown element returns before push here and before pop in endElement, so the stack holds
    // only recognised elements and stays balanced.
    Element14 element = Element14.get(localName);
    if (element == null) return;
    switch (element) {

      case URL:
        // Dropped in a block, page or dialog that could not be created, so the next one does not get it
        if (getComponentBuilder() != null) addURLToComponent(atts);
        break;

      case GENERATOR:
      case SERVLET:
        // A generator or servlet with no attributes leaves _definition null, which endElement
        // reads as a request to turn off definition chaining.
        if (atts.getLength() != 0)
          this._definition = makeDefinition(element, atts);
        break;

      case SCRIPT:
        UIComponentBase.ComponentBuilder component = getComponentBuilder();
        if (atts.getLength() != 0 && component != null)
          component.addScript(atts.getValue("src"));
        break;

      case BLOCK_REF:
      case BLOCKSET_REF:
        // The id is kept until the matching end tag, where it is attached to the open page or
        // block set.
        this._refId = atts.getValue(IDREF);
        break;

      case PARAMETER:
        UIParameter p = newParameter(atts);
        // The current element is not pushed yet, so isChildOf tests its parent; a parameter under
        // none of these parents is built and then dropped.
        if (isChildOf(Element14.SERVLET) && this._definition != null) {
          this._definition.parameter(p);
        } else if (isChildOf(Element14.GENERATOR) && this._definition != null) {
          this._definition.parameter(p);
        } else if (isChildOf(Element14.BLOCK_REF)) {
          this._refParams.add(p);
        }
        break;

      case VAR:
        addVariableToComponent(atts);
        break;

      case BLOCK:
        // Holds null if the block could not be created, which also makes getComponentBuilder skip
        // it.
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
        // Links outside a menu, or inside a menu that failed to build, are ignored.
        if (this._menu != null)
          this._menu.addLink(makeLink(atts));
        break;

      case DIRECTIVE:
        addCSPDirective(atts);
        break;

      case CONTENT_SECURITY_POLICY:
        // A fresh builder per policy element; a directive that appears before it is rejected by
        // addCSPDirective.
        this._csp = new UIContentSecurityPolicy.Builder();
        break;

      case BLOCKS:
      case PAGES:
      case DIALOGS:
        // reset registered URLs
        resetUniqueURLs();
        break;

      default: break;
    }

    // push element in stack
    push(element);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    Element14 element = Element14.get(localName);
    if (element == null) return;
    // Popping first makes isChildOf below test the parent of the closing element, so for a
    // generator closed inside a page it sees PAGE.
    pop();
    switch (element) {

      case GENERATOR:
      case SERVLET:
        // The definition goes to the first open parent in the order block, page, dialog. For
        // example, an attribute-less generator inside a page leaves _definition null, so the page
        // gets chainDefinitions(false) instead of a definition.
        if (isChildOf(Element14.BLOCK) && this._block != null) {
          if (this._definition == null)
            this._block.chainDefinitions(false);
          else
            this._block.addDefinition(this._definition.build());
        } else if (isChildOf(Element14.PAGE) && this._page != null) {
          if (this._definition == null)
            this._page.chainDefinitions(false);
          else
            this._page.addContentDefinition(this._definition.build());
        } else if (isChildOf(Element14.DIALOG) && this._dialog != null) {
          if (this._definition == null)
            this._dialog.chainDefinitions(false);
          else
            this._dialog.addContentDefinition(this._definition.build());
        }
        // Cleared so the next generator or servlet does not inherit this one's parameters.
        this._definition = null;
        break;

      case SCRIPT:
        UIComponentBase.ComponentBuilder builder = getComponentBuilder();
        if (builder != null)
          builder.noScript();
        break;

      case BLOCK_REF:
        // The helper also clears the reference id and its parameters.
        addBlockToPageOrSet();
        break;

      case BLOCKSET_REF:
        setBlockSetToPage();
        break;

      case BLOCK:
        if (this._block != null) {
          // Building and clearing the field means content after this end tag no longer reaches the
          // block.
          addToModel(this._block.build());
          this._block = null;
        }
        break;

      case DIALOG:
        if (this._dialog != null) {
          addToModel(this._dialog.build());
          this._dialog = null;
        }
        break;

      case PAGE:
        if (this._page != null) {
          addToModel(this._page.build());
          this._page = null;
        }
        break;

      case BLOCKSET:
        addToModel(this._set.build());
        this._set = null;
        break;

      case MENU:
        if (this._menu != null) {
          addToModel(this._menu.build());
          this._menu = null;
        }
        break;

      case CONTENT_SECURITY_POLICY:
        addToModel(this._csp.build());
        this._csp = null;
        break;

      default: break;
    }

  }

  // Private helper --------------------------------------------------------------------------------------------

  private void addCSPDirective(Attributes atts) throws SAXException {
    // A directive needs an enclosing policy, a valid name and a valid value; the name is checked
    // first, so a bad name reports only the name and the directive is skipped with a warning.
    if (this._csp != null) {
      String name = atts.getValue(NAME);
      if (UIContentSecurityPolicy.isValidName(name)) {
        String value = atts.getValue("value");
        if (UIContentSecurityPolicy.isValidValue(value)) {
          this._csp.addDirective(name, value);
        } else {
          warning("The CSP directive value must match [!-~\\x20]+ and cannot contain ';' or ','");
        }
      } else {
        warning("The CSP directive name must match [a-z0-9-]+ (lower-case only)");
      }
    } else {
      warning("The CSP directive must be enclosed in 'content-security-policy'");
    }
  }

  private void addURLToComponent(Attributes atts) throws SAXException {
    String path = atts.getValue("pattern");
    try {
      // An invalid scope string raises IllegalArgumentException, which becomes a warning, and the
      // URL is not added.
      Set<UIScope> scopes  = UIScope.toScopeSet(atts.getValue(SCOPE));
      add(path, scopes);
    } catch (IllegalArgumentException ex) {
      warning("The specified scope(s) is not valid: " + atts.getValue(SCOPE));
    }
  }

  private void addVariableToComponent(Attributes atts) {
    UIComponentBase.ComponentBuilder component = getComponentBuilder();
    // Variables outside any open page, block or dialog are dropped.
    if (component != null) {
      UIVariable.Builder var = new UIVariable.Builder(atts.getValue(NAME));
      var.type(atts.getValue("type"))
        .value(atts.getValue("value"));
      component.addVariable(var.build());
    }
  }

  /**
   * Adds referenced block to page or blockset being built.
   */
  private void addBlockToPageOrSet() {
    // When a block set and a page are both open, the block set receives the reference.
    if (this._set != null) {
      this._set.addBlock(this._refId);
      LOGGER.debug("Added referenced Block: {} to BlockSet: {}", this._refId, this._set.id());
    } else if (this._page != null) {
      this._page.addBlock(this._refId, this._refParams.build());
      LOGGER.debug("Added referenced Block: {} to Page: {}", this._refId, this._page.id());
    }
    this._refId = null;
    // Resetting the shared builder readies it for the next block-ref.
    this._refParams.reset();
  }

  /**
   * Adds referenced blockset to page being built.
   */
  private void setBlockSetToPage() {
    // A blockset-ref outside a page has no effect.
    if (this._page == null) return;
    this._page.setBlockSet(this._refId);
    LOGGER.debug("Added referenced BlockSet:{} to Page:{}", this._refId, this._page.id());
    this._refId = null;
  }

  // Helpers: real objects factory methods

  /**
   * Creates a new parameter from the specified attributes.
   */
  private UIParameter newParameter(Attributes atts) {
    UIParameterImpl.Builder p = new UIParameterImpl.Builder(atts.getValue(NAME));
    // The "default" attribute becomes the parameter's fallback.
    p.value(atts.getValue("value"))
      .fallback(atts.getValue("default"));
    return p.build();
  }

  /**
   * Creates a new definition (generator or servlet) from the specified attributes.
   */
  private static UIContentDefinition.Builder makeDefinition(Element14 element, Attributes atts) {
    // Only generator and servlet reach this method, so anything that is not GENERATOR is treated
    // as a servlet.
    UIContentDefinition.Type type = element == Element14.GENERATOR? UIContentDefinition.Type.GENERATOR : UIContentDefinition.Type.SERVLET;
    UIContentDefinition.Builder b = new UIContentDefinition.Builder(type, atts.getValue("class"));
    // Tunnelling is on only when the attribute is exactly "true".
    b.tunnel(atts.getValue("tunnel"));
    return b;
  }

  /**
   * Creates a new empty block set.
   */
  private static UIBlockSet.Builder makeBlockSet(Attributes atts) {
    return new UIBlockSet.Builder(atts.getValue(ID));
  }

  /**
   * Creates a new block from the specified attributes.
   */
  private UIBlock.Builder makeBlock(Attributes atts) throws SAXException {
    try {
      UIBlock.Builder block = new UIBlock.Builder(atts.getValue(ID));
      block.title(atts.getValue(TITLE));
      handleCommonAttributes(block, atts);
      return block;
    } catch (IllegalArgumentException ex) {
      // Bad attributes surface as IllegalArgumentException; the warning is recorded and null
      // returned so parsing continues.
      warning("Block:" + atts.getValue(ID) + " could not be created", ex);
    }
    return null;
  }

  /**
   * Creates a new page from the specified attributes.
   */
  private UIPage.Builder makePage(Attributes atts) throws SAXException {
    try {
      UIPage.Builder page = new UIPage.Builder(atts.getValue(ID));
      page.title(atts.getValue(TITLE));
      handleCommonAttributes(page, atts);
      return page;
    } catch (IllegalArgumentException ex) {
      warning("Page:" + atts.getValue(ID) + " could not be created", ex);
    }
    return null;
  }

  /**
   * Creates a new dialog from the specified attributes.
   */
  private UIDialog.Builder makeDialog(Attributes atts) throws SAXException {
    try {
      UIDialog.Builder dialog = new UIDialog.Builder(atts.getValue(ID));
      dialog.title(atts.getValue(TITLE));
      handleCommonAttributes(dialog, atts);
      return dialog;
    } catch (IllegalArgumentException ex) {
      warning("Dialog:" + atts.getValue(ID) + " could not be created", ex);
    }
    return null;
  }

  /**
   * Creates a new menu from the specified attributes.
   */
  private UIMenu.Builder makeMenu(Attributes atts) throws SAXException {
    try {
      // Menus are keyed by the name attribute rather than an id.
      UIMenu.Builder menu = new UIMenu.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      menu.permission(atts.getValue(PERMISSION));
      menu.scope(atts.getValue(SCOPE));
      menu.role(atts.getValue(ROLE));
      menu.behaviour(atts.getValue("behaviour"));
      return menu;
    } catch (IllegalArgumentException ex) {
      warning("Navigation menu could not be created.", ex);
    }
    return null;
  }

  /**
   * Creates a new link from the specified attributes.
   */
  private UILink makeLink(Attributes atts) throws SAXException {
    try {
      UILink.Builder link = new UILink.Builder(atts.getValue(NAME), atts.getValue(TITLE));
      link.idRef(atts.getValue(IDREF));
      link.permission(atts.getValue(PERMISSION));
      link.scope(atts.getValue(SCOPE));
      link.role(atts.getValue(ROLE));
      String also = atts.getValue("also");
      if (also != null)
        link.also(also.split("[ ,]+"));
      if (TRUE.equals(atts.getValue("default")))
        link.isDefault(true);
      if (TRUE.equals(atts.getValue("optional")))
        link.isOptional(true);
      return link.build();
    } catch (IllegalArgumentException ex) {
      warning("A Navigation link could not be created", ex);
    }
    return null;
  }

  /**
   * Handles common attributes.
   *
   * @param component   The component to set common properties to.
   * @param atts        The attributes.
   */
  private static void handleCommonAttributes(UIComponentBase.ComponentBuilder component, Attributes atts) {
    String styleId = atts.getValue("style-id");
    if (styleId != null) {
      // The style id doubles as the template name.
      component.style(styleId);
      component.template(styleId);
    }
    String methods = atts.getValue(METHOD);
    if (methods != null && methods.length() > 0)
      component.methods(methods.toLowerCase().split("\\W+"));
    component.shared(atts.getValue(SHARED));
    component.permission(atts.getValue(PERMISSION));
    component.scope(atts.getValue(SCOPE));
  }

  /**
   * @return The component builder for the current element.
   */
  private UIComponentBase.ComponentBuilder getComponentBuilder() {
    // A page takes priority, then a block, then a dialog.
    if (this._page != null) return this._page;
    if (this._block != null) return this._block;
    if (this._dialog != null) return this._dialog;
    return null;
  }

}
