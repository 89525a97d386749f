package com.obvavik.base.customizable;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Generally, this merely sends emails to users telling them changes has been made to the XLinks.
 * 
 */
public class XLinkChanges {

  public enum ChangeStatus {

    UNDEFINED, SUCCESS, ERROR;
  }

  /**
   * The status of this status report.
   */
  protected ChangeStatus status = ChangeStatus.UNDEFINED;

  /**
   * The status message of this status report.
   */
  protected String statusMessage = null;

  /**
   * The URI for which this report is for.
   */
  protected URI uri;

  /**
   * The collection XLinks that have changed
   */
  protected Collection<XLinkChange> changes = new ArrayList<XLinkChange>();

  /**
   * The HTTP request for which this report is for.
   */
  protected HttpServletRequest req;

  public XLinkChanges(URI u) {
    this.uri = u;
    this.req = null;
  }

  public XLinkChanges(URI u, HttpServletRequest r) {
    this.uri = u;
    this.req = r;
  }

  /**
   * @return the status of this processor.
   */
  public ChangeStatus getStatus() {
    return this.status;
  }

  /**
   * @return the status message of this processor.
   */
  public String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * Adds the XLink that changed.
   */
  public void addXLinkChange(XLink xl, String type) {
    this.changes.add(new XLinkChange(xl, type));
  }

  /*
   * Send emails relevant to the xlink
   */
  public void process(Database dbc) throws DatabaseException, EmailException {
    Iterator<XLinkChange> xli = this.changes.iterator();
    while (xli.hasNext()) {
      XLinkChange xl_change = xli.next();
      // Types are matched by substring, so one string can set several flags: "status-added" sets
      // both status and added.
      boolean status = xl_change.getType().indexOf("status") != -1;
      boolean added = xl_change.getType().indexOf("added") != -1;
      boolean modified = xl_change.getType().indexOf("modified") != -1;
      boolean broadcast_all = xl_change.getType().indexOf("broadcast-all") != -1;
      // "broadcast" is also a substring of "broadcast-all", so it is cleared when broadcast_all
      // matched. At most one of the two is ever true.
      boolean broadcast = !broadcast_all && xl_change.getType().indexOf("broadcast") != -1;
      boolean approve = xl_change.getType().indexOf("approve") != -1;
      // Returns at once with status ERROR, so later changes are never processed. Changes earlier
      // in the list may already have sent their emails.
      if (added && "eval".equals(GlobalSettings.get("productKey"))
          && (xl_change.getXLink().getId() < 0 || xl_change.getXLink().getId() > 100)) {
        this.statusMessage = "Evaluation limit of 100 XLinks has been reached, please obtain a valid ObvaVik Product Key.";
        this.status = ChangeStatus.ERROR;
        return;
      } else if (broadcast || broadcast_all || status || approve) {
        XLink xl = xl_change.getXLink();
        Iterator<Content> conti = xl.getContents();
        // Joins the plain-text content parts with newlines and no leading newline. For example,
        // "a" then "b" gives "a\nb".
        String content = "";
        while (conti.hasNext()) {
          Content cont = conti.next();
          String type = cont.getType();
          String data = cont.getData();
          if (type != null && type.startsWith("text/plain") && data != null) {
            if ("".equals(content))
              content = data;
            else
              content += "\n" + data;
          }
        }
        boolean delayed = false;
        // A version always sends a notification. Any other XLink sends one only if it has text
        // content or the Workflow role.
        if (XLinks.isVersion(xl))
          delayed = EmailUtilities.sendNewVersion(dbc, xl, this.uri, broadcast, broadcast_all);
        else if (!"".equals(content) || "Workflow".equals(xl.getContentRole()))
          delayed = EmailUtilities.sendNewComment(dbc, xl, broadcast, broadcast_all, status, modified);

        if (delayed) {
          // A later change may overwrite this message, so only the last message set is kept.
          this.statusMessage = "Due to the large number of recipients, delivery of notifications may take some time.";
        }
      } else if ("moderated".equals(xl_change.getType())) {
        EmailUtilities.sendAcceptComment(dbc, XLinkRule.getMainGroup(xl_change.getXLink()), xl_change.getXLink());
        this.statusMessage = "Comments submitted to moderator.";
      }
    }
    // Reached only if the whole loop completes. An exception thrown while sending leaves the
    // status unchanged.
    this.status = ChangeStatus.SUCCESS;
  }

  /**
   * This method is only called if there is an exception so generally it does not trigger errors
   */
  public void rollback(Database dbc) {
    Iterator<XLinkChange> xli = this.changes.iterator();
    while (xli.hasNext()) {
      XLinkChange xl_change = xli.next();
      XLink xl = xl_change.getXLink();
      // Uses prefix matching, unlike process, so a type that merely contains "added" is not
      // archived here.
      if (xl_change.getType().startsWith("added") || xl_change.getType().startsWith("status-added")) {
        XLinkRule.archiveXLink(xl);
      } else if ("archived".equals(xl_change.getType())) {
        XLinkRule.unarchiveXLink(xl);
      }
    }
  }

}
