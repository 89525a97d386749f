package com.obvavik.common.util;

import java.util.Objects;

/**
 * A key of two values, equal to another pair of equal values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class KeyPair<A, B> implements FastKey {

  private final A _first;

  private final B _second;

  public KeyPair(A first, B second) {
    this._first = first;
    this._second = second;
  }

  public A first() {
    return this._first;
  }

  public B second() {
    return this._second;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || o.getClass() != getClass()) return false;
    KeyPair<?, ?> p = (KeyPair<?, ?>) o;
    return Objects.equals(this._first, p._first) && Objects.equals(this._second, p._second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this._first, this._second);
  }

  @Override
  public String toString() {
    return this._first + "," + this._second;
  }
}
