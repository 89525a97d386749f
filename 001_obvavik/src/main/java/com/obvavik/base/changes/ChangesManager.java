package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the changes made to documents and comments, in named batches, and tells the registered
 * listeners which groups changed once a batch is complete.
 */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  private static final ChangesManager INSTANCE = new ChangesManager();

  private static final List<ChangesListener> LISTENERS = new CopyOnWriteArrayList<>();

  /** The groups changed so far in each open batch. */
  private final Map<String, Set<Long>> _batches = new ConcurrentHashMap<>();

  private ChangesManager() {
  }

  /**
   * @return the single instance.
   */
  public static ChangesManager getInstance() {
    return INSTANCE;
  }

  /**
   * @param listener told of every completed change
   */
  public static void registerListener(ChangesListener listener) {
    LISTENERS.add(listener);
  }

  /**
   * Opens a batch: the changes recorded under its name are reported together when it is completed.
   *
   * @param db    the database
   * @param batch the name of the batch
   */
  public void startBatch(Database db, String batch) {
    this._batches.put(batch, ConcurrentHashMap.newKeySet());
  }

  /**
   * Reports the changes of the batch to the listeners and closes it.
   *
   * @param db    the database
   * @param batch the name of the batch
   */
  public void completeBatch(Database db, String batch) {
    Set<Long> groups = this._batches.remove(batch);
    if (groups != null && !groups.isEmpty()) notifyListeners(groups);
  }

  /**
   * A document changed in one group.
   */
  public void modifyURI(Database db, String batch, URI uri, Group group) {
    record(batch, group != null ? Collections.singleton(group) : groupsOf(db, uri));
  }

  /**
   * A document changed in every group it belongs to.
   */
  public void modifyURI(Database db, String batch, URI uri) {
    record(batch, groupsOf(db, uri));
  }

  /**
   * A document changed in the groups given.
   */
  public void modifyURI(Database db, String batch, URI uri, Collection<Group> groups) {
    record(batch, groups);
  }

  /**
   * A document changed in the groups given, outside any batch: reported at once.
   */
  public void modifyURI(Database db, URI uri, Collection<Group> groups) {
    record(null, groups);
  }

  /**
   * A comment changed in the groups given.
   */
  public void modifyComment(Database db, String batch, XLink xlink, Collection<Group> groups) {
    record(batch, groups);
  }

  /**
   * A version of a document was created in the groups given.
   */
  public void createVersion(Database db, String batch, URI uri, XLink version, Collection<Group> groups) {
    record(batch, groups);
  }

  /**
   * A workflow comment was created in the groups given.
   */
  public void createWorkflow(Database db, String batch, XLink workflow, Collection<Group> groups) {
    record(batch, groups);
  }

  private void record(String batch, Collection<Group> groups) {
    if (groups == null || groups.isEmpty()) return;
    Set<Long> ids = new HashSet<>();
    for (Group g : groups) {
      if (g != null && g.getId() != null) ids.add(g.getId());
    }
    Set<Long> open = batch != null ? this._batches.get(batch) : null;
    if (open != null) open.addAll(ids);
    else if (!ids.isEmpty()) notifyListeners(ids);
  }

  private static Collection<Group> groupsOf(Database db, URI uri) {
    if (uri == null) return Collections.emptySet();
    try {
      return DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
    } catch (QueryFailedException ex) {
      LOGGER.warn("Unable to find the groups of URI {}", uri.getId(), ex);
      return Collections.emptySet();
    }
  }

  private static void notifyListeners(Set<Long> groupIds) {
    for (ChangesListener l : LISTENERS) {
      l.changed(Collections.unmodifiableSet(groupIds));
    }
  }

}
