package com.obvavik.common.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list that cannot be changed.
 *
 * @param <T> the type of items
 */
public final class ImmutableList<T> extends AbstractList<T> implements RandomAccess {

  private static final ImmutableList<Object> EMPTY = new ImmutableList<>(new Object[0]);

  private final Object[] _items;

  private ImmutableList(Object[] items) {
    this._items = items;
  }

  /**
   * @param items the items, in order
   * @return an immutable list of them.
   */
  public static <T> ImmutableList<T> of(Collection<? extends T> items) {
    return new ImmutableList<>(items.toArray());
  }

  /**
   * @return the empty list.
   */
  @SuppressWarnings("unchecked")
  public static <T> ImmutableList<T> empty() {
    return (ImmutableList<T>) EMPTY;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get(int index) {
    return (T) this._items[index];
  }

  @Override
  public int size() {
    return this._items.length;
  }

  /**
   * Collects items for an immutable list.
   *
   * @param <T> the type of items
   */
  public static final class Builder<T> {

    private final List<T> _items = new ArrayList<>();

    public Builder<T> add(T item) {
      this._items.add(item);
      return this;
    }

    public T get(int index) {
      return this._items.get(index);
    }

    public boolean contains(Object item) {
      return this._items.contains(item);
    }

    public boolean isEmpty() {
      return this._items.isEmpty();
    }

    public int size() {
      return this._items.size();
    }

    /**
     * Removes the items added so far.
     */
    public void reset() {
      this._items.clear();
    }

    /**
     * @return an immutable list of the items added so far.
     */
    public List<T> build() {
      return this._items.isEmpty() ? ImmutableList.empty() : ImmutableList.of(this._items);
    }
  }
}
