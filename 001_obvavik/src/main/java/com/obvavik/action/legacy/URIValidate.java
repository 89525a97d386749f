/*
 * Queues the URIs of a batch for Schematron validation by a background thread. init only records
 * the group, schema and member ID. The first process call builds the thread, failing if the
 * schema, group or member is missing or invalid, and each call adds the URI's ID to it. complete
 * starts the thread through the process manager and writes its description to the response, so
 * validation runs after the per-URI loop rather than during it.
 */
package com.obvavik.action.legacy;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.ValidateThread;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Batch validate uris in the background.
 */
public final class URIValidate implements Action<URI> {

  private String groupNameOrID = null;
  private String schematron    = null;
  private Long authorID = null;
  /**
   * Created once on the first process call; still null in complete means nothing was queued and
   * nothing is started.
   */
  private ValidateThread thread = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new EditURICheck(uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.groupNameOrID = parent.getParameter("group");
    this.schematron = parent.getParameter("schema");
    this.authorID = parent.getMemberID();
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    // Parameter problems surface here, on the first URI, rather than in init.
    if (this.thread == null) initThread(db);
    try {
      xml.openElement("action", true);
      xml.element("uri", String.valueOf(uri.getId()));
      try {
        this.thread.addURIToValidate(uri.getId());
        // "added" only means the URI is queued; the validation result comes from the thread later.
        xml.element("status", "added");
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write XML response", e);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // An empty batch starts no thread and writes nothing.
    if (this.thread == null) return;

    ProcessManager manager = ProcessManager.getInstance();
    manager.start(this.thread);

    // write the thread as XML in the response
    try {
      this.thread.toXML(xml);
    } catch (IOException e) {
      throw new ActionException("Failed to write thread as XML", e);
    }
  }

  private void initThread(Database db) throws ActionException {
    // Guard that keeps one thread, and its queued IDs, across repeated calls.
    if (this.thread != null) return;

    if (this.schematron == null)
      throw new ActionException("No schematron was specified");

    Group group;
    try {
      group = GroupRule.getGroup(db, this.groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+this.groupNameOrID+": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group "+this.groupNameOrID);

    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, this.authorID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load member "+this.authorID+": "+e.getMessage());
    }
    if (author == null)
      throw new ActionException("Invalid author "+this.authorID);

    // The thread is tied to the author's username, the resolved group and the schema name.
    this.thread = ValidateThread.newInstance(author.getUsername(), group, this.schematron);
  }

}
