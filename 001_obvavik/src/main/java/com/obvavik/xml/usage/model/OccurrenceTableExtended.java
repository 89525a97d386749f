/*
 * Counts keys with extended items whose value, parent and qualifier come from the key's first
 * addition only.
 */
package com.obvavik.xml.usage.model;

public class OccurrenceTableExtended  extends OccurrenceTable {
  
  public void addOccurrence(String key, long id, String value, String parent, String qualifier) {
    // A key first added through the inherited methods fails this cast.
    OccurrenceItemExtended item = (OccurrenceItemExtended) getItems().get(key);
    if (item == null) {
      item = new OccurrenceItemExtended(key, value, parent, qualifier);
      getItems().put(key, item);
    }
    super.addOccurrence(item, id);
  }

}
