package com.obvavik.layout.core;

import java.util.Collection;
import java.util.List;

/**
 * A <code>UIComponent</code> is a class that represents a single entity
 * (for example a page or a block).
 * 
 */
public interface UIComponent extends UIItem {
  
  /**
   * Return the Id.
   * @return the id
   */
  String getId();
  
  /**
   * @return The Component type
   */
  UIComponentType type();
  
  /**
   * @return The XSL Stylesheet id
   */
  String style();
  
  /**
   * @return The dialog template
   */
  String template();
  
  /**
   * @return the identifier of the shared UI component which is replaced by this UI component
   */
  String shared();
  
  /**
   * @return The list of HTTP Method accepted by this component (defaults to get and post methods)
   */
  Collection<String> acceptedMethods();

  /**
   * Checks whether the specified method is accepted by this component.
   * 
   * @param method The HTTP method being checked.
   * @return <code>true</code> if accepted; <code>false</code> otherwise.
   */
  boolean accepts(String method);
  
  /**
   * @return the list of Content/BlockSet/Block associated with the component
   */
  List<? extends UIContentDefinable> contents();
  
  /**
   * @return <code>true</code> if this component defines the content by itself.
   */
  boolean isDefined();
  
  /**
   * @return the list of a Content definitions associated with the component
   */
  List<UIContentDefinition> definitions();
  
  /**
   * @return the list of scripts e.g. client side JS required by this component
   */
  List<String> scripts();
  
  /**
   * @return <code>true</code> if the list of scripts specified by this component can be 
   *         chained with compatible scripts specified in a child component; 
   *         <code>false</code> otherwise.
   */
  boolean chainScripts();
  
  /**
   * @return <code>true</code> if this component has local variables
   */
  boolean hasVariable();
  
  /**
   * @param name  The name of the variable to retrieve.
   * @return the corresponding local variable
   */
  UIVariable getVariable(String name);

  /**
   * @return the collection of variables defined in this component
   */ 
  Collection<UIVariable> variables();
  
  /**
   * Retrieves the parameters defined to the specified block ID.
   * 
   * @param id  The ID of the block
   * 
   * @return The list of parameters or <code>null</code>
   */
  List<UIParameter> getParameters(String id);
}
