/*
 * Counts occurrences of a key and, beneath it, a tree of nested keys, each node counting how often
 * the path down to it was added; the LinkedHashMap keeps children in the order they first
 * appeared.
 */
package com.obvavik.xml.usage.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeOccurrenceItem extends OccurrenceItemAbstract<String, CompositeOccurrenceItem> {
  
  private Map<String, CompositeOccurrenceItem> interconnectedItems;  
  
  public CompositeOccurrenceItem(String id) {
    setId(id);
    setOccurrence(0);
    setInterconnectedItems(new LinkedHashMap<String, CompositeOccurrenceItem>());
  }
  
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public void addOccurrence(String... interconnectedItemsIds) {
    // Increments occurrence
    setOccurrence(getOccurrence() + 1);
    
    // One call adds one to this node and to each node along the given path, creating missing
    // nodes: ("a","b") raises this item, its child "a" and that child's child "b" by one each. A
    // null id ends the path there, and the tail copied from a one-element array is empty, which
    // stops the recursion.
    if (interconnectedItemsIds != null && interconnectedItemsIds.length > 0) {
      String interconnectedItemsId = interconnectedItemsIds[0];
      if (interconnectedItemsId != null) {
        // Gets or creates a sub table
        CompositeOccurrenceItem interconnectedItem = getInterconnectedItems().get(interconnectedItemsId);
        
        if (interconnectedItem != null) {
          interconnectedItem.addOccurrence(Arrays.copyOfRange(interconnectedItemsIds, 1, interconnectedItemsIds.length));
        } else {
          interconnectedItem = new CompositeOccurrenceItem(interconnectedItemsId);
          interconnectedItem.addOccurrence(Arrays.copyOfRange(interconnectedItemsIds, 1, interconnectedItemsIds.length));
          getInterconnectedItems().put(interconnectedItemsId, interconnectedItem);
        }
      }
    }
  }

  public Map<String, CompositeOccurrenceItem> getInterconnectedItems() {
    return interconnectedItems;
  }

  public void setInterconnectedItems(Map<String, CompositeOccurrenceItem> interconnectedItems) {
    this.interconnectedItems = interconnectedItems;
  }
}
