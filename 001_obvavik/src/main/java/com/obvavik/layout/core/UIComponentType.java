package com.obvavik.layout.core;

import java.util.Locale;

/**
 * A simple enum used to define the type of UI component.
 */
public enum UIComponentType {

  /** A page of blocks */
  PAGE("Page"),
  
  /** A simple block */
  BLOCK("Block"),
  
  /** A page or block representing a dialog box */ 
  DIALOG("Dialog");
  
  private final String _string;
  private final String _lowerCase;
  
  UIComponentType(String s) {
    this._string = s;
    // Lower case is computed once, so "Dialog" gives "dialog". toString() keeps the capitalised
    // form.
    this._lowerCase = s.toLowerCase(Locale.ROOT);
  }
  
  /**
   * Returns the lower case name of the type.
   * 
   * @return The type in lower case.
   */
  public String lowerName() {
    return this._lowerCase;
  }
  
  @Override
  public String toString() {
    return this._string;
  }
}
