package com.obvavik.db;

import java.util.Collection;

/**
 * A query made but not yet run: its objects, or their number.
 *
 * @param <T> the class of the objects
 */
public final class ObvavikQuery<T> {

  private final Database db;

  private final Class<T> type;

  private final Predicate predicate;

  ObvavikQuery(Database db, Class<T> type, Predicate predicate) {
    this.db = db;
    this.type = type;
    this.predicate = predicate;
  }

  /**
   * @return the objects (the page asked for).
   * @throws QueryFailedException when the query fails.
   */
  public Collection<T> execute() throws QueryFailedException {
    return this.predicate.run(this.db.getPersistenceManager(), this.type);
  }

  /**
   * @return the number of objects (on all pages).
   * @throws QueryFailedException when the query fails.
   */
  public Long executeCount() throws QueryFailedException {
    return this.predicate.count(this.db.getPersistenceManager(), this.type);
  }
}
