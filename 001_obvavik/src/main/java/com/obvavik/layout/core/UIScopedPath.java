package com.obvavik.layout.core;

import com.obvavik.common.util.KeyPair;

/**
 * Represents a path and its associated scope.
 *
 * <p>This class is used to specify at which scope a specific path should be mapped to.
 *
 */
final class UIScopedPath extends KeyPair<String, UIScope> {

  /**
   * Creates a new scoped path.
   *
   * @param path  The path, non-{@code null}.
   * @param scope The scope, non-{@code null}.
   */
  public UIScopedPath(String path, UIScope scope) {
    // The path and scope are stored as the first and second values of the pair.
    super(path, scope);
  }

  /**
   * @return The associated path, non-{@code null}.
   */
  public String path() {
    return first();
  }

  /**
   * @return The associated scope, non-{@code null}.
   */
  public UIScope scope() {
    return second();
  }

  @Override
  public String toString() {
    // The scope prints lower-cased, e.g. "[/home!group]".
    return '['+first()+'!'+second()+']';
  }
}
