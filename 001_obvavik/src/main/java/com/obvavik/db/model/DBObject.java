package com.obvavik.db.model;

import java.util.Iterator;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;

/**
 * An object of the database. Two objects are equal when they are of the same class and have the
 * same identifier.
 */
public abstract class DBObject {

  /**
   * @return the identifier, <code>null</code> until stored.
   */
  public abstract Long getId();

  /**
   * @return the persistence manager this object is managed by.
   * @throws IllegalStateException when it is not stored.
   */
  protected final PersistenceManager pm() {
    PersistenceManager pm = JDOHelper.getPersistenceManager(this);
    if (pm == null) throw new IllegalStateException("Not a stored object: " + getClass().getSimpleName());
    return pm;
  }

  /**
   * @param p      the filter, ordering and page, or <code>null</code>
   * @param type   the class of the related objects
   * @param filter the fragment that relates them to this object
   * @param values its values
   * @return the related objects that the predicate selects.
   * @throws IllegalStateException when the query fails.
   */
  protected final <T> Iterator<T> related(Predicate p, Class<T> type, String filter, Object... values) {
    try {
      return (p != null ? p : new Predicate(null)).apply(pm(), type, filter, values).iterator();
    } catch (QueryFailedException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Stores an object.
   */
  static <T extends DBObject> T store(Database db, T object) throws DatabaseException {
    try {
      return db.getPersistenceManager().makePersistent(object);
    } catch (JDOException ex) {
      throw new DatabaseException("Unable to store " + object.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes an object.
   */
  static void remove(Database db, DBObject object) throws DatabaseException {
    try {
      db.getPersistenceManager().deletePersistent(object);
    } catch (JDOException ex) {
      throw new DatabaseException("Unable to delete " + object.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || o.getClass() != getClass()) return false;
    Long id = getId();
    return id != null && id.equals(((DBObject) o).getId());
  }

  @Override
  public int hashCode() {
    // Constant for a class: the identifier is set when the object is stored, after it may be in a set.
    return getClass().getName().hashCode();
  }
}
