package com.obvavik.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.rule.URIRule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.obvavik.flint.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A batch index job that will check that resources to be indexed are indexable and launch index
 * jobs against them as part of batches.
 *
 */
public final class BatchIndexJob {

  /** Our logger */
  private final static Logger LOGGER = LoggerFactory.getLogger(BatchIndexJob.class);

  /** The requester */
  private final PSRequester _requester;

  /** The Index master */
  private final IndexMaster _master;

  /** Where we keep the batches for the groups */
  private final Map<Group, GroupBatch> _batches = new HashMap<>();

  /**
   * Create a new batch job.
   *
   * @param name The name
   */
  public BatchIndexJob(String name) {
    this._requester = new PSRequester(name);
    this._master = IndexMaster.getInstance();
  }

  /**
   * Index the latest version of the supplied resource for the given groups
   *
   * @param db     The database
   * @param uri    URI to index (can be a document or URL)
   * @param grps   The groups to index the URI against
   */
  public void index(Database db, URI uri, Iterator<Group> grps) {
    index(db, uri, null, grps);
  }

  /**
   * Index the given version of the supplied resource for the given groups
   *
   * @param db      The database
   * @param uri      URI to index (can be a document or URL)
   * @param version  ID of version to index (could be null)
   * @param grps    The groups to index against
   */
  public void index(Database db, URI uri, Long version, Iterator<Group> grps) {
    index(db, uri, version, grps, false);
  }

  /**
   * Items are sent one step behind: each call first launches the item held from the previous call
   * for that group, then holds the new one. The last item stays pending until complete() is
   * called. Folder versions are skipped before any batch is touched.
   */
  private void index(Database db, URI uri, Long version, Iterator<Group> grps, boolean delete) {
    if (version != null && URIRule.isFolder(uri)) {
      // Folder versions are not indexed
      return;
    }
    IndexMaster master = IndexMaster.getInstance();
    while (grps.hasNext()) {
      Group group = grps.next();
      if (master.isIndexable(db, group)) {
        // If indexing versions, make sure this group needs it!
        try {
          if (version != null) {
            Properties props = GroupProperties.get(db, group);
            // Versions are indexed only when the group's indexVersions property is set to
            // something other than the exact string "false". A missing property counts as "false".
            if ("false".equals(props.getProperty("indexVersions", "false"))) {
              // we're all done
              continue;
            }
          }
        } catch (QueryFailedException | IOException ex) {
          // A failure here skips only this group for this version. The remaining groups in the
          // iterator are still processed.
          LOGGER.error("Failed to load group properties for {}, versions will not be indexed",
              group.getName(), ex);
          continue;
        }

        // One batch per group for the life of this job. Its name includes the requester process
        // value taken when the batch is first created.
        GroupBatch batch = _batches.get(group);
        if (batch == null) {
          batch = new GroupBatch(group, this._requester.process());
          this._batches.put(group, batch);
        }
        // We can send the current last document to be indexed
        batch.indexLastOne(db, group, this._master, this._requester, false);
        // For an ignored path the previous item is still flushed, but nothing new is held for this
        // group.
        if (!IndexMaster.shouldIgnoreURI(uri.getPath())) {
          batch.setLastContent(uri, version, db, group, delete);
        } // else nothing to do
      }
    }
  }

  /**
   * Index the comment for the given groups
   *
   * @param db    The database
   * @param xl    XLink representing the comment to index
   * @param grps  The groups to index the comment against
   */
  public void index(Database db, XLink xl, Iterator<Group> grps) {
    index(db, xl, grps, false);
  }

  private void index(Database db, XLink xl, Iterator<Group> grps, boolean delete) {
    IndexMaster master = IndexMaster.getInstance();
    while (grps.hasNext()) {
      Group group = grps.next();
      if (master.isIndexable(db, group)) {
        GroupBatch batch = _batches.get(group);
        if (batch == null) {
          batch = new GroupBatch(group, this._requester.process());
          this._batches.put(group, batch);
        }
        // We can send the current last document to be indexed
        batch.indexLastOne(db, group, this._master, this._requester, false);
        // A comment is held with the comment flag set, so flushing it launches both a comment job
        // and a task job.
        batch.setLastContent(xl, db, group, delete);
      }
    }
  }

  /**
   * Delete the given URI from the index for the given groups.
   *
   * @param db    The database
   * @param uri   The URI representing the content to delete
   * @param grps  The groups to delete the content from
   */
  public void delete(Database db, URI uri, Iterator<Group> grps) {
    IndexMaster master = IndexMaster.getInstance();
    while (grps.hasNext()) {
      Group group = grps.next();
      if (master.isIndexable(db, group)) {
        GroupBatch batch = _batches.get(group);
        if (batch == null) {
          batch = new GroupBatch(group, this._requester.process());
          this._batches.put(group, batch);
        }
        // We can send the current last document to be indexed
        batch.indexLastOne(db, group, this._master, this._requester, false);
        // Deletes are held and flushed like index requests, with no version and the delete flag
        // set.
        batch.setLastContent(uri, null, db, group, true);
      }
    }
  }

