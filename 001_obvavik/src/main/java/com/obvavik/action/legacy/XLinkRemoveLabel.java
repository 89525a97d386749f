/*
 * Removes comma-separated labels from each XLink in a batch. init keeps the processor, reads the
 * required labels parameter and opens a change batch. process removes the labels, stamps the
 * modified date and member, marks comments modified in every group of the XLink, commits, then
 * sends the change notice under the batch name. complete closes the batch. Because process checks
 * that labels are set, init must run before it.
 */
package com.obvavik.action.legacy;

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

/**
 * Batch remove label used to unlabel many entities at once.
 */
public final class XLinkRemoveLabel implements Action<XLink> {

  /**
   * Labels to remove from xlink
   */
  private String[] _labels = null;

  /**
   * Batch name linking startBatch, each modifyComment and completeBatch.
   */
  private String _batch = null;

  /**
   * Stored in init so process can resolve the acting member ID.
   */
  private ActionProcessor<XLink> processor = null;

  @Override
  public PermissionCheck permissionCheck(XLink xl) {
    // Edit rights are checked against the XLink together with its URI.
    return new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
  }

  @Override
  public void init(ActionProcessor<XLink> parent, Database db) throws ActionException {
    this.processor = parent;
    String labelsList = parent.getParameter("labels");
    if (labelsList == null) throw new ActionException("Failed to load labels parameter.");
    _labels = Strings.split(labelsList, ',');

    _batch = "Removing labels from comments";
    ChangesManager.getInstance().startBatch(db, _batch);
  }

  @Override
  public void process(Database db, Transaction tr, XLink xl, XMLWriter xml) throws ActionException {
    if (_labels == null) throw new IllegalStateException("This action has not be initialised!");
    try {
      xml.openElement("action", true);
      try {

        Labels.removeLabels(xl, _labels);
        // The member is looked up again for each XLink and recorded as the modifier.
        Member member = DatabaseQuery.getMemberById(db, this.processor.getMemberID());
        // The same timestamp goes on the XLink and on each of its groups.
        Date modified = new Date();
        xl.setModifiedDate(modified);
        xl.setModifiedBy(member);

        Collection<Group> groups = XLinkRule.getGroups(xl);
        for (Group grp : groups) {
          GroupStateManager.singleton().setCommentsModified(grp, modified);
        }

        // The label change and modifier stamp are saved before indexing is notified.
        tr.commitAndStart();

        // indexing
        ChangesManager.getInstance().modifyComment(db, _batch, xl, groups);

        // write out the response
        xml.element("status", "success");
        UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter(xml));
        out.writeXLink(xl);

      } catch (DatabaseException ex) {
        // A database error is written into this XLink's XML instead of thrown; the finally block
        // still closes the action element.
        ActionUtils.xmlError(xml, "Error while accessing the database", ex);
      } finally {
        xml.closeElement();
      }
    } catch (IOException ex) {
      // Only a failure to write the response aborts the batch.
      throw new ActionException("Failed to write XML response", ex);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) {
    // Ends the batch started in init.
    ChangesManager.getInstance().completeBatch(db, _batch);
  }

}
