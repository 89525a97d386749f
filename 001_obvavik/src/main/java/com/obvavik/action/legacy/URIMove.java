/*
 * Queues documents for a move to one destination through a single background move thread. `init`
 * only reads parameters: group, destination group URI id or URI id, comment groups and acting
 * member. The first `process` call builds the thread and checks that the member may edit the
 * destination, and also the group when comment groups are given. Each `process` call adds the
 * document to the thread's queue and reports it as added. `complete` starts the thread through
 * `ProcessManager` and writes its XML, so nothing moves before `complete`, and no thread is
 * started if no document was processed.
 */
package com.obvavik.action.legacy;

import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.MoveURIThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class to move a bunch of document.
 */
public final class URIMove implements Action<URI> {

  /**
   * Comment groups.
   */
  private List<String> commentGroups = new ArrayList<>();

  /**
   * Group or group id.
   */
  private String groupNameOrID = null;

  /**
   * Destination URI.
   */
  private Long destinationURIID = null;

  /**
   * Destination Group URI.
   */
  private Long destinationGroupURIID = null;

  /**
   * Current author.
   */
  private Long authorID = null;

  /**
   * The move thread.
   */
  private MoveURIThread thread = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Each document is checked for edit permission on its own; the destination is checked
    // separately in `initMoveThread`.
    return new EditURICheck(uri);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.groupNameOrID = parent.getParameter("group");
    String uid = parent.getParameter("destination-uriid");
    if (uid != null) {
      try {
        // An id that does not parse is treated as absent. If both ids end up null, the first
        // `process` call fails with "Destination not set".
        this.destinationURIID = Long.parseLong(uid);
      } catch (NumberFormatException ex) {
        this.destinationURIID = null;
      }
    }
    String guid = parent.getParameter("destination-guriid");
    if (guid != null) {
      try {
        this.destinationGroupURIID = Long.parseLong(guid);
      } catch (NumberFormatException ex) {
        this.destinationGroupURIID = null;
      }
    }
    String commentGrps = parent.getParameter("comment-groups");
    if (commentGrps != null && !"".equals(commentGrps)) {
      // Split on commas as given, so "a,b" yields two group names.
      this.commentGroups.addAll(Arrays.asList(commentGrps.split(",")));
    }
    this.authorID = parent.getMemberID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    // if the thread has not been started yet
    if (this.thread == null) {
      // Built lazily, so group, member, destination and permission errors surface on the first
      // document, not in `init`.
      initMoveThread(db);
    }

    // add to a queue
    try {
      // process action
      xml.openElement("action", true); //NOPSML
      xml.element("uri", String.valueOf(uri.getId())); //NOPSML
      try {
        // Only queues the document; the move happens when `complete` starts the thread.
        this.thread.addURIToMove(uri.getId(), null);
        xml.element("status", "added"); //NOPSML
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write XML response", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // No thread exists when `process` never ran, so there is nothing to start or report.
    if (this.thread == null) return;
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(this.thread);
    try {
      this.thread.toXML(xml);
    } catch (IOException e) {
      throw new ActionException("Failed to write thread as XML", e);
    }
  }

  /**
   * Initialise the move uri thread.
   */
  private void initMoveThread(Database db) throws ActionException {
    // check if the move thread has already been created
    if (this.thread != null) return;

    // find the group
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
    if (author == null) {
      throw new ActionException("Invalid author " + this.authorID);
    }

    // required to check permissions on the destination of the move
    Long memberid = author.getId();
    // User details of the acting member are needed for the destination and group permission checks
    // below.
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, memberid);
    Permissions perm = new Permissions();

    // start the move thread
    this.thread = MoveURIThread.newInstance(false, author.getUsername(), group);

    try {

      // When both ids are given, the group URI id takes precedence and the URI id is ignored.
      if (this.destinationGroupURIID != null) {
        this.thread.setDestinationGroupURIID(this.destinationGroupURIID);
        GroupURI guri = DatabaseQuery.getGroupURIById(db, this.destinationGroupURIID);
        if (!PermissionManager.check(memberid, userdetails, db, perm, new EditURICheck(guri)))
          throw new ActionException("Access denied for destination guri");
      } else if (this.destinationURIID != null) {
        this.thread.setDestinationURIID(this.destinationURIID);
        URI uri = DatabaseQuery.getURIById(db, this.destinationURIID);
        if (!PermissionManager.check(memberid, userdetails, db, perm, new EditURICheck(uri)))
          throw new ActionException("Access denied for destination uri");
      } else {
        throw new ActionException("Destination not set");
      }

    } catch (QueryFailedException e) {
      // A failed lookup of either destination aborts the action, and both ids are reported in the
      // message.
      throw new ActionException("Failed to load destination guri "+this.destinationGroupURIID+" or uri "+this.destinationURIID+": "+e.getMessage());
    }

    // Setting comment groups additionally requires edit permission on the action's group.
    if (!this.commentGroups.isEmpty()) {
      this.thread.setCommentGroups(this.commentGroups);
      if (!PermissionManager.check(memberid, userdetails, db, perm, new EditGroupCheck(group)))
        throw new ActionException("Access denied for current group edit all comments");
    }

  }

}
