package com.obvavik.xml.usage.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Used to compare the keys of a map, but where the values must be 
 * comparable by classification keys to do the sorting.
 * 
 * 
 */
public class ClassificationComparator <K extends Comparable<K>, V extends ClassificationComparable<V>> implements Comparator<K> {

	private Map<K, V> map;
	
	/**
	 * The map is kept by reference, so later changes to it change the ordering.
	 */
	public ClassificationComparator(Map<K, V> map){
		this.map= map;
	}
	
	@Override
	public int compare(K key1, K key2) {
		int result = 0;
		// A null key sorts before any non-null key, and two null keys compare equal.
		if (key1 != null && key2 != null) {
			// Get the values
			V value1 = this.map.get(key1);
			V value2 = this.map.get(key2);
			// When neither key has a value in the map, the keys' own natural order decides.
			if (value1 == null && value2 == null) {
				result = key1.compareTo(key2);
			} else if (value1 == null) {
				result = -1;
			} else if (value2 == null) {
				result = 1;
			} else {
				// Compare both values
				result = value1.compareClassificationTo(value2);
			}
		} else if(key1 == null) {
			result = -1; 
		} else if(key2 == null) {
			result = 1;
		}
		return result;
	}
	
	public void setMap(Map<K, V> map){
		this.map= map;
	}
}
