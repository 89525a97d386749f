package com.obvavik.publication;

import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.Query;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 * Repairs the publications: removes each publication whose version (XLink) no longer exists, then
 * empties the publication caches so that they are built again from the database.
 */
public final class RepairPublicationsThread extends ProcessThread {

  /** The caches of publication data. */
  private static final String[] CACHES = { "publication-tocs", "publication-updates" };

  private RepairPublicationsThread(String username, Group group) {
    super(username, "Repairing publications", group);
  }

  /**
   * @param username the user who starts the repair
   * @param group    the group it runs in (may be <code>null</code>: all publications)
   * @return a new thread, to start through the process manager.
   */
  public static RepairPublicationsThread newInstance(String username, Group group) {
    return new RepairPublicationsThread(username, group);
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      return;
    }
    Transaction tr = new Transaction(db);
    int removed = 0;
    try {
      tr.begin();
      Query<Publication> query = db.getPersistenceManager().newQuery(Publication.class);
      @SuppressWarnings("unchecked")
      List<Publication> all = new ArrayList<>((Collection<Publication>) query.execute());
      for (Publication p : all) {
        if (wasCancelled()) break;
        if (p.getXLinkId() == null || DatabaseQuery.getXLinkById(db, p.getXLinkId()) == null) {
          updateStatus(ProcessStage.Status.WARNING, "Removing publication " + p.getPublicationId()
              + " of a version that no longer exists");
          db.getPersistenceManager().deletePersistent(p);
          removed++;
        }
      }
      tr.commit();
    } catch (DatabaseException ex) {
      tr.abort();
      fail("Failed to repair publications: " + ex.getMessage());
      return;
    } finally {
      db.close();
    }
    CacheManager manager = CacheManager.getInstance();
    for (String name : CACHES) {
      Cache cache = manager.getCache(name);
      if (cache != null) cache.removeAll();
    }
    complete(removed + " publication(s) removed");
  }

}
