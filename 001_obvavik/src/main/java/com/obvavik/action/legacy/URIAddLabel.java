package com.obvavik.action.legacy;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.EditURICheck;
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

/**
 * Handles the addlabel batch action.
 * This action takes a list of labels and applies them to the selected URIs.
 *
 * <p><b>HTTP Request parameters</b>
 * <table border="0">
 * <tr><td align="right"><tt>group  </tt></td><td>the group to add the label list to (default is ALL groups).</td></tr>
 * <tr><td align="right"><tt>labels </tt></td><td>the comma-delimited list of labels to be added to the URI.</td></tr>
 * </table>
 * </p>
 */
public final class URIAddLabel implements Action<URI> {

  /**
   * The labels to add.
   */
  private String[] labels = null;

  /**
   * The author making the change.
   */
  private Member _author = null;

  /**
   * The name of the batch.
   */
  private String _batch = null;

  /**
   * The group to create new groups XLinks on.
   */
  private Group group = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // External URIs are checked against the right to edit all URLs rather than this single URI.
    if (URIs.isExternal(uri)) return new EditAllURLsCheck();
    return new EditURICheck(uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    // The group parameter is optional. When given, it must resolve, or the whole batch fails in
    // init before any ID is processed.
    String groupNameOrID = parent.getParameter("group");
    if (groupNameOrID != null) {
      try {
        group = GroupRule.getGroup(db, groupNameOrID);
      } catch (QueryFailedException e) {
        throw new ActionException("Failed to load group " + groupNameOrID + ": " + e.getMessage());
      }
      if (group == null) throw new ActionException("Invalid group " + groupNameOrID);
    }
    String labelsList = parent.getParameter("labels");
    // Only a missing labels parameter is rejected here.
    if (labelsList == null) throw new ActionException("Failed to load labels parameter.");
    labels = Strings.split(labelsList, ',');
    // Load the member from the ID.
    try {
      _author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: " + ex.getMessage(), ex);
    }
    _batch = "Adding labels to documents";
    // The batch is started last, so a failing init never leaves a batch open; complete closes it.
    ChangesManager.getInstance().startBatch(db, _batch);
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    try {
      xml.openElement("action", true);
      try {
        Labels.addLabels(uri, labels);
        // Add XLink
        URIRule.addURIHistoryXLink(uri, _author, db);
        // Update the last modified of the URI
        uri.setLastModified(new Date());
        // Commits this URI's changes before the change is fired, then starts a new transaction for
        // the next ID.
        tr.commitAndStart();
        // Fire change
        ChangesManager.getInstance().modifyURI(db, _batch, uri, group != null ? Collections.singleton(group) : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
        // Write the success XML
        xml.element("status", "success");
        URIXMLPrinter.toXML(uri, xml);
      } catch (QueryFailedException e) {
        // Database errors are written under this URI's action element and not rethrown, so the
        // batch continues and execute still commits.
        ActionUtils.xmlError(xml, "Failed to run a database query", e);
        return;
      } catch (DatabaseException e) {
        ActionUtils.xmlError(xml, "Error while accessing the database", e);
        return;
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      // Only write failures escape, as an ActionException that execute reports for this ID.
      throw new ActionException("Failed to write XML response", e);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    ChangesManager.getInstance().completeBatch(db, _batch);
  }
}
