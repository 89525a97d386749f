/*
 * Counts how often a key was seen in total and, in an insertion-ordered map, per document id.
 */
package com.obvavik.xml.usage.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class OccurrenceItem extends OccurrenceItemAbstract<String, OccurrenceItem> {
  
  private Map<Long, DocumentOccurrence> documents;
  
  public OccurrenceItem(String id) {
    this(id, null);
  }
  
  /**
   * Classification stays null when the one-argument constructor is used.
   */
  public OccurrenceItem(String id, String classification) {
    setId(id);
    setClassification(classification);
    setOccurrence(0);
    setDocuments(new LinkedHashMap<Long, DocumentOccurrence>());
  }
  
  /**
   * {@inheritDoc}
   */
  public void addOccurrence(Long documentId) {
    // Increments occurrence
    setOccurrence(getOccurrence() + 1);
    // Counts the occurrence per document
    DocumentOccurrence document = getDocuments().get(documentId);
    // The first occurrence in a document creates its DocumentOccurrence before counting it, so
    // each call, new id or not, makes exactly one DocumentOccurrence.addOccurrence call.
    if (document != null) {
      document.addOccurrence();
    } else {
      document = new DocumentOccurrence(documentId);
      document.addOccurrence();
      getDocuments().put(documentId, document);
    }
  }
  public Map<Long, DocumentOccurrence> getDocuments() {
    return documents;
  }
  public void setDocuments(Map<Long, DocumentOccurrence> documents) {
    this.documents = documents;
  }

}
