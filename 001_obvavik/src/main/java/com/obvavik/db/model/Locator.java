package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;

/**
 * A place in a document (a fragment of a URI) that XLinks point at.
 */
public class Locator extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String fragment;

  private Set<LocatorForXLink> xlinksForLocator = new HashSet<>();

  private Set<URI> uris = new HashSet<>();

  /**
   * @param db the database the object is meant for
   * @return a new Locator, not yet stored.
   */
  public static Locator create(Database db) {
    return new Locator();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public Locator insert(Database db) throws DatabaseException {
    return store(db, this);
  }

  /**
   * @return the identifier, <code>null</code> until stored.
   */
  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * @return the fragment.
   */
  public String getFragment() {
    return this.fragment;
  }

  /**
   * @param fragment the fragment
   */
  public void setFragment(String fragment) {
    this.fragment = fragment;
  }

  /**
   * @return the URI this locator is in, or <code>null</code>.
   */
  public URI getURI() {
    return this.uris.isEmpty() ? null : this.uris.iterator().next();
  }

  /**
   * @param p the filter, ordering and page
   * @return the links to XLinks of this locator that the predicate selects.
   */
  public Iterator<LocatorForXLink> getXLinksForLocator(Predicate p) {
    try {
      return getXLinksForLocatorCol(p).iterator();
    } catch (GetCollectionException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * @param p the filter, ordering and page
   * @return the links to XLinks of this locator that the predicate selects, in a new collection.
   * @throws GetCollectionException when the query fails.
   */
  public Collection<LocatorForXLink> getXLinksForLocatorCol(Predicate p) throws GetCollectionException {
    try {
      return (p != null ? p : new Predicate(null)).apply(pm(), LocatorForXLink.class, "locator == ?", this);
    } catch (QueryFailedException ex) {
      throw new GetCollectionException(ex.getMessage(), ex);
    }
  }
}
