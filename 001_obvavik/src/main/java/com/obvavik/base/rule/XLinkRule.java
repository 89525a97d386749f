package com.obvavik.base.rule;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.util.LabelUtils;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

  /**
   * @param db    The database
   * @param xl    An XLink
   * @param names Names of groups to add it to (those that do not exist are ignored)
   * @throws DatabaseException If it cannot be stored
   */
  public static void addGroups(Database db, XLink xl, String[] names) throws DatabaseException {
    addGroups(db, xl, GroupRule.getGroupsByNames(db, Arrays.asList(names)));
  }

  /**
   * Puts an XLink in these groups only.
   *
   * @param db     The database
   * @param xl     An XLink
   * @param groups Its new groups
   * @return whether its groups changed.
   * @throws DatabaseException If it cannot be stored
   */
  public static boolean modifyGroups(Database db, XLink xl, Collection<Group> groups) throws DatabaseException {
    boolean changed = false;
    for (Iterator<GroupForXLink> i = xl.getGroupsForXLink(); i.hasNext();) {
      GroupForXLink gfx = i.next();
      if (!GroupRule.containsGroup(groups, gfx.getGroup())) {
        gfx.delete(db);
        changed = true;
      }
    }
    return addGroups(db, xl, groups) || changed;
  }

  /**
   * @param db    The database
   * @param xl    An XLink
   * @param names The names of its new groups (those that do not exist are ignored)
   * @return whether its groups changed.
   * @throws DatabaseException If it cannot be stored
   */
  public static boolean modifyGroups(Database db, XLink xl, String[] names) throws DatabaseException {
    return modifyGroups(db, xl, GroupRule.getGroupsByNames(db, Arrays.asList(names)));
  }

  /**
   * @param db    The database
   * @param names Names of groups
   * @return the first of them that exists, <code>null</code> if none.
   * @throws DatabaseException If they cannot be looked up
   */
  public static Group getMainGroup(Database db, String[] names) throws DatabaseException {
    Collection<Group> groups = GroupRule.getGroupsByNames(db, Arrays.asList(names));
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  /**
   * Places an XLink: as a reply to another XLink, or else on the locator of a fragment of a document (made if
   * the fragment has none yet).
   *
   * @param db       The database
   * @param xl       The XLink (stored)
   * @param uri      The document
   * @param fragment The fragment of the document ("default" for the whole document)
   * @param replyTo  The ID of the XLink it replies to, <code>null</code> if none
   * @throws DatabaseException If the XLink replied to does not exist or it cannot be stored
   */
  public static void addXLink(Database db, XLink xl, URI uri, String fragment, Long replyTo) throws DatabaseException {
    if (replyTo != null) {
      XLink parent = DatabaseQuery.getXLinkById(db, replyTo);
      if (parent == null) throw new DatabaseException("No XLink " + replyTo + " to reply to");
      parent.addReplies(xl);
    } else {
      LocatorRule.getOrCreateLocator(db, uri, fragment);
      LocatorRule.addXLinkToLocator(db, xl, uri, fragment);
    }
  }

  /**
   * Takes an XLink off its place: off its locators and off the XLinks it replies to.
   *
   * @param db          The database
   * @param xl          The XLink
   * @param withReplies Whether its replies are taken off it too (otherwise they stay its replies)
   * @throws DatabaseException If it cannot be stored
   */
  public static void removeXLink(Database db, XLink xl, boolean withReplies) throws DatabaseException {
    for (LocatorForXLink link : xl.getLocatorsForXLinkCol()) {
      db.getPersistenceManager().deletePersistent(link);
    }
    for (Iterator<XLink> i = xl.getReplyTos(); i.hasNext();) i.next().removeReplies(xl);
    if (withReplies) {
      for (XLink reply : xl.getRepliesCol()) xl.removeReplies(reply);
    }
  }

  /**
   * Moves the replies of an XLink onto a locator (when the XLink moves without its thread).
   *
   * @param db  The database
   * @param xl  The XLink
   * @param loc The locator its replies go to
   * @throws DatabaseException If they cannot be stored
   */
  public static void moveReplies(Database db, XLink xl, Locator loc) throws DatabaseException {
    for (XLink reply : xl.getRepliesCol()) {
      xl.removeReplies(reply);
      LocatorForXLink link = LocatorForXLink.create(db);
      link.setLocator(loc);
      link.setXlink(reply);
      link.insert(db);
    }
  }

  /**
   * Deletes an XLink, with its links to groups and locators; its replies are kept, detached.
   *
   * @param db The database
   * @param xl The XLink
   * @throws DatabaseException If it cannot be deleted
   */
  public static void deleteXLink(Database db, XLink xl) throws DatabaseException {
    removeXLink(db, xl, true);
    for (Iterator<GroupForXLink> i = xl.getGroupsForXLink(); i.hasNext();) i.next().delete(db);
    try {
      db.getPersistenceManager().deletePersistent(xl);
    } catch (RuntimeException ex) {
      throw new DatabaseException("Unable to delete XLink " + xl.getId() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes an XLink placed on a locator; the locator stays with its document.
   *
   * @param db  The database
   * @param xl  The XLink
   * @param loc Its locator
   * @throws DatabaseException If it cannot be deleted
   */
  public static void deleteXLink(Database db, XLink xl, Locator loc) throws DatabaseException {
    deleteXLink(db, xl);
  }

  /**
   * Adds to an XLink a copy of each content of another.
   *
   * @param db   The database
   * @param from The XLink whose contents are copied
   * @param to   The XLink that gets the copies
   */
  public static void copyContents(Database db, XLink from, XLink to) {
    for (Iterator<Content> i = from.getContents(); i.hasNext();) {
      Content c = i.next();
      Content copy = Content.create(db);
      copy.setType(c.getType());
      copy.setData(c.getData());
      to.addContents(copy);
    }
  }

  /**
   * @param db The database
   * @param xl An XLink
   * @return a stored copy of it: same fields, contents and groups, in the same places.
   * @throws DatabaseException If it cannot be stored
   */
  public static XLink copyXLink(Database db, XLink xl) throws DatabaseException {
    XLink c = XLink.create(db);
    c.setMember(xl.getMember());
    c.setModifiedBy(xl.getModifiedBy());
    c.setStatusChangedBy(xl.getStatusChangedBy());
    c.setAssignedTo(xl.getAssignedTo());
    c.setContentRole(xl.getContentRole());
    c.setContentTitle(xl.getContentTitle());
    c.setStatus(xl.getStatus());
    c.setDate(xl.getDate());
    c.setModifiedDate(xl.getModifiedDate());
    c.setStatusChangedDate(xl.getStatusChangedDate());
    c.setAssignedDate(xl.getAssignedDate());
    c.setDueDate(xl.getDueDate());
    c.setPriority(xl.getPriority());
    c.setProperties(xl.getProperties());
    c.setAccepted(xl.getAccepted());
    c.setModeratorOnly(xl.getModeratorOnly());
    c.setAuthorName(xl.getAuthorName());
    c.setAuthorEmail(xl.getAuthorEmail());
    c.setExternalUserId(xl.getExternalUserId());
    copyContents(db, xl, c);
    c = c.insert(db);
    addGroups(db, c, getGroups(xl));
    for (LocatorForXLink from : xl.getLocatorsForXLinkCol()) {
      LocatorForXLink to = LocatorForXLink.create(db);
      to.setLocator(from.getLocator());
      to.setRole(from.getRole());
      to.setXlink(c);
      to.insert(db);
    }
    for (Iterator<XLink> i = xl.getReplyTos(); i.hasNext();) i.next().addReplies(c);
    return c;
  }

  /**
   * @param db      The database
   * @param uri     A document
   * @param group   Unused (<code>null</code>)
   * @param release A release of the document: the ID of its release XLink, or its title
   * @return the ID of the release XLink, <code>null</code> if the document has no such release.
   * @throws DatabaseException If its releases cannot be read
   */
  public static Long getValidRelease(Database db, URI uri, Group group, String release) throws DatabaseException {
    if (release == null || release.isEmpty()) return null;
    for (XLink xl : URIRule.getReleasesForURI(db, uri)) {
      if (release.equals(String.valueOf(xl.getId())) || release.equals(xl.getContentTitle())) return xl.getId();
    }
    return null;
  }

  /**
   * Adds groups to every XLink on a document.
   *
   * @param db       The database
   * @param uri      The document
   * @param unused   Unused (<code>null</code>)
   * @param groups   The groups to add
   * @param unused2  Unused (<code>null</code>)
   * @throws DatabaseException If the XLinks cannot be read or stored
   */
  public static void modifyGroupsByURI(Database db, URI uri, Object unused, Collection<Group> groups, Object unused2)
      throws DatabaseException {
    for (Locator loc : uri.getLocatorsCol()) {
      for (LocatorForXLink link : loc.getXLinksForLocatorCol(null)) {
        if (link.getXLink() != null) addGroups(db, link.getXLink(), groups);
      }
    }
  }

  /**
   * Creates a workflow of a document: an XLink of role "Workflow" with a status, placed on the
   * whole document (its "default" locator, if it has one), in a group.
   *
   * @param db         The database
   * @param uri        The document
   * @param author     Who sets it
   * @param date       When
   * @param status     The status
   * @param priority   The priority, may be <code>null</code>
   * @param assignToId Unused when the member is given (its ID)
   * @param assignTo   Who it is assigned to, may be <code>null</code>
   * @param due        The due date, may be <code>null</code>
   * @param labels     Its labels, may be <code>null</code>
   * @param content    A comment, may be <code>null</code>
   * @param group      Its group
   * @param accepted   Whether it needs no moderation
   * @return the workflow.
   * @throws DatabaseException If it cannot be stored
   */
  public static XLink createWorkflowXLink(Database db, URI uri, Member author, Date date, String status, String priority,
      Long assignToId, Member assignTo, Date due, String[] labels, String content, Group group, boolean accepted)
      throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole("Workflow");
    xl.setMember(author);
    xl.setDate(date);
    xl.setStatus(status);
    xl.setStatusChangedBy(author);
    xl.setStatusChangedDate(date);
    xl.setPriority(priority);
    Member assigned = assignTo != null ? assignTo : assignToId != null ? DatabaseQuery.getMemberById(db, assignToId) : null;
    if (assigned != null) {
      xl.setAssignedTo(assigned);
      xl.setAssignedDate(date);
    }
    xl.setDueDate(due);
    xl.setAccepted(accepted);
    xl.setContentTitle(status);
    if (content != null && !content.trim().isEmpty()) {
      Content c = Content.create(db);
      c.setType("text/plain");
      c.setData(ContentRule.formatText(content));
      xl.addContents(c);
    }
    xl = xl.insert(db);
    if (labels != null && labels.length > 0) Labels.addLabels(xl, labels);
    if (group != null) addGroups(db, xl, Collections.singletonList(group));
    if (LocatorRule.getLocatorByURIFragment(db, uri, "default") != null) LocatorRule.addXLinkToLocator(db, xl, uri, "default");
    return xl;
  }

  /**
   * Tells the members of its groups of a workflow or version, unless silent.
   *
   * @param db     The database
   * @param tr     The transaction (not committed here)
   * @param uri    The document
   * @param xl     The workflow or version
   * @param notify Who is told
   * @param all    Whether to tell every member, even those who asked not to be
   * @throws EmailException If the mail cannot be sent
   * @throws DatabaseException If the members cannot be read
   */
  public static void sendWorkflowNotification(Database db, Transaction tr, URI uri, XLink xl, Notify notify, boolean all)
      throws EmailException, FoundationException, DatabaseException {
    if (notify == Notify.SILENT || notify == Notify.UNKNOWN) return;
    if (XLinks.isVersion(xl)) EmailUtilities.sendNewVersion(db, xl, uri, notify == Notify.ANNOUNCE, all);
    else EmailUtilities.sendNewComment(db, xl, notify == Notify.ANNOUNCE, all, true, false);
  }

  /**
   * Stores the structure of a document (see {@link com.obvavik.psml.Structure}) as a published structure XLink.
   *
   * @see #createStructureXLink(URI, Group, Database, String, Member, Date, String, boolean, boolean)
   */
  public static XLink createStructureXLink(URI uri, Group group, Database db, String structure, Member author, Date created,
      String title) throws DatabaseException {
    return createStructureXLink(uri, group, db, structure, author, created, title, true, false);
  }

  /**
   * Stores the structure of a document as an XLink of role "Structure" on its default fragment (whose locator is
   * made if it has none), in the group.
   *
   * @param uri       The document
   * @param group     The group
   * @param db        The database
   * @param structure The structure (XML)
   * @param author    The member who made it
   * @param created   Its date, <code>null</code> for now
   * @param title     Its title, <code>null</code> for "Document Structure"
   * @param published Whether it is published (otherwise a draft)
   * @param unused    Unused
   * @return the XLink stored.
   * @throws DatabaseException If it cannot be stored
   */
  public static XLink createStructureXLink(URI uri, Group group, Database db, String structure, Member author, Date created,
      String title, boolean published, boolean unused) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setMember(author);
    xl.setContentRole("Structure");
    xl.setContentTitle(title != null ? title : "Document Structure");
    xl.setDate(created != null ? created : new Date());
    if (!published) xl.setStatus("Documentation-Draft");
    Content c = Content.create(db);
    c.setType("text/xml");
    c.setData(structure);
    xl.addContents(c);
    xl = xl.insert(db);
    addGroups(db, xl, Arrays.asList(group));
    addXLink(db, xl, uri, "default", null);
    return xl;
  }


  /**
   * Stores a cross-reference as an XLink (read back by {@link com.obvavik.base.xref.XRef}) linked to the source
   * fragment (role "source") and the target fragment (role "target").
   *
   * @param group          Its group
   * @param role           Its content role ("XRef-" + display)
   * @param title          Its title, <code>null</code> for the target's title
   * @param author         The member who made it (may be <code>null</code>)
   * @param labels         Its labels, may be <code>null</code>
   * @param type           Its PSML type ("none"...)
   * @param createLocators Whether missing locators of the fragments are made
   * @param sourceDisplay  Unused
   * @param userTitle      Unused
   * @param source         The document it is in
   * @param sourceFragment The fragment it is in
   * @param target         The document it points to
   * @param targetFragment The fragment it points to
   * @param created        Its date, <code>null</code> for now
   * @param db             The database
   * @return the XLink stored.
   * @throws DatabaseException If a fragment has no locator or it cannot be stored
   */
  public static XLink createXRefXLink(Group group, String role, String title, Member author, String[] labels, String type,
      boolean createLocators, String sourceDisplay, String userTitle, URI source, String sourceFragment, URI target,
      String targetFragment, Date created, Database db) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setMember(author);
    xl.setContentRole(role);
    xl.setContentTitle(title != null ? title : target.getDisplayTitle());
    xl.setDate(created != null ? created : new Date());
    xl.setProperties("type=" + (type != null ? type : "none"));
    xl = xl.insert(db);
    if (labels != null && labels.length > 0) Labels.addLabels(xl, labels);
    if (group != null) addGroups(db, xl, Arrays.asList(group));
    for (int i = 0; i < 2; i++) {
      URI uri = i == 0 ? source : target;
      String fragment = i == 0 ? sourceFragment : targetFragment;
      if (createLocators) LocatorRule.getOrCreateLocator(db, uri, fragment);
      LocatorRule.addXLinkToLocator(db, xl, uri, fragment, i == 0 ? "source" : "target", null, null);
    }
    // reads its new locators back
    db.getPersistenceManager().flush();
    db.getPersistenceManager().refresh(xl);
    return xl;
  }

  /**
   * Creates an edit of a fragment of a document: an XLink with the fragment's new content, placed on the
   * fragment's locator (made if it has none), in the group. It needs no moderation when the member may set groups.
   *
   * @param uri         The document
   * @param fragment    The fragment
   * @param title       Its title
   * @param role        Its content role ("Documentation", "Documentation-Original"...)
   * @param status      Its status ("Documentation-Draft"...), may be <code>null</code>
   * @param original    Unused (the role tells an original)
   * @param group       Its group
   * @param properties  Its properties, may be <code>null</code>
   * @param labels      Its labels, may be <code>null</code>
   * @param content     The content of the fragment
   * @param contentType The type of the content
   * @param created     When it was made
   * @param author      Who made it, may be <code>null</code>
   * @param perm        The rights of the author
   * @param db          The database
   * @return the edit stored.
   * @throws DatabaseException If it cannot be stored
   */
  public static XLink createEditXLink(URI uri, String fragment, String title, String role, String status, boolean original,
      Group group, String properties, String[] labels, String content, String contentType, Date created, Member author,
      Permissions perm, Database db) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setMember(author);
    xl.setDate(created);
    xl.setAccepted(perm.getSetGroups());
    xl.setModeratorOnly(false);
    xl = xl.insert(db);
    updateEditXLink(xl, uri, title, role, status, null, properties, labels, content, contentType, db, null);
    addGroups(db, xl, Arrays.asList(group));
    addXLink(db, xl, uri, fragment, null);
    return xl;
  }

  /**
   * Sets the fields and the content of an edit (its first content record is replaced).
   *
   * @param xl          The edit
   * @param uri         Its document (unused)
   * @param title       Its title
   * @param role        Its content role
   * @param status      Its status, may be <code>null</code>
   * @param groups      The names of its new groups, <code>null</code> to keep them
   * @param properties  Its properties, may be <code>null</code>
   * @param labels      Its labels, may be <code>null</code>
   * @param content     The content of the fragment
   * @param contentType The type of the content
   * @param db          The database
   * @param tr          The transaction (unused)
   * @throws DatabaseException If it cannot be stored
   */
  public static void updateEditXLink(XLink xl, URI uri, String title, String role, String status, String[] groups,
      String properties, String[] labels, String content, String contentType, Database db, Transaction tr)
      throws DatabaseException {
    xl.setContentTitle(title);
    xl.setContentRole(role);
    xl.setStatus(status);
    xl.setProperties(properties);
    xl.setModifiedDate(new Date());
    Iterator<Content> contents = xl.getContents();
    Content c = contents.hasNext() ? contents.next() : null;
    if (c == null) {
      c = Content.create(db);
      xl.addContents(c);
    }
    c.setType(contentType);
    c.setData(content);
    LabelUtils.setLabels(xl, labels);
    if (groups != null) modifyGroups(db, xl, groups);
  }

  /**
   * Stores the note of an upload (or a creation) on the documents, in the groups, and tells their members when asked.
   *
   * @param db           The database
   * @param tr           Unused: the caller commits
   * @param group        The group
   * @param uris         The documents
   * @param subject      Its title
   * @param message      Its text
   * @param role         Its content role ("File Creation"...)
   * @param unused       Unused
   * @param labels       Its labels, may be <code>null</code>
   * @param broadcast    Whether the members are told
   * @param unused2      Unused
   * @param broadcastAll Whether every member is told, whatever their notification
   * @param groups       The names of more groups, may be <code>null</code>
   * @param req          The request (its logged-in member is the author)
   * @param res          Unused
   * @return <code>true</code> (the note is stored).
   * @throws DatabaseException If it cannot be stored
   * @throws EmailException If the mail cannot be sent
   * @throws FactoryException Not thrown
   * @throws XTemplateException Not thrown
   */
  public static boolean createUploadXLink(Database db, Transaction tr, Group group, List<URI> uris, String subject,
      String message, String role, Object unused, String[] labels, boolean broadcast, boolean unused2, boolean broadcastAll,
      String[] groups, HttpServletRequest req, HttpServletResponse res)
      throws DatabaseException, EmailException, FactoryException, XTemplateException {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    xl.setContentTitle(subject);
    xl.setMember(DatabaseQuery.getMemberById(db, SecurityUtils.getAuthenticatedMemberId(req)));
    xl.setDate(new Date());
    xl.setAccepted(true);
    Content c = Content.create(db);
    c.setType("text/plain");
    c.setData(message);
    xl.addContents(c);
    xl = xl.insert(db);
    if (labels != null && labels.length > 0) Labels.addLabels(xl, labels);
    addGroups(db, xl, Arrays.asList(group));
    if (groups != null) addGroups(db, xl, groups);
    for (URI uri : uris) {
      addXLink(db, xl, uri, "default", null);
    }
    EmailUtilities.sendNewComment(db, xl, broadcast, broadcastAll, false, false);
    return true;
  }

}
