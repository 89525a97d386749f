/*
 * Batch action that adds comma-separated labels to XLink comments. init stores the calling
 * processor, splits the "labels" parameter and opens a ChangesManager batch. process needs the
 * processor for the member id and refuses to run without init. For each comment it adds the
 * labels, stamps the modification date and member, and marks the comment's groups as modified. It
 * commits, signals the change to the batch and writes the updated XLink as XML. complete closes
 * the batch.
 */
package com.obvavik.action;

import com.obvavik.action.legacy.*;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

public final class XLinkAddLabel implements Action<XLink> {

  private String[] _labels = null;

  private String _batch = null;

  private ActionProcessor<XLink> processor = null;

  @Override
  public PermissionCheck permissionCheck(XLink xl) {
    // Permission depends on both the comment and the URI it is attached to.
    return new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
  }

  @Override
  public void init(ActionProcessor<XLink> parent, Database db) throws ActionException {
    // Kept so that process can look up the acting member for each comment.
    this.processor = parent;
    String labels_list = parent.getParameter("labels");
    if (labels_list == null)
      throw new ActionException("Failed to load labels parameter.");

    this._labels = Strings.split(labels_list, ',');

    // Create a new batch for the changes manager
    this._batch = "Adding labels to comments";
    ChangesManager.getInstance().startBatch(db, this._batch);
  }

  @Override
  public void process(Database db, Transaction tr, XLink xl, XMLWriter xml) throws ActionException {
    // Labels are set only in init, so null means init has not run.
    if (this._labels == null) throw new IllegalStateException("This action has not be initialised!");
    try {
      xml.openElement("action", true);
      try {
        Labels.addLabels(xl, this._labels);
        // update the latest modified date and user on the comment
        Member member = DatabaseQuery.getMemberById(db, this.processor.getMemberID());
        // One timestamp is shared by the comment and every group's comments-modified state.
        Date modified = new Date();
        xl.setModifiedDate(modified);
        xl.setModifiedBy(member);
        // The groups are gathered once and reused both for the group state and for the
        // ChangesManager notification.
        Collection<Group> groups = XLinkRule.getGroups(xl);
        for (Group grp : groups) {
          // signal the change to the group
          GroupStateManager.singleton().setCommentsModified(grp, modified);
        }
        // Commits this comment's changes and opens a new transaction for the next one.
        tr.commitAndStart();
        // Signal the change in the cache
        ChangesManager.getInstance().modifyComment(db, this._batch, xl, groups);
        // Return the new xlink information
        xml.element("status", "success");
        UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter(xml));
        out.writeXLink(xl);
      } catch (DatabaseException ex) {
        // Only database errors are turned into an XML error inside the action element; the element
        // is still closed by the finally block.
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
