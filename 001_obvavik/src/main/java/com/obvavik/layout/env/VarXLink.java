/*
 * Builds a template variable from an XLink by copying its fields under string keys. Each of its
 * five date fields is formatted as an ISO 8601 date-time shifted by the caller's timezone offset.
 * XLinkIDResolver supplies that offset from the request's cookies.
 */
package com.obvavik.layout.env;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.XLink;

/**
 * A variable representing an {@link XLink} in the system.
 */
public final class VarXLink extends VarInstance {

  public VarXLink(int timezoneOffset, XLink link) {
    put("id", Long.toString(link.getId()));
    // All five dates use the same offset, so every date in one variable shares a single timezone.
    put("date", ISO8601.DATETIME.format(link.getDate(), timezoneOffset));
    put("contenttitle", link.getContentTitle());
    put("contentrole", link.getContentRole());
    put("accepted", link.getAccepted());
    put("showdefault", link.getShowDefault());
    // Keys mix lowercase and camelCase spellings, and templates must use them exactly as written
    // here.
    put("moderatorOnly", link.getModeratorOnly());
    put("authorName", link.getAuthorName());
    put("authorEmail", link.getAuthorEmail());
    put("actuateDefault", link.getActuateDefault());
    put("authorOnly", link.getAuthorOnly());
    put("externalUserId", link.getExternalUserId());
    put("properties", link.getProperties());
    put("statusChangedDate", ISO8601.DATETIME.format(link.getStatusChangedDate(), timezoneOffset));
    put("modifiedDate", ISO8601.DATETIME.format(link.getModifiedDate(), timezoneOffset));
    put("status", link.getStatus());
    put("assignedDate", ISO8601.DATETIME.format(link.getAssignedDate(), timezoneOffset));
    put("dueDate", ISO8601.DATETIME.format(link.getDueDate(), timezoneOffset));
    put("priority", link.getPriority());
  }

  @Override
  public String toString() {
    // The label uses the stored id rather than a title, since an XLink has no name entry.
    return "[XLink:" + get("id") + "]";
  }

}
