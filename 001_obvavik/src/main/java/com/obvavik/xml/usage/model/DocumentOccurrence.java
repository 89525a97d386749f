package com.obvavik.xml.usage.model;

import com.obvavik.xml.usage.util.OccurrenceComparable;

/**
 * The number of occurrences of an item in one document.
 */
public class DocumentOccurrence implements OccurrenceComparable<DocumentOccurrence> {

  private final Long documentId;

  private int occurrence;

  public DocumentOccurrence(Long documentId) {
    this.documentId = documentId;
  }

  /**
   * Counts one more occurrence.
   */
  public void addOccurrence() {
    this.occurrence++;
  }

  public int getOccurrence() {
    return this.occurrence;
  }

  /**
   * Orders by document id.
   */
  @Override
  public int compareTo(DocumentOccurrence other) {
    return Long.compare(this.documentId, other.documentId);
  }

  /**
   * Orders by occurrence, lowest first; equal occurrences order by document id in reverse, so that
   * a reversed order lists the highest occurrences first and equal ones by document id.
   */
  @Override
  public int compareOccurrenceTo(DocumentOccurrence other) {
    int result = Integer.compare(this.occurrence, other.occurrence);
    return result != 0 ? result : other.compareTo(this);
  }
}
