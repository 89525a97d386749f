package com.obvavik.layout.resolver;

import java.util.Objects;

import com.obvavik.db.Database;

import org.obvavik.furi.VariableResolver;

/**
 * Root class for resolvers using the database to find the corresponding instance.
 */
public abstract class DBResolverBase<T> implements VariableResolver {

  /** Database instance to use for queries. */
  private final Database _db;

  /** Instances cached in the previous call to exists. */
  private T cached = null;

  /** Value the cached instance was looked up for. */
  private String cachedValue = null;

  /**
   * Simple constructor.
   * @param db The database instance.
   */
  public DBResolverBase(Database db) {
    this._db = db;
  }

  /**
   * Returns false if the value is null or no instance is found for it.
   */
  public final boolean exists(String value) {
    // A null value returns false without running a query, and the cached instance is left as it
    // was.
    if (value == null) return false;
    // The lookup is cached so that a resolve call straight after exists reuses it instead of
    // querying again.
    this.cached = get(this._db, value);
    this.cachedValue = value;
    return this.cached != null;
  }

  /**
   * @param value The identifier to resolve into an Instance.
   * @return The Instance.
   */
  @Override
  public final T resolve(String value) {
    // The cache is keyed on value. A query runs when nothing is cached or the cached instance
    // was looked up for a different value.
    if (this.cached == null || !Objects.equals(this.cachedValue, value)) {
      this.cached = get(this._db, value);
      this.cachedValue = value;
    }
    return this.cached;
  }

  /**
   * Implements the resolve method.
   * @param db Database instance to use to do a query.
   * @param value The identifier for the corresponding Instance.
   * @return The VarInstance or null if not found.
   */
  protected abstract T get(Database db, String value);

}
