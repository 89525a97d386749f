package com.obvavik.xml.usage.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Used to compare the keys of a map, but where the values must be 
 * comparable to do the sorting.
 * 
 * 
 */
public class ValueComparator <T extends Comparable> implements Comparator<T> {

	private Map map;
	
	public ValueComparator(Map map){
		this.map=map;
	}
	
	@Override
	public int compare(T key1, T key2) {
		int result = 0;
		if (key1 != null && key2 != null) {
			// Get the values
			Comparable value1 = (Comparable)this.map.get(key1);
			Comparable value2 = (Comparable)this.map.get(key2);
			// A key with no value sorts before a key with one. When both values are missing, key
			// order decides.
			if (value1 == null && value2 == null) {
				result = key1.compareTo(key2);
			} else if (value1 == null) {
				result = -1;
			} else if (value2 == null) {
				result = 1;
			} else {
				// Compare both values
				result = value1.compareTo(value2);
				// Equal values fall back to key order, so distinct keys never compare equal. A
				// sorted map would otherwise merge them into one entry.
				if (result == 0) {
					// If both values are the same
					result = key1.compareTo(key2);
				}
			}
		} else if(key1 == null) {
			result = -1; 
		} else if(key2 == null) {
			result = 1;
		}
		return result;
	}
	
	public void setMap(Map map){
		this.map=map;
	}
}
