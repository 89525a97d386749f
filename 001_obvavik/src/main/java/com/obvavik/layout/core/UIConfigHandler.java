package com.obvavik.layout.core;

import com.obvavik.common.xml.SAXErrorCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The base handler to process layout configuration documents.
 * 
 * @see UIConfigHandler13
 * 
 */
abstract class UIConfigHandler extends DefaultHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigHandler.class);

  /**
   * The UI model instance to map structures against.
   */
  private final UIModel _model;

  private final UIPatternRegistry _registry;

  /**
   * The error collector used to log any error/warning raising during processing.
   */
  private final SAXErrorCollector _collector;

  /**
   * The list of URL patterns for the current element, will be cleared after having been added. 
   */
  private final List<UIScopedPath> _urls = new ArrayList<>();
  
  /**
   * The set of URL patterns already associated with components.
   */
  private final Set<UIScopedPath> _uniqueURLs = new HashSet<>();

  /**
   * The list of opened elements
   */
  private final List<UIConfigHandler.Element> _elements = new ArrayList<>(8);
  
  /**
   * The locator to be used to set line numbers in warning messages.
   * 
   * Set by  {@link #setDocumentLocator(Locator)}.
   */
  private Locator locator;

  /**
   * Creates a new handler.
   * 
   * @param model     The UIModel instance to add structures to
   * @param registry  The registry to map components to URL patterns
   * @param collector The error collector
   */
  public UIConfigHandler(UIModel model, UIPatternRegistry registry, SAXErrorCollector collector) {
    this._model     = model;
    this._registry  = registry;
    this._collector = collector;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }
  
  /**
   * Adds the specified pattern to the list.
   * 
   * @param path The path to register a component to.
   */
  public void add(String path, Set<UIScope> scopes) {
    // One scoped path per scope. An empty set adds nothing.
    for (UIScope scope : scopes) {
      this._urls.add(new UIScopedPath(path, scope));
    }
  }
  
  /**
   * Restricts URLs checks within elements.
   */
  public void resetUniqueURLs() {
    // Called when blocks, pages or dialogs starts, so duplicate-URL warnings only compare paths
    // within the same group.
    this._uniqueURLs.clear();
  }

  /**
   * Adds a navigation menu to the UI model.
   * 
   * @param menu The menu to add
   */
  public void addToModel(UIMenu menu) {
    this._model.add(menu);
  }
  
  /**
   * Adds a block set to the UI model.
   * 
   * @param set The set to add
   */
  public void addToModel(UIBlockSet set) {
    this._model.add(set);
  }

  /**
   * Adds a CSP definition to the UI model.
   * 
   * @param csp The csp to add
   */
  public void addToModel(UIContentSecurityPolicy csp) {
    this._model.setContentSecurityPolicy(csp);
  }

  /**
   * Adds the specified component to the UI model.
   * 
   * <p>Also maps the component to the URL patterns and scopes
   * added to this handler.
   * 
   * @param component The component to add
   */
  public void addToModel(UIComponent component) {
    // Null is passed in when a builder could not be created, and it is ignored.
    if (component == null) return;
    // check components ids are unique
    if (this._model.hasComponent(component.getId())) {
      // The duplicate is not added, and its pending URLs are discarded.
      LOGGER.warn("A UI component has already been registered with the same ID {}", component.getId());
      this._urls.clear();
    } else {
      LOGGER.debug("Registering {}:{}", component.type(), component.getId());
      this._model.add(component);
      // register to all valid patterns
      for (UIScopedPath sp : this._urls) {
        // Only scopes the component can be used in are registered. The others are dropped when the
        // list is cleared below.
        if (component.useIn(sp.scope())) {
          // A repeated path and scope only logs a warning, and the component is still registered
          // for it.
          checkUnique(this._uniqueURLs, sp);
          this._registry.register(component, sp.path(), sp.scope());
        }
      }
      // URLs collected since the last component belong only to this one.
      this._urls.clear();
    }
  }

  // ----------------------------------------------------------------------------------------------

  @Override
  public final void fatalError(SAXParseException ex) throws SAXParseException {
    // Fatal errors are recorded the same way as ordinary errors.
    this._collector.error(ex);
  }

  @Override
  public final void error(SAXParseException ex) throws SAXParseException {
    this._collector.error(ex);
  }

  @Override
  public final void warning(SAXParseException ex) throws SAXParseException {
    this._collector.warning(ex);
  }
 
  /**
   * Add a new warning to the Error Collector.
   * 
   * @param message The warning message
   * 
   * @throws SAXException If thrown by the log(SAXParseException)
   */
  public void warning(String message) throws SAXException {
    // The locator supplies the current parse position. It is null if setDocumentLocator was never
    // called.
    SAXParseException warning = new SAXParseException(message, this.locator);
    warning(warning);
  }

  /**
   * Add a new warning to the Error Collector.
   * 
   * @param message The warning message
   * @param ex      The parsing exception
   * 
   * @throws SAXException If thrown by the log(SAXParseException)
   */
  public void warning(String message, Exception ex) throws SAXException {
    SAXParseException warning = new SAXParseException(message, this.locator, ex);
    warning(warning);
  }

  /**
   * @return <code>True</code> if an error has been recorded; <code>false</code> otherwise.
   */
  public final boolean hasError() {
    return this._collector.hasError();
  }

  /**
   * Pushes the specified element into the stack.
   * 
   * @param element The element to push
   */
  public final void push(UIConfigHandler.Element element) {
    this._elements.add(element);
  }

  /**
   * Removes the last element from the stack.
   */
  public final void pop() {
    // Calls must pair with push(); popping an empty stack throws IndexOutOfBoundsException.
    this._elements.remove(this._elements.size()-1);
  }

  /**
   * @param parent The parent element
   * @return <code>true</code> if the specified element is the parent in the current stack
   */
  public final boolean isChildOf(UIConfigHandler.Element parent) {
    if (this._elements.isEmpty()) return false;
    // Only the top of the stack is checked, so this tests for the direct parent, not any ancestor.
    // Identity comparison is enough for enum constants.
    return parent == this._elements.get(this._elements.size()-1);
  }

  // ----------------------------------------------------------------------------------------------

  /**
   * Logs a warning if another component has already been registered to the same URL;
   * otherwise adds the pattern to the set.
   * 
   * @param list The set of pattern already found
   * @param sp   The pattern to test
   */
  private static void checkUnique(Set<UIScopedPath> list, UIScopedPath sp) {
    // The first component mapped to a path and scope keeps it in the set. Later ones only trigger
    // a warning.
    boolean duplicate = list.contains(sp);
    if (duplicate) {
      LOGGER.warn("Another UI component is already mapped to {}", sp);
    } else {
      list.add(sp);
    }
  }

  /**
   * A tag interface for all possible element handled by the processor.
   */
  public interface Element {}

}
