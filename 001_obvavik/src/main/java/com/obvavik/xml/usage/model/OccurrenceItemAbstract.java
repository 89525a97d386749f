package com.obvavik.xml.usage.model;

import com.obvavik.xml.usage.util.ClassificationComparable;
import com.obvavik.xml.usage.util.OccurrenceComparable;

/**
 * Base of the items counted in an occurrence table: an id, an optional classification and the
 * number of occurrences.
 *
 * <p>The orders never rank two items with different ids as equal, so sorted maps keep every item.
 *
 * @param <K> the type of the id
 * @param <T> the type of the item itself
 */
public abstract class OccurrenceItemAbstract<K extends Comparable<K>, T extends OccurrenceItemAbstract<K, T>>
    implements OccurrenceComparable<T>, ClassificationComparable<T> {

  private K id;

  private String classification;

  private int occurrence;

  /**
   * Orders by id.
   */
  @Override
  public int compareTo(T other) {
    return compareIds(getId(), other.getId());
  }

  /**
   * Orders by occurrence, lowest first; equal occurrences order by id in reverse, so that a
   * reversed order lists the highest occurrences first and equal ones by id.
   */
  @Override
  public int compareOccurrenceTo(T other) {
    int result = Integer.compare(getOccurrence(), other.getOccurrence());
    return result != 0 ? result : compareIds(other.getId(), getId());
  }

  /**
   * Orders by classification (items without one first), then by id.
   */
  @Override
  public int compareClassificationTo(T other) {
    String mine = getClassification() != null ? getClassification() : "";
    String theirs = other.getClassification() != null ? other.getClassification() : "";
    int result = mine.compareTo(theirs);
    return result != 0 ? result : compareTo(other);
  }

  private static <K extends Comparable<K>> int compareIds(K one, K other) {
    if (one == null || other == null) return one == other ? 0 : one == null ? -1 : 1;
    return one.compareTo(other);
  }

  public K getId() {
    return this.id;
  }

  public void setId(K id) {
    this.id = id;
  }

  public String getClassification() {
    return this.classification;
  }

  public void setClassification(String classification) {
    this.classification = classification;
  }

  public int getOccurrence() {
    return this.occurrence;
  }

  public void setOccurrence(int occurrence) {
    this.occurrence = occurrence;
  }
}
