/*
 * Batch action that removes comma-separated labels from URIs and reports which requested labels a
 * URI did not have. init resolves the optional group, splits "labels", loads the acting member and
 * opens a ChangesManager batch; process relies on this and refuses to run before it. For each URI,
 * process removes the labels, records a history link, updates the modification date and commits.
 * It then signals the change to the group given or to all of the URI's groups, and writes a status
 * plus the updated URI as XML. complete closes the batch.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

public final class URIRemoveLabel implements Action<URI> {

  private String[] _labels = null;

  private Member _author = null;

  private String _batch = null;

  /** The group, if required through the interface. */
  private Group group = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // External URIs need the "group" parameter to be editable; internal URIs are checked against
    // the URI itself.
    if (URIs.isExternal(uri)) {
      if (this.group == null) return new ForbiddenCheck();
      return new EditURICheck(this.group);
    }
    return new EditURICheck(uri);
  }

  @Override
  public void init(ActionProcessor<URI> dad, Database db) throws ActionException {
    // Get the group if any
    String groupNameOrID = dad.getParameter("group");
    if (groupNameOrID != null) {
      try {
        this.group = GroupRule.getGroup(db, groupNameOrID);
      } catch (QueryFailedException e) {
        throw new ActionException("Failed to load group "+groupNameOrID+": "+e.getMessage());
      }

      // A group value that matches no group fails init instead of being ignored.
      if (this.group == null)
        throw new ActionException("Invalid group "+groupNameOrID);
    }

    // Get the labels
    String labels_list = dad.getParameter("labels");
    if (labels_list == null)
      throw new ActionException("Failed to load labels parameter.");

    // For example "a,b" yields the labels "a" and "b" to remove.
    this._labels = Strings.split(labels_list, ',');

    // Retrieve parameters
    try {
      this._author = DatabaseQuery.getMemberById(db, dad.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: "+ex.getMessage(), ex);
    }

    // Create a new batch for the changes manager
    this._batch = "Removing labels from documents";
    ChangesManager.getInstance().startBatch(db, this._batch);
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    // The labels are set only by init, so a null value means init was never called.
    if (this._labels == null) throw new IllegalStateException("This action has not be initialised!");
    try {
      xml.openElement("action", true);
      try {
        // Requested labels missing from the URI are collected before removal. For example, a URI
        // with [a, b] and a request "b,c" gives notfound [c].
        String[] labels = Labels.getLabels(uri);
        List<String> notfound = new ArrayList<String>();
        List<String> all = Arrays.asList(labels);
        for (String l : this._labels) {
          if (!all.contains(l)) notfound.add(l);
        }
        // Removal is still attempted with every requested label, not only those found.
        Labels.removeLabels(uri, this._labels);
          URIRule.addURIHistoryXLink(uri, this._author, db);
          uri.setLastModified(new Date());
        // Commits this URI and starts a new transaction for the next one in the batch.
        tr.commitAndStart();
        // Signal the change in the cache
        ChangesManager.getInstance().modifyURI(db, this._batch, uri, this.group != null? Collections.singleton(this.group) : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
        // Return the new URI
        xml.openElement("status");
        // The attribute is written only when something was missing, e.g. not-found="c"; the status
        // text is "success" in either case.
        if (!notfound.isEmpty()) xml.attribute("not-found", Strings.join(notfound, ','));
          xml.writeText("success");
        xml.closeElement();
        URIXMLPrinter.toXML(uri, xml);
      } catch (QueryFailedException ex) {
        // Failures are reported inside this URI's action element rather than thrown.
        ActionUtils.xmlError(xml, "Failed to run a database query", ex);
      } catch (DatabaseException ex) {
        ActionUtils.xmlError(xml, "Error while accessing the database", ex);
      } finally {
        xml.closeElement();
      }
    } catch (IOException ex) {
      throw new ActionException("Failed to write XML response", ex);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    ChangesManager.getInstance().completeBatch(db, this._batch);
  }

}
