package com.obvavik.xml.usage.util;

/**
 * An interface to handle comparing the occurrence of an object.
 * 
 * <p>
 * It is an especial extension of Comparable to help to compare only by 
 * occurrence the object.
 * </p>
 * 
 * 
 */
public interface OccurrenceComparable<V> extends Comparable<V> {

	/**
	 * Orders objects by their occurrence value alone, separately from their natural ordering.
	 */
	int compareOccurrenceTo(V comparableObject);
}
