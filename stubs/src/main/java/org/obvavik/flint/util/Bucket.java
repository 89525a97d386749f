// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the items with the highest counts, at most a given number, highest first.
 *
 * @param <T> the type of items
 */
public final class Bucket<T> implements Iterable<T> {

  private final int size;

  private final List<T> items = new ArrayList<>();

  private final List<Integer> counts = new ArrayList<>();

  /**
   * @param size how many items to keep at most
   */
  public Bucket(int size) {
    this.size = size;
  }

  /**
   * Adds an item; an item already in the bucket keeps the higher count.
   *
   * @param item  the item
   * @param count its count
   */
  public void add(T item, int count) {
    int at = this.items.indexOf(item);
    if (at >= 0) {
      if (this.counts.get(at) >= count) return;
      this.items.remove(at);
      this.counts.remove(at);
    }
    int i = 0;
    while (i < this.counts.size() && this.counts.get(i) >= count) i++;
    if (i >= this.size) return;
    this.items.add(i, item);
    this.counts.add(i, count);
    if (this.items.size() > this.size) {
      this.items.remove(this.size);
      this.counts.remove(this.size);
    }
  }

  /**
   * @param item an item in the bucket
   * @return its count, 0 if it is not in the bucket
   */
  public int count(T item) {
    int at = this.items.indexOf(item);
    return at >= 0 ? this.counts.get(at) : 0;
  }

  @Override
  public Iterator<T> iterator() {
    return this.items.iterator();
  }
}
