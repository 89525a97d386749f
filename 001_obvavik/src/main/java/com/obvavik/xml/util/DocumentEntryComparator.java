/*
 * Orders map entries with Long keys and Integer values, either by value with the key breaking ties
 * or by key with the value as fallback. A null entry, or a null key or value where it decides,
 * sorts before a non-null one. asc gives the constant itself and desc wraps it in reverse order.
 */
package com.obvavik.xml.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Map entry comparators
 */
public enum DocumentEntryComparator implements Comparator<Map.Entry<Long, Integer>> {

  /**
   * By value comparator.
   */
  ByValue {
    @Override
    public int compare(Entry<Long, Integer> one, Entry<Long, Integer> other) {
      int result = 0;
      if (one != null && other != null) {
        // When both values are null, the keys decide only if both are present; otherwise the
        // entries count as equal.
        if (one.getValue() == null && other.getValue() == null) {
          if (one.getKey() != null && other.getKey() != null) {
            result = one.getKey().compareTo(other.getKey());
          }
        } else if (one.getValue() == null) {
          result = -1;
        } else if (other.getValue() == null) {
          result = 1;
        } else {
          result = one.getValue().compareTo(other.getValue());
          // Equal values fall back to ByKey. This is skipped when both keys are null, so ByKey
          // never calls back here.
          if (result == 0 && (one.getKey() != null || other.getKey() != null)) {
            result = DocumentEntryComparator.ByKey.compare(one, other);
          }
        }
      } else if (one == null) {
        result = -1;
      } else if (other == null) {
        result = 1;
      }
      return result;
    }
  },

  /**
   * By key comparator
   */
  ByKey {
    @Override
    public int compare(Entry<Long, Integer> one, Entry<Long, Integer> other) {
      int result = 0;
      if (one != null && other != null) {
        if (one.getKey() == null && other.getKey() == null) {
          // ByValue does not call back, because its key tie-break needs a non-null key.
          result = DocumentEntryComparator.ByValue.compare(one, other);
        } else if (one.getKey() == null) {
          result = -1;
        } else if (other.getKey() == null) {
          result = 1;
        } else {
          result = one.getKey().compareTo(other.getKey());
        }
      } else if (one == null) {
        result = -1;
      } else if (other == null) {
        result = 1;
      }
      return result;
    }
  };

  @Override
  public abstract int compare(Entry<Long, Integer> one, Entry<Long, Integer> other);

  public Comparator<Entry<Long, Integer>> asc() {
    return this;
  }

  public Comparator<Entry<Long, Integer>> desc() {
    // For example, an entry with value 5 sorts before one with value 3 under ByValue.desc().
    return Collections.reverseOrder(this);
  }
}
