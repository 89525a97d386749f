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

/**
 * An action to remove labels from existing comments.
 *
 */
public final class XLinkRemoveLabel implements Action<XLink> {

  /**
   * The list of labels to remove.
   */
  private String[] _labels = null;

  /**
   * The batch name
   */
  private String _batch = null;

  /**
   * Save the parent processor to access its parameters.
   */
  private ActionProcessor<XLink> processor = null;

  /**
   * Constructor.
   */
  public XLinkRemoveLabel() {}

  /**
   * Check permissions.
   *
   * @param xl The XLink to check
   *
   * @return The permission check to access the specified Comment.
   */
  @Override
  public PermissionCheck permissionCheck(XLink xl) {
    // Edit permission is checked against the URI resolved from the XLink itself, so access follows
    // the comment's location.
    return new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
  }

  /**
   * Initialise the action and generates parameters.
   *
   * @param parent The action processor.
   * @param db     Connexion to underlying database.
   *
   * @throws ActionException If the labels parameter is missing.
   */
  @Override
  public void init(ActionProcessor<XLink> parent, Database db) throws ActionException {
    // get the reference to the action processor
    this.processor = parent;
    // get the labels parameter (required)
    String labelsList = parent.getParameter("labels");
    // A missing labels parameter fails initialisation, so process() never runs with _labels unset.
    if (labelsList == null) throw new ActionException("Failed to load labels parameter.");
    // Labels are split on commas, so "draft,urgent" removes the two labels "draft" and "urgent".
    this._labels = Strings.split(labelsList, ',');
    // create the batch for the changes
    this._batch = "Removing labels from comments";
    // One batch is opened here for the whole run; every processed XLink is recorded under it until
    // complete() closes it.
    ChangesManager.getInstance().startBatch(db, _batch);
  }

  /**
   * Process the XLink and output to XML.
   *
   * @param db  The database connection.
   * @param tr  The database transaction.
   * @param xl  The XLink to update.
   * @param xml The XMLWriter to write the response XML to.
   *
   * @throws ActionException  If thrown by a method called during the process.
   */
  @Override
  public void process(Database db, Transaction tr, XLink xl, XMLWriter xml) throws ActionException {
    // _labels is only null when init() has not run, because init() either sets it or throws.
    if (this._labels == null) throw new IllegalStateException("This action has not be initialised!");
    try {
      xml.openElement("action", true);
      try {
        // update the labels of this comment
        Labels.removeLabels(xl, _labels);
        // update the lastModified date/member
        Member member = DatabaseQuery.getMemberById(db, processor.getMemberID());
        // The same timestamp is used for the comment and for each group's comment state, so they
        // match exactly.
        Date modified = new Date();
        xl.setModifiedDate(modified);
        xl.setModifiedBy(member);
        // mark all groups to which belongs as update to comment
        Collection<Group> groups = XLinkRule.getGroups(xl);
          for (Group grp : groups) {
          GroupStateManager.singleton().setCommentsModified(grp, modified);
        }
        // The label removal and modified details are committed before the change is recorded in
        // the batch.
        tr.commitAndStart();
        // add the changes
        ChangesManager.getInstance().modifyComment(db, _batch, xl, groups);
        // write the successful state
        xml.element("status", "success");
        // write the details of the updated comment
        UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter(xml));
        out.writeXLink(xl);
      } catch (DatabaseException ex) {
        // A database error is written into the response for this XLink instead of being thrown;
        // the action element is still closed by the finally block.
        ActionUtils.xmlError(xml, "Error while accessing the database", ex);
      } finally {
        xml.closeElement();
      }
    } catch (IOException ex) {
      // Only a failure to write the XML response aborts the action.
      throw new ActionException("Failed to write XML response", ex);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // Closes the batch opened in init() under the same name.
    ChangesManager.getInstance().completeBatch(db, _batch);
  }

}
