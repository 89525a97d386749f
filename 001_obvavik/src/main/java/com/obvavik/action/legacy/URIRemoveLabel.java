/*
 * Adds history and change notices as it removes a fixed set of comma-separated labels from each
 * URI in a batch. init reads the optional group and required labels parameters, loads the acting
 * member and opens a change batch. process then handles one URI per call and commits each one
 * separately. complete closes the batch under the same name. process refuses to run until init has
 * set the labels, so init must come first.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Batch remove label for a collection of URIs.
 */
public final class URIRemoveLabel implements Action<URI> {

  /**
   * Labels to remove from uri.
   */
  private String[] _labels = null;

  /**
   * Member loaded in init from the processor's member ID; it is passed to the URI history so each
   * modification is attributed to it.
   */
  private Member _author = null;

  /**
   * Batch name shared by startBatch, modifyURI and completeBatch; the same string ties the three
   * calls together.
   */
  private String _batch = null;

  /**
   * Optional group from the "group" parameter; when set, change notices go only to it rather than
   * to every group the URI belongs to.
   */
  private Group group = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // External URIs need the edit-all-URLs permission; any other URI is checked for edit rights on
    // itself.
    if (URIs.isExternal(uri)) return new EditAllURLsCheck();
    return new EditURICheck(uri);
  }

  @Override
  public void init(ActionProcessor<URI> dad, Database db) throws ActionException {
    // The group may be given by name or ID. Leaving it out is allowed, but a given value that
    // fails to load or matches nothing stops the action.
    String groupNameOrID = dad.getParameter("group");
    if (groupNameOrID != null) {
      try {
        this.group = GroupRule.getGroup(db, groupNameOrID);
      } catch (QueryFailedException e) {
        throw new ActionException("Failed to load group "+groupNameOrID+": "+e.getMessage());
      }
      if (this.group == null)
        throw new ActionException("Invalid group "+groupNameOrID);
    }

    String labelsList = dad.getParameter("labels");
    if (labelsList == null) throw new ActionException("Failed to load labels parameter.");
    // For example "draft,final" yields two labels to remove.
    _labels = Strings.split(labelsList, ',');

    try {
      _author = DatabaseQuery.getMemberById(db, dad.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: "+ex.getMessage(), ex);
    }

    _batch = "Removing labels from documents";
    ChangesManager.getInstance().startBatch(db, _batch);

  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    if (_labels == null) throw new IllegalStateException("This action has not be initialised!");
    try {
      xml.openElement("action", true);
      try {

        // Labels are read before removal so the response can name requested labels the URI never
        // had; with labels a,b and a request for b,c the status carries not-found="c".
        String[] labels = Labels.getLabels(uri);

        List<String> notfound = new ArrayList<>();
        List<String> all = Arrays.asList(labels);
        for (String l : _labels) {
          if (!all.contains(l)) notfound.add(l);
        }

        Labels.removeLabels(uri, _labels);

        // History link and modified date are set before commitAndStart so they are saved in the
        // same commit as the label removal; the change notice follows the commit.
        URIRule.addURIHistoryXLink(uri, _author, db);
        uri.setLastModified(new Date());
        tr.commitAndStart();

        // notify the change
        ChangesManager.getInstance().modifyURI(db, _batch, uri,
            this.group != null ? Collections.singleton(this.group) : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));

        xml.openElement("status");
        if (!notfound.isEmpty()) xml.attribute("not-found", Strings.join(notfound, ','));
        xml.writeText("success");
        xml.closeElement();

        // The updated URI is printed inside the action element, after the status.
        URIXMLPrinter.toXML(uri, xml);

      } catch (QueryFailedException ex) {
        // Database errors are written into this URI's XML instead of thrown, so the rest of the
        // batch still runs; the finally block closes the action element in every case.
        ActionUtils.xmlError(xml, "Failed to run a database query",  ex);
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
    // Closes the batch opened in init, using the same name.
    ChangesManager.getInstance().completeBatch(db, _batch);
  }

}