  /**
   *
   * @param db            The database
   * @param contentID     system ID of the content to delete from index
   * @param contentType   System content type
   * @param grps         The groups to index the content against
   */
  public void delete(Database db, String contentID, PSContentType contentType, Iterator<Group> grps) {
    IndexMaster master = IndexMaster.getInstance();
    while (grps.hasNext()) {
      Group group = grps.next();
      if (master.isIndexable(db, group)) {
        // We try to reuse the batch for the group
        GroupBatch batch = _batches.get(group);
        if (batch == null) {
          batch = new GroupBatch(group, this._requester.process());
          this._batches.put(group, batch);
        }
        // We can send the current last document to be indexed
        batch.indexLastOne(db, group, this._master, this._requester, false);
        // A delete by system ID holds no parameters and never uses the slow lane.
        batch.setLastContent(contentID, contentType, group);
      }
    }
  }

  /**
   * Start indexing jobs for all the batches (whether or not all content has been queued)
   */
  public void complete(Database db) {
    // Marks every batch as computed while launching its held item. A batch with nothing held is
    // only marked as computed.
    for (Group group : this._batches.keySet()) {
      this._batches.get(group).indexLastOne(db, group, this._master, this._requester, true);
    }
  }

  /**
   * A batch index job for a group.
   */
  private static class GroupBatch {

    /** The batch */
    private final IndexBatch _batch;

    /** The last content stored */
    private String lastContentID = null;

    /** The last content type stored */
    private PSContentType lastContentType = null;

    /** The list of parameters for the last URI */
    private Map<String, String> lastParameters = null;

    /** Whether the last URI was slow lane */
    private boolean lastSlowLane = false;

    /** Whether the last entry for this batch was a xlink */
    private boolean lastIsComment = false;

    /**
     * @param group The group for this batch
     * @param req   The request of this batch
     */
    public GroupBatch(Group group, String req) {
      // Batch name is "<group id>/<group name>/<req>". For example, ID 12, name "team-docs" and
      // req "p1" give "12/team-docs/p1".
      this._batch = new IndexBatch(group.getId() + "/" + group.getName() + '/' + req);
    }

    /**
     * Index the last one in this batch.
     *
     * @param db            The database
     * @param group         The group
     * @param master       The master for indexing jobs
     * @param req          The requester
     * @param last          Whether this is the last one
     */
    public void indexLastOne(Database db, Group group, IndexMaster master, PSRequester req, boolean last) {
      // With nothing held, returns without changing the total, marking the batch computed if last.
      if (this.lastContentID == null) {
        if (last) this._batch.setComputed();
        return;
      }
      if (this.lastIsComment) {
        // A comment launches two jobs (comment and task), so the total is raised twice for it.
        this._batch.increaseTotal();
      }
      this._batch.increaseTotal();
      // The computed flag is set only after the total has been raised for this final item and
      // before its jobs are launched.
      if (last) this._batch.setComputed();
      if (this.lastIsComment) {
        master.launchIndexJob(this.lastContentID, PSContentType.COMMENT, this._batch, group, db, null, req, false, false);
        master.launchIndexJob(this.lastContentID, PSContentType.TASK, this._batch, group, db, null, req, false, false);
      } else
        master.launchIndexJob(this.lastContentID, this.lastContentType, this._batch, group, db, this.lastParameters, req, false, this.lastSlowLane);
      // Clearing the held state keeps a second call from launching the same item again.
      this.lastContentID = null;
      this.lastContentType = null;
      this.lastParameters = null;
      this.lastSlowLane = false;
      this.lastIsComment = false;
    }

    protected void setLastContent(String cid, PSContentType type, Group group) {
      this.lastContentID = cid;
      this.lastContentType = type;
      this.lastParameters = null;
      this.lastSlowLane = false;
      this.lastIsComment = false;
    }

    protected void setLastContent(URI uri, Long version, Database db, Group group, boolean delete) {
      // The content ID carries the version and the delete flag, so the same URI can be held as an
      // index or a delete request.
      this.lastContentID = IndexUtils.buildURIContentID(uri.getId(), version, delete);
      this.lastContentType = IndexUtils.toContentType(uri);
      this.lastParameters = IndexUtils.buildParameters(db, uri, group, version);
      this.lastSlowLane = IndexMaster.getInstance().isSlowLane(uri);
      this.lastIsComment = false;
    }

    protected void setLastContent(XLink xl, Database db, Group group, boolean delete) {
      this.lastContentID = IndexUtils.buildCommentContentID(xl.getId(), delete);
      this.lastContentType = null;
      this.lastParameters = null;
      this.lastSlowLane = false;
      this.lastIsComment = true;
    }

  }
}
