package com.obvavik.xml.usage.util;

/**
 * An interface to handle comparing by classification keys of an object.
 * 
 * <p>
 * It is an especial extension of Comparable to help to compare only by 
 * classification key values.
 * </p>
 * 
 * 
 */
public interface ClassificationComparable<V> extends Comparable<V> {

  /**
   * Orders objects by their classification key values alone, separately from their natural
   * ordering.
   */
  int compareClassificationTo(V comparableObject);
}
