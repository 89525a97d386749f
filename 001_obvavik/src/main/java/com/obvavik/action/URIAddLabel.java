/*
 * Batch action that adds comma-separated labels to URIs. init must run first: it resolves the
 * optional "group" parameter, splits "labels", loads the acting member and opens a ChangesManager
 * batch. process then handles one URI at a time. It adds the labels, records a history link,
 * stamps the modification date and commits. It reports the change and writes the updated URI as
 * XML. complete closes the batch under the same name that init opened.
 */
package com.obvavik.action;

import com.obvavik.action.legacy.*;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.content.xml.URIXMLPrinter;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

public final class URIAddLabel implements Action<URI> {

  private String[] labels = null;

  private Member _author = null;

  private String _batch = null;

  private Group group = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // An external URI can only be edited through a group, so without a "group" parameter the
    // action is forbidden; an internal URI is checked against itself.
    if (URIs.isExternal(uri)) {
      if (this.group == null) return new ForbiddenCheck();
      return new EditURICheck(this.group);
    }
    return new EditURICheck(uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {

    // Get the group if any
    String groupNameOrID = parent.getParameter("group");
    // The group is optional, but a value that resolves to no group makes init fail rather than
    // fall back to the URI's own groups.
    if (groupNameOrID != null) {
      try {
        this.group = GroupRule.getGroup(db, groupNameOrID);
      } catch (QueryFailedException e) {
        throw new ActionException("Failed to load group "+groupNameOrID+": "+e.getMessage());
      }

      if (this.group == null)
        throw new ActionException("Invalid group "+groupNameOrID);
    }

    // Get the labels
    String labels_list = parent.getParameter("labels");
    if (labels_list == null)
      throw new ActionException("Failed to load labels parameter.");

    // For example "draft,final" becomes the two labels "draft" and "final".
    this.labels = Strings.split(labels_list, ',');

    // retrieve parameters
    try {
      this._author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: "+ex.getMessage(), ex);
    }

    // Create a new batch for the changes manager
    this._batch = "Adding labels to documents";
    // The batch string serves as both description and key; modifyURI and completeBatch use the
    // same value.
    ChangesManager.getInstance().startBatch(db, this._batch);
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    try {
      xml.openElement("action", true);
      try {
        // Run it
        Labels.addLabels(uri, this.labels);
        URIRule.addURIHistoryXLink(uri, this._author, db);
        uri.setLastModified(new Date());
        // Commits this URI's changes and starts a fresh transaction, so each URI is persisted on
        // its own.
        tr.commitAndStart();
        // Signal the change in the cache
        ChangesManager.getInstance().modifyURI(db, this._batch, uri, this.group != null? Collections.singleton(this.group) : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
        // Return the new URI
        xml.element("status", "success");
        // Printed after the commit, so the XML shows the labels and date as they were stored.
        URIXMLPrinter.toXML(uri, xml);
      } catch (QueryFailedException e) {
        // Database failures are written into this URI's action element instead of being thrown.
        ActionUtils.xmlError(xml, "Failed to run a database query", e);
      } catch (DatabaseException e) {
        ActionUtils.xmlError(xml, "Error while accessing the database", e);
      } finally {
        // Closing in a finally block keeps the XML balanced whether the URI succeeded or failed.
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write XML response", e);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    ChangesManager.getInstance().completeBatch(db, this._batch);
  }

}
