package com.obvavik.xml.usage.model;

import com.obvavik.xml.usage.util.OccurrenceValueComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Simple occurrence table keyed by string, with per-document counts under each item.
 */
public class OccurrenceTable extends OccurrenceTableAbstract<String, OccurrenceItem> {
  
  public OccurrenceTable() {
    setItems(new LinkedHashMap<String, OccurrenceItem>());
    setTotalOccurrence(0);
  }
  
  /**
   * {@inheritDoc}
   */
  public void addOccurrence(String key, long id) {
    OccurrenceItem item = getItems().get(key);
    if (item == null) {
      item = new OccurrenceItem(key);
      getItems().put(key, item);
    }
    addOccurrence(item, id);
  }
  
  /**
   * 
   * @param key the item key
   * @param classification the classification
   * @param id the id
   */
  public void addOccurrence(String key, String classification, long id) {
    // The classification is taken only when the item is first created; later calls for the same
    // key ignore it.
    OccurrenceItem item = getItems().get(key);
    if (item == null) {
      item = new OccurrenceItem(key, classification);
      getItems().put(key, item);
    }
    addOccurrence(item, id);
  }
  
  /**
   * Adds an occurrence to an item.
   * @param item the item
   * @param id   the id
   */
  protected void addOccurrence(OccurrenceItem item, long id) {
    item.addOccurrence(id);
    // Increments total occurrence
    setTotalOccurrence(getTotalOccurrence() + 1);
  }
  
  public List<Entry<Long, DocumentOccurrence>> getDocumentsList(String key) {
    // Reorders the item's document map in place, as a side effect.
    return sortDocumentsByValue(key);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void removeDocumentsWithLowestOccurrence(int maxNumbersOfDocIds) {
    // Only items with more documents than the threshold are trimmed. The item and table totals
    // keep counting the removed documents.
    if (maxNumbersOfDocIds > 0) {
      for (String element : getKeys()) {
        Map<Long, DocumentOccurrence> map = getItems().get(element).getDocuments();
        // Only trims items with more documents than the threshold
        if (map != null && map.size() > maxNumbersOfDocIds) {
          // Sorts in reverse order
          List<Map.Entry<Long, DocumentOccurrence>> sortedDocuments = sortDocumentsByValue(element);
          // Removes only the lowest ones
          for (int i = maxNumbersOfDocIds; i < sortedDocuments.size(); i++) {
            map.remove(sortedDocuments.get(i).getKey());
          }
          sortedDocuments = null;
        }
        map = null;
      }
    }
  }
  
  /**
   * Returns the sorted documents of an item.
   * @param key the item key
   * @return the sorted documents
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected List<Entry<Long, DocumentOccurrence>> sortDocumentsByValue(String key) {
    // A key with no item throws NullPointerException.
    Map<Long, DocumentOccurrence> documentsMap = getItems().get(key).getDocuments();
    List<Entry<Long, DocumentOccurrence>> documentsList = null;
    if (documentsMap != null) {
      // Sorts in reverse order
      TreeMap<Long, DocumentOccurrence> documentsNew = new TreeMap(Collections.reverseOrder(new OccurrenceValueComparator(documentsMap)));
      documentsNew.putAll(documentsMap);
      documentsMap.clear();
      documentsMap.putAll((Map<? extends Long, ? extends DocumentOccurrence>) documentsNew);
      documentsList = new ArrayList<Entry<Long, DocumentOccurrence>>(documentsMap.entrySet());
      documentsNew = null;
    }
    return documentsList;
  }
}
