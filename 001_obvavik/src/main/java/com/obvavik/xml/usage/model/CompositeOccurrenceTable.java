/*
 * Keeps top-level CompositeOccurrenceItem trees by main id, plus a count of all additions, and can
 * reorder or prune any level of those trees. Additions go through addOccurrence, which finds or
 * creates the top item before passing the nested path down. Pruning and sorting walk down a given
 * depth and then reorder the maps in place, so later iteration follows the new order.
 */
package com.obvavik.xml.usage.model;

import com.obvavik.xml.usage.util.OccurrenceValueComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class CompositeOccurrenceTable extends OccurrenceTableAbstract<String, CompositeOccurrenceItem> {
  
  public CompositeOccurrenceTable() {
    setItems(new LinkedHashMap<String, CompositeOccurrenceItem>());
    setTotalOccurrence(0);
  }
  
  /**
   * {@inheritDoc}
   */
  public void addOccurrence(String mainId, String... interconnectedItemsIds) {
    CompositeOccurrenceItem item = getItems().get(mainId);
    if (item == null) {
      item = new CompositeOccurrenceItem(mainId);
      getItems().put(mainId, item);
    }
    // Each call adds exactly one to totalOccurrence, however many nested ids follow the main id.
    addOccurrence(item, interconnectedItemsIds);
  }
  
  /**
   * Adds an occurrence to an item.
   * @param item            the item
   * @param interconnectedItemsIds interconnectedItemsId Ids
   */
  @SuppressWarnings("unchecked")
  protected void addOccurrence(CompositeOccurrenceItem item, String... interconnectedItemsIds) {
    item.addOccurrence(interconnectedItemsIds);
    // Increments total occurrence
    setTotalOccurrence(getTotalOccurrence() + 1);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public void removeDocumentsWithLowestOccurrence(int maxNumbersOfDocIds) {
    // Depth 0 prunes the top-level keys themselves, not any nested level.
    removeDocumentsWithLowestOccurrence(maxNumbersOfDocIds, 0);
  }
  
  @SuppressWarnings("unchecked")
  public void removeDocumentsWithLowestOccurrence(int maxNumbersOfDocIds, int depth) {
    removeDocumentsWithLowestOccurrence(maxNumbersOfDocIds, getItems(), depth);
  }
  
  
  @SuppressWarnings("unchecked")
  public void removeDocumentsWithLowestOccurrence(int maxNumbersOfDocIds, Map<String, CompositeOccurrenceItem> items, int depth) {
    if (maxNumbersOfDocIds > 0) {
      // Each depth step descends one level into every item's children, so depth 1 prunes the
      // children of each top-level item separately.
      if (depth > 0) {
        for (Entry<String, CompositeOccurrenceItem> item : items.entrySet()) {
          removeDocumentsWithLowestOccurrence(maxNumbersOfDocIds, item.getValue().getInterconnectedItems(), depth - 1);
        }
      } else {
        // Sorts items in reverse order
        sortByOccurrence(items, 0);
        // The list is a snapshot taken after sorting, so removing keys from the map cannot disturb
        // the walk; everything from index max onward goes, so max 2 with five entries drops the
        // last three, and a map of two or fewer entries loses nothing.
        List<Entry<String, CompositeOccurrenceItem>> entries = new ArrayList<Entry<String, CompositeOccurrenceItem>>(items.entrySet());
        // Removes only the lowest ones
        for (int i = maxNumbersOfDocIds; i < entries.size(); i++) {
          items.remove(entries.get(i).getKey());
        }
      }
    }
  }
  
  /**
   * @param items the items to sort
   * @param depth the number of nested levels also sorted
   */
  @SuppressWarnings("unchecked")
  protected void sortByOccurrence(Map<String, CompositeOccurrenceItem> items, int depth) {
    if (items != null) {
      // Sorts in reverse order
      @SuppressWarnings({ "rawtypes", "unchecked" })
      TreeMap<String, CompositeOccurrenceItem> newMaps = new TreeMap(Collections.reverseOrder(new OccurrenceValueComparator(items)));
      // Entries are copied into a TreeMap ordered by the reversed OccurrenceValueComparator built
      // over this same map, then put back into the original map, so callers holding that map see
      // the new order without getting a new map object.
      newMaps.putAll(items);
      items.clear();
      items.putAll((Map<? extends String, ? extends CompositeOccurrenceItem>) newMaps);
    }
    if (depth > 0) {
      for (Entry<String, CompositeOccurrenceItem> subItem : items.entrySet()) {
        if (subItem.getValue().getInterconnectedItems() != null && ! subItem.getValue().getInterconnectedItems().isEmpty()) {
          sortByOccurrence(subItem.getValue().getInterconnectedItems(), depth - 1);
        }
      }
    }
  }

  public void sortByKey(int depth) {
    sortByKey(getItems(), depth);
  }
  
  @SuppressWarnings("unchecked")
  protected void sortByKey(Map<String, CompositeOccurrenceItem> items, int depth) {
    if (items != null) {
      @SuppressWarnings({ "rawtypes", "unchecked" })
      TreeMap<String, CompositeOccurrenceItem> newMaps = new TreeMap();
      newMaps.putAll(items);
      items.clear();
      items.putAll((Map<? extends String, ? extends CompositeOccurrenceItem>) newMaps);
    }
    if (depth > 0) {
      for (Entry<String, CompositeOccurrenceItem> subItem : items.entrySet()) {
        if (subItem.getValue().getInterconnectedItems() != null && ! subItem.getValue().getInterconnectedItems().isEmpty()) {
          sortByKey(subItem.getValue().getInterconnectedItems(), depth - 1);
        }
      }
    }
  }
}
