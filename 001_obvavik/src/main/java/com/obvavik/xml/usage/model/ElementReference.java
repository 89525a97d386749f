/*
 * Sorts element names into six categories, finding a name's category by searching each constant's
 * semicolon-separated list and falling back to OTHER.
 */
package com.obvavik.xml.usage.model;

import java.util.Arrays;

public enum ElementReference {
  
  STRUCTURAL(1, "Structural", "document;fragment;media-fragment;properties-fragment;section;toc;xref-fragment"),
  METADATA(2, "Metadata", "author;compare;compareto;content;description;diff;displaytitle;documentinfo;fragmentinfo;labels;locator;note;notes;reversexref;reversexrefs;uri;version;versions"),
  BLOCK_LEVEL(3, "Block level", "block;blockxref;caption;cell;hcell;heading;item;list;nlist;para;preformattable"),
  CHARACTER_STYLE(4, "Character-style", "anchor;bold;br;image;inline;italic;link;monospace;sub;sup;underline;xref"),
  CONTEXT_SPECIFIC(5, "Context-specific", "col;property;row;tocref;value"),
  OTHER(6, "Other", "");
    
  
  private int id;
  private String name;
  private String[] belongings;
  
  private ElementReference(int id, String name, String belongings) {
    this.id = id;
    this.name = name;
    // Arrays.binarySearch below needs each list in ascending order, as every list here is written;
    // an entry out of order may not be found.
    this.belongings = belongings.split(";");
  }
  
  public static ElementReference getByBelongings(String belongings) {
    for (ElementReference reference : ElementReference.values()) {
      // The name is lowercased before the search and constants are tried in declaration order, so
      // "Para" returns BLOCK_LEVEL.
      int position = Arrays.binarySearch(reference.belongings, belongings.toLowerCase());
      if (position > -1) {
        return reference;
      }
    }
    return OTHER;
  }
  
  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String[] getBelongings() {
    return belongings;
  }
}
