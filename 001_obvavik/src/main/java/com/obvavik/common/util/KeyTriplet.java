package com.obvavik.common.util;

import java.util.Objects;

/**
 * A key of three values, equal to another triplet of equal values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 * @param <C> the type of the third value
 */
public class KeyTriplet<A, B, C> implements FastKey {

  private final A _first;

  private final B _second;

  private final C _third;

  public KeyTriplet(A first, B second, C third) {
    this._first = first;
    this._second = second;
    this._third = third;
  }

  public A first() {
    return this._first;
  }

  public B second() {
    return this._second;
  }

  public C third() {
    return this._third;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || o.getClass() != getClass()) return false;
    KeyTriplet<?, ?, ?> t = (KeyTriplet<?, ?, ?>) o;
    return Objects.equals(this._first, t._first) && Objects.equals(this._second, t._second)
        && Objects.equals(this._third, t._third);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this._first, this._second, this._third);
  }

  @Override
  public String toString() {
    return this._first + "," + this._second + "," + this._third;
  }
}
