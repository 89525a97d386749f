package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Rules on XLinks: the comments, edits, versions and workflows of documents.
 *
 * <p>An archived XLink has its content role prefixed with "archive-".
 */
public final class XLinkRule {

  /** The prefix of the content role of an archived XLink. */
  private static final String ARCHIVE = "archive-";

  private XLinkRule() {
  }

  /**
   * @param xl An XLink
   * @return the groups it is in.
   */
  public static Collection<Group> getGroups(XLink xl) {
    List<Group> groups = new ArrayList<Group>();
    for (Iterator<GroupForXLink> i = xl.getGroupsForXLink(); i.hasNext();) groups.add(i.next().getGroup());
    return groups;
  }

  /**
   * @param xl An XLink
   * @return its first group, <code>null</code> if it has none.
   */
  public static Group getMainGroup(XLink xl) {
    Iterator<GroupForXLink> i = xl.getGroupsForXLink();
    return i.hasNext() ? i.next().getGroup() : null;
  }

  /**
   * @param xl    An XLink
   * @param group A group
   * @return whether the XLink is in the group.
   */
  public static boolean belongsToGroup(XLink xl, Group group) {
    for (Group g : getGroups(xl)) {
      if (g.getId().equals(group.getId())) return true;
    }
    return false;
  }

  /**
   * @param xl An XLink
   * @return whether it is in the "public" group.
   */
  public static boolean isPublic(XLink xl) {
    for (Group g : getGroups(xl)) {
      if ("public".equals(g.getName())) return true;
    }
    return false;
  }

  /**
   * @param xl       An XLink (may be <code>null</code>)
   * @param memberId A member ID (may be <code>null</code>)
   * @return whether the member wrote the XLink.
   */
  public static boolean isAuthor(XLink xl, Long memberId) {
    return xl != null && memberId != null && xl.getMember() != null && memberId.equals(xl.getMember().getId());
  }

  /**
   * @param xl An XLink
   * @return whether it is archived.
   */
  public static boolean isArchived(XLink xl) {
    return XLinks.isArchived(xl);
  }

  /**
   * Archives an XLink (stored at commit); an archived one is left as is.
   *
   * @param xl An XLink
   */
  public static void archiveXLink(XLink xl) {
    String role = xl.getContentRole() != null ? xl.getContentRole() : "";
    if (!role.startsWith(ARCHIVE)) xl.setContentRole(ARCHIVE + role);
  }

  /**
   * Brings an archived XLink back (stored at commit).
   *
   * @param xl An XLink
   * @return whether it was archived.
   */
  public static boolean unarchiveXLink(XLink xl) {
    if (!isArchived(xl)) return false;
    xl.setContentRole(xl.getContentRole().substring(ARCHIVE.length()));
    return true;
  }

  /**
   * @param xl An XLink
   * @return the first XLink of its thread.
   */
  public static XLink getThreadRoot(XLink xl) {
    return XLinks.getThreadRoot(xl);
  }

  /**
   * @param xl An XLink
   * @return whether it is a task: a comment with a workflow status, or assigned to a member.
   */
  public static boolean isTask(XLink xl) {
    String role = xl.getContentRole() != null ? xl.getContentRole() : "";
    return !role.startsWith("Documentation") && (xl.getStatus() != null || xl.getAssignedTo() != null);
  }

  /**
   * @param xl An XLink
   * @return whether it is indexed with the comments of its group: not archived, and not a
   *         document edit, version, structure or cross-reference.
   */
  public static boolean isIndexable(XLink xl) {
    String role = xl.getContentRole();
    return role != null && !isArchived(xl) && !role.startsWith("Documentation") && !role.startsWith("XRef")
        && !role.startsWith("Structure");
  }

  /**
   * @param date     A due date: "yyyy-MM-dd", with an optional " HH:mm"
   * @param timezone The time zone of the user, in minutes behind UTC (as browsers give it)
   * @return the date.
   * @throws ParseException If the date is not in this form
   */
  public static Date parseDueDate(String date, int timezone) throws ParseException {
    String d = date.trim();
    SimpleDateFormat format = new SimpleDateFormat(d.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    format.setLenient(false);
    Date utc = format.parse(d);
    return new Date(utc.getTime() + timezone * 60000L);
  }

  /**
   * @param db The database
   * @param xl An XLink
   * @param groups Groups to add it to
   * @return whether it was added to any group it was not in.
   * @throws DatabaseException If it cannot be stored
   */
  public static boolean addGroups(Database db, XLink xl, Collection<Group> groups) throws DatabaseException {
    boolean changed = false;
    for (Group g : groups) {
      if (belongsToGroup(xl, g)) continue;
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(g);
      gfx.setXlink(xl);
      gfx.insert(db);
      changed = true;
    }
    return changed;
  }

}
