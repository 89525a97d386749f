package com.obvavik.xml.usage.model;

import java.util.Map;
import java.util.Set;

/**
 * Base for tables mapping keys to items and keeping a running total across all of them.
 */
public abstract class OccurrenceTableAbstract<K extends Comparable<K>, T extends OccurrenceItemAbstract<K, T>> {
  
  public static final int DEFAULT_MAX_NB_IDS = 100;
  
  private Map<K, T> items;
  private int totalOccurrence;
  
  /**
   * Returns the item of the key.
   * @param key
   * @return the item or null if not exists
   */
  public T getItem(K key) {
    return getItems().get(key);
  }
  
  /**
   * Returns the values of an item.
   * @param key the item key
   * @return a value or -1 if not exists
   */
  public int getOccurrence(K key) {
    // -1 tells a missing key apart from an item, whose count is at least 1 once added through the
    // table.
    int value = -1;
    T item = getItems().get(key);
    if (item != null) {
      value = item.getOccurrence();
    }
    return value;
  }
  
  /**
   * Returns the keys of the map.
   * @return the keys
   */
  public Set<K> getKeys() {
    // This is the live key view, so removing keys here removes the items.
    return getItems().keySet();
  }
  
  /**
   * Keeps only the entries with the highest occurrence, up to the threshold.
   * @param maxNumbersOfDocIds	the threshold
   */
  public abstract void removeDocumentsWithLowestOccurrence(int maxNumbersOfDocIds);
  
  public Map<K, T> getItems() {
    return items;
  }
  
  protected void setItems(Map<K, T> items) {
    this.items = items;
  }
  
  public int getTotalOccurrence() {
    return totalOccurrence;
  }
  
  protected void setTotalOccurrence(int totalOccurrence) {
    this.totalOccurrence = totalOccurrence;
  }
  
}
