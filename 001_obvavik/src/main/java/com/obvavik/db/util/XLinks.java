package com.obvavik.db.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obvavik.db.model.XLink;

/**
 * Helpers for XLinks.
 */
public final class XLinks {

  private XLinks() {
  }

  /**
   * @param xl an XLink
   * @return the first XLink of its thread (following what it replies to), itself for a root.
   */
  public static XLink getThreadRoot(XLink xl) {
    XLink current = xl;
    Set<XLink> seen = new HashSet<>();
    while (seen.add(current)) {
      Iterator<XLink> up = current.getReplyTos();
      if (!up.hasNext()) break;
      current = up.next();
    }
    return current;
  }

  /**
   * @param xl an XLink
   * @return whether it is archived (its content role starts with "archive-").
   */
  public static boolean isArchived(XLink xl) {
    return xl.getContentRole() != null && xl.getContentRole().startsWith("archive-");
  }

  /**
   * @param xl an XLink
   * @return whether it is a document version.
   */
  public static boolean isVersion(XLink xl) {
    return "Documentation-Version".equals(xl.getContentRole());
  }
}
