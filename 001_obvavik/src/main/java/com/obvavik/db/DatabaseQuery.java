/*
 * Looks up groups, group folders, hosts, members, memberships, documents, publications and XLinks
 * by stacking filter fragments on a Predicate and then running or counting it against the
 * persistence manager of the given Database. Shared filter strings hold the flag and join tests,
 * so every finder reads archived, deleted and invited flags the same way. Single-object finders
 * pass the result list through first, and id lookups return null for a null id without querying.
 * Some finders need other queries before their own: subgroup finders first load the group to
 * collect the ids of its member groups, and the folder-group finder loads the document and queries
 * once per folder.
 */
package com.obvavik.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.datastore.JDOConnection;

import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * The finders of the database. Single-object finders return <code>null</code> when nothing
 * matches; the others return a new, changeable collection. Paging: page from 1, a page size of -1
 * for all.
 *
 * <p>Group flags: 'd' archived, 'f' project. Membership editor flags: 'd' deleted, 'n' invited.
 * Document behaviors: <code>standard-&lt;format&gt;</code>; archived documents have the status
 * "Archived"; archived XLinks a content role starting with "archive-".
 */
public final class DatabaseQuery {

  /**
   * Tests the group flags with a regular expression, so a 'd' anywhere marks the group archived:
   * flags "fd" is an archived project, while null flags count as not archived.
   */
  private static final String NOT_ARCHIVED_GROUP = "(flags == null || !flags.matches(\".*d.*\"))";

  /**
   * Null editor flags count as registered, so a membership that never had flags set passes this
   * filter and fails DELETED.
   */
  private static final String NOT_DELETED = "(editorFlags == null || !editorFlags.matches(\".*d.*\"))";

  /**
   * A 'd' anywhere in the editor flags marks the membership deleted; "dn" is both deleted and
   * invited.
   */
  private static final String DELETED = "(editorFlags != null && editorFlags.matches(\".*d.*\"))";

  /**
   * Tests 'n' on its own, whatever 'd' holds, so callers pair it with DELETED or NOT_DELETED to
   * get the combination they want.
   */
  private static final String INVITED = "(editorFlags != null && editorFlags.matches(\".*n.*\"))";

  /**
   * $v ranges over the XLink's GroupForXLink rows; the parameter is the Group object itself, not
   * its id.
   */
  private static final String IN_GROUP = "groupsForXLink.contains($v) && $v.group == ?";

  /**
   * $w ranges over the XLink's LocatorForXLink rows; it matches when any locator of the XLink
   * lists the given URI among its uris.
   */
  private static final String ON_URI = "locatorsForXLink.contains($w) && $w.locator.uris.contains(?)";

  /**
   * Orders by surname, then first name, with username breaking ties between equal names; the paths
   * go through member, so it only fits classes with a member field, such as MemberForGroup.
   */
  private static final String MEMBER_ALPHA = "member.surname ascending, member.firstName ascending, member.username ascending";

  private DatabaseQuery() {
  }

  // Groups -----------------------------------------------------------------------------------

  public static Group getGroupById(Database db, Long id) throws QueryFailedException {
    // byId returns null at once for a null id.
    return byId(db, Group.class, id);
  }

  public static Group getGroupByName(Database db, String name) throws QueryFailedException {
    // No order is given, so if two groups share a name, which one comes back depends on the store.
    return first(new Predicate().where("name == ?", name).run(db.getPersistenceManager(), Group.class));
  }

  public static Collection<Group> getAllGroupsColAlpha(Database db) throws QueryFailedException {
    // Archived groups are included.
    return new Predicate().orderBy("name ascending").run(db.getPersistenceManager(), Group.class);
  }

  public static Collection<Group> getAllNonArchivedGroupsCol(Database db) throws QueryFailedException {
    return new Predicate().where(NOT_ARCHIVED_GROUP).orderBy("name ascending").run(db.getPersistenceManager(), Group.class);
  }

  public static Collection<Group> getAllProjects(Database db) throws QueryFailedException {
    // A project is any group with an 'f' anywhere in its flags; archived projects are included.
    return new Predicate().where("flags != null && flags.matches(\".*f.*\")").orderBy("name ascending")
        .run(db.getPersistenceManager(), Group.class);
  }

  public static Collection<Group> getAllNonArchivedProjects(Database db) throws QueryFailedException {
    // Each where call adds a condition that must also hold, as for every finder here, so only
    // projects that are not archived match.
    return new Predicate().where("flags != null && flags.matches(\".*f.*\")").where(NOT_ARCHIVED_GROUP)
        .orderBy("name ascending").run(db.getPersistenceManager(), Group.class);
  }

  /** Groups with this control group; archived ones only when <code>archived</code>. */
  public static Collection<Group> getGroupsByControlGroupNameCol(Database db, String controlGroupName, boolean archived)
      throws QueryFailedException {
    // With archived true no flag filter is added, so archived and live groups come back together.
    Predicate p = new Predicate().where("controlGroupName == ?", controlGroupName);
    if (!archived) p.where(NOT_ARCHIVED_GROUP);
    return p.orderBy("name ascending").run(db.getPersistenceManager(), Group.class);
  }

  public static Collection<Group> getGroupsByOwnerDirectoryNonArchivedCol(Database db, String ownerDirectory)
      throws QueryFailedException {
    // Owner directory must match exactly.
    return new Predicate().where("ownerDirectory == ?", ownerDirectory).where(NOT_ARCHIVED_GROUP)
        .orderBy("name ascending").run(db.getPersistenceManager(), Group.class);
  }

  /** The groups with a folder that the document is in: the groups of its innermost folder first, each folder's by name. */
  public static Collection<Group> getGroupsByURIIdCol(Database db, Long uriId) throws QueryFailedException {
    // An unknown or null uriId gives an empty list rather than null.
    URI uri = getURIById(db, uriId);
    if (uri == null) return new ArrayList<>();
    List<GroupURI> folders = new ArrayList<>();
    // The folders come as an iterator; they are copied into a list so they can be sorted.
    uri.getGroupURIs().forEachRemaining(folders::add);
    // Longest path first, so the deepest folder leads: "/a/b/" (length 5) sorts before "/a/"
    // (length 3).
    folders.sort(Comparator.comparingInt((GroupURI f) -> f.getPath().length()).reversed());
    // Insertion order is kept and repeats are dropped, so a group found through a deep folder
    // keeps its early place when a shallower folder yields it again.
    Set<Group> groups = new LinkedHashSet<>();
    for (GroupURI f : folders) {
      // One query per folder, each sorted by name, so the result is grouped by folder depth and
      // then by name.
      groups.addAll(new Predicate().where("groupURIs.contains(?)", f).orderBy("name ascending").run(db.getPersistenceManager(), Group.class));
    }
    return new ArrayList<>(groups);
  }

  public static GroupForURI getGroupForURI(Database db, Long groupId, Long uriId) throws QueryFailedException {
    return first(new Predicate().where("group.id == ? && uri.id == ?", groupId, uriId)
        .run(db.getPersistenceManager(), GroupForURI.class));
  }

  public static Collection<GroupForXLink> getGroupForXLinksByGroup(Database db, Group group) throws QueryFailedException {
    return new Predicate().where("group == ?", group).run(db.getPersistenceManager(), GroupForXLink.class);
  }

  /**
   * The external documents a group describes, on the scheme, host and port, in the directory (and
   * below it when <code>descendants</code>), of a type when one is given.
   */
  public static Collection<GroupForURI> getExternalURIsByGroupSchemeHostPortDirectoryType(Database db, Long groupId,
      String scheme, String host, Integer port, String path, String type, boolean includeArchived,
      boolean includeArchivedFolders, boolean descendants, boolean ancestors, int page, int pageSize)
      throws QueryFailedException {
    // Normalises the directory to end in a slash, with null meaning "/": "docs" becomes "docs/",
    // so the startsWith test does not also catch a sibling such as "docs2/".
    String dir = path == null ? "/" : path.endsWith("/") ? path : path + "/";
    // Group id, scheme, host name and port must all match, and only external documents are taken.
    Predicate p = new Predicate().where("group.id == ? && uri.scheme == ? && uri.host.name == ? && uri.port == ?",
        groupId, scheme, host, port).where("uri.external == true && uri.path.startsWith(?)", dir);
    if (type != null) p.where("uri.type == ?", type);
    // A null archived value counts as not archived.
    if (!includeArchived) p.where("archived == null || archived == false");
    // Without descendants, the rest of the path after the directory may not hold a slash followed
    // by a character. With dir "/a/" (length 3), "/a/b/c.xml" leaves "b/c.xml" and is dropped,
    // "/a/c.xml" leaves "c.xml" and is kept, and "/a/b/" leaves "b/" and is kept.
    if (!descendants) p.where("!uri.path.substring(?).matches(\".*/..*\")", dir.length());
    // Results are sorted by path before paging, so the pages follow path order.
    return p.orderBy("uri.path ascending").setPaging(page, pageSize).run(db.getPersistenceManager(), GroupForURI.class);
  }

  // Group folders ----------------------------------------------------------------------------

  public static GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException {
    return byId(db, GroupURI.class, id);
  }

  public static GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path)
      throws QueryFailedException {
    // Exact match on all four parts, and host is matched by name.
    return first(new Predicate().where("scheme == ? && host.name == ? && port == ? && path == ?", scheme, host, port, path)
        .run(db.getPersistenceManager(), GroupURI.class));
  }

  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host,
      Integer port, String subpath) throws QueryFailedException {
    // The subpath is not normalised, so "/a" also matches folders under "/ab"; a trailing slash is
    // needed to keep to one directory.
    return new Predicate().where("scheme == ? && host.name == ? && port == ? && path.startsWith(?)", scheme, host, port, subpath)
        .orderBy("path ascending").run(db.getPersistenceManager(), GroupURI.class);
  }

  // Hosts ------------------------------------------------------------------------------------

  /** Hosts by name; the external ones too when <code>external</code>. */
  public static Collection<Host> getAllHostsAlpha(Database db, boolean external, int page, int pageSize)
      throws QueryFailedException {
    Predicate p = new Predicate();
    // Hosts whose external value is null count as internal.
    if (!external) p.where("external == null || external == false");
    return p.orderBy("name ascending").setPaging(page, pageSize).run(db.getPersistenceManager(), Host.class);
  }

  /** Hosts by name; the external ones too when <code>external</code> (the last switch is not used). */
  public static Collection<Host> getAllHostsAlpha(Database db, boolean external, int page, int pageSize, boolean unused)
      throws QueryFailedException {
    // Forwards to the four-argument form, dropping the last switch.
    return getAllHostsAlpha(db, external, page, pageSize);
  }

  public static Host getHostByName(Database db, String name) throws QueryFailedException {
    return first(new Predicate().where("name == ?", name).run(db.getPersistenceManager(), Host.class));
  }

  public static HostAlias getHostAliasByName(Database db, String name) throws QueryFailedException {
    return first(new Predicate().where("name == ?", name).run(db.getPersistenceManager(), HostAlias.class));
  }

  /** Whether a document or a group folder is on the host. */
  public static boolean isHostReferenced(Database db, Host host) throws QueryFailedException {
    // The documents are counted first; the folder count only runs when no document is on the host,
    // because of the short-circuiting ||.
    return new Predicate().where("host == ?", host).count(db.getPersistenceManager(), URI.class) > 0
        || new Predicate().where("host == ?", host).count(db.getPersistenceManager(), GroupURI.class) > 0;
  }

  // Members ----------------------------------------------------------------------------------

  public static Member getMemberById(Database db, Long id) throws QueryFailedException {
    return byId(db, Member.class, id);
  }

  public static Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    return first(new Predicate().where("username == ?", username).run(db.getPersistenceManager(), Member.class));
  }

  public static Member getMemberByEmail(Database db, String email) throws QueryFailedException {
    // Sorted by id, so when several members share an email the one with the lowest id is returned.
    return first(new Predicate().where("email == ?", email).orderBy("id ascending").run(db.getPersistenceManager(), Member.class));
  }

  /** The member with this email whose first name and surname make the full name. */
  public static Member getMemberByFullNameEmail(Database db, String fullName, String email) throws QueryFailedException {
    // Every member with the email is loaded in id order, and the name is compared in Java rather
    // than in the query.
    for (Member m : new Predicate().where("email == ?", email).orderBy("id ascending").run(db.getPersistenceManager(), Member.class)) {
      // The full name is first name, a single space and surname, so "Ann Lee" matches but "Ann
      // Lee" does not; a null part joins as the text "null", and a null fullName matches nothing.
      if (fullName != null && fullName.equals(m.getFirstName() + " " + m.getSurname())) return m;
    }
    // Reached when no member with the email has that exact full name.
    return null;
  }

  public static Collection<Member> getAllMembersCol(Database db) throws QueryFailedException {
    return new Predicate().orderBy("username ascending").run(db.getPersistenceManager(), Member.class);
  }

  public static long getTotalNumberOfMembers(Database db) throws QueryFailedException {
    // Counts every member, with no filter.
    return new Predicate().count(db.getPersistenceManager(), Member.class);
  }

  /** Members matching every value given (empty or null values are not used). */
  public static Collection<Member> getMembersByUsernameEmailNameList(Database db, int page, int pageSize, String username,
      String email, String firstname, String surname) throws QueryFailedException {
    // Criteria that are null or empty are skipped, so with all four empty this pages through every
    // member by username.
    Predicate p = new Predicate();
    if (!empty(username)) p.where("username == ?", username);
    if (!empty(email)) p.where("email == ?", email);
    if (!empty(firstname)) p.where("firstName == ?", firstname);
    if (!empty(surname)) p.where("surname == ?", surname);
    return p.orderBy("username ascending").setPaging(page, pageSize).run(db.getPersistenceManager(), Member.class);
  }

  // Memberships ------------------------------------------------------------------------------

  public static MemberForGroup getMemberForGroupById(Database db, Long id) throws QueryFailedException {
    return byId(db, MemberForGroup.class, id);
  }

  public static MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, Long groupId, Long memberId)
      throws QueryFailedException {
    return first(new Predicate().where("group.id == ? && member.id == ?", groupId, memberId)
        .run(db.getPersistenceManager(), MemberForGroup.class));
  }

  public static Collection<MemberForGroup> getMemberForGroupsByGroupId(Database db, Long groupId) throws QueryFailedException {
    // No flag filter here, unlike the Alpha finders, so deleted memberships are included.
    return new Predicate().where("group.id == ?", groupId).orderBy(MEMBER_ALPHA).run(db.getPersistenceManager(), MemberForGroup.class);
  }

  /** The registered memberships of the group, by member name. */
  public static Iterator<MemberForGroup> getMembersForGroupByGroupIdAlpha(Database db, int page, int pageSize, Long groupId)
      throws QueryFailedException {
    // Same query and paging as the Col form, handed back as an iterator.
    return getMembersForGroupByGroupIdAlphaCol(db, page, pageSize, groupId).iterator();
  }

  /** The registered memberships of the group, by member name. */
  public static Collection<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pageSize, Long groupId)
      throws QueryFailedException {
    // Only memberships that are not deleted, sorted by member name before the page is cut.
    return new Predicate().where("group.id == ?", groupId).where(NOT_DELETED).orderBy(MEMBER_ALPHA)
        .setPaging(page, pageSize).run(db.getPersistenceManager(), MemberForGroup.class);
  }

  /**
   * The memberships of the group, by member name: the deleted ones when <code>deleted</code>, else the
   * registered ones; restricted to the usernames and member ids when given.
   */
  public static Collection<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pageSize, Long groupId,
      boolean deleted, Collection<String> usernames, Collection<Long> memberIds) throws QueryFailedException {
    // The members helper adds the deleted or registered test, the optional username and id lists,
    // and the member-name order.
    return members(new Predicate().where("group.id == ?", groupId), deleted, usernames, memberIds)
        .setPaging(page, pageSize).run(db.getPersistenceManager(), MemberForGroup.class);
  }

  /** As {@link #getMembersForGroupByGroupIdAlphaCol(Database, int, int, Long, boolean, Collection, Collection)}, with the subgroups' members. */
  public static Collection<MemberForGroup> getMembersForGroupByGroupIdSubgroups(Database db, int page, int pageSize, Long groupId,
      boolean deleted, Collection<String> usernames, Collection<Long> memberIds) throws QueryFailedException {
    // The group and subgroup ids are loaded first and then matched against each membership's group
    // id.
    return members(new Predicate().where("?.contains(group.id)", groupAndSubgroups(db, groupId)), deleted, usernames, memberIds)
        .setPaging(page, pageSize).run(db.getPersistenceManager(), MemberForGroup.class);
  }

  /** Deleted memberships that are invitations ('d' and 'n'). */
  public static Collection<MemberForGroup> getMembersForGroupByGroupIdDeletedNewToProjectAlphaCol(Database db, int page,
      int pageSize, Long groupId) throws QueryFailedException {
    // Both tests must hold: a 'd' and an 'n' in the editor flags.
    return new Predicate().where("group.id == ?", groupId).where(DELETED).where(INVITED).orderBy(MEMBER_ALPHA)
        .setPaging(page, pageSize).run(db.getPersistenceManager(), MemberForGroup.class);
  }

  /** Deleted memberships that are not invitations ('d' without 'n'). */
  public static Collection<MemberForGroup> getMembersForGroupByGroupIdDeletedNoNewToProjectAlphaCol(Database db, int page,
      int pageSize, Long groupId) throws QueryFailedException {
    // Prefixing "!" works because INVITED is wrapped in parentheses, so the whole test is negated:
    // flags "d" match, "dn" do not.
    return new Predicate().where("group.id == ?", groupId).where(DELETED).where("!" + INVITED).orderBy(MEMBER_ALPHA)
        .setPaging(page, pageSize).run(db.getPersistenceManager(), MemberForGroup.class);
  }

  /** The membership of the group's moderator, registered or not. */
  public static MemberForGroup getModeratorByGroupId(Database db, Long groupId) throws QueryFailedException {
    // Passes false, so a deleted moderator membership can still be returned.
    return getModeratorByGroupId(db, groupId, false);
  }

  /** The membership of the group's moderator; only a registered one when <code>registered</code>. */
  public static MemberForGroup getModeratorByGroupId(Database db, Long groupId, boolean registered) throws QueryFailedException {
    // A membership counts as the moderator's when its moderator field is set; with no order, the
    // store's first match is taken.
    Predicate p = new Predicate().where("group.id == ? && moderator != null", groupId);
    if (registered) p.where(NOT_DELETED);
    return first(p.run(db.getPersistenceManager(), MemberForGroup.class));
  }

  /** The memberships of the group and its subgroups matching the details (role filtered by the caller). */
  public static Collection<MemberForGroup> getMemberForGroupByGroupIDDetailsSubgroups(Database db, Long groupId,
      String username, String firstname, String surname, String email, Role role, String status, Map<String, String> fields,
      int page, int pageSize) throws QueryFailedException {
    // Role is passed to details as null, so no editor or moderator filter is applied here.
    Predicate p = details(new Predicate().where("?.contains(group.id)", groupAndSubgroups(db, groupId)),
        username, firstname, surname, email, null, status, fields);
    return p.orderBy(MEMBER_ALPHA).setPaging(page, pageSize).run(db.getPersistenceManager(), MemberForGroup.class);
  }

  /** The query of the memberships of the group matching the details. */
  public static ObvavikQuery<MemberForGroup> queryMemberForGroupByGroupIDDetails(Database db, Long groupId, String username,
      String firstname, String surname, String email, Role role, String status, Map<String, String> fields, int page,
      int pageSize) throws QueryFailedException {
    // Unlike the subgroup finder, the role is applied here; the predicate is wrapped in an
    // ObvavikQuery with its order and paging, so nothing runs until that object is used.
    Predicate p = details(new Predicate().where("group.id == ?", groupId), username, firstname, surname, email, role, status, fields);
    return new ObvavikQuery<>(db, MemberForGroup.class, p.orderBy(MEMBER_ALPHA).setPaging(page, pageSize));
  }

  /** The details a member gave on the form of groups of this owner. */
  public static MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, Long memberId, String owner,
      String detailsForm) throws QueryFailedException {
    // Joins through the group's owner and details form; only memberships that have details are
    // taken, and with no order the first match wins.
    MemberForGroup mfg = first(new Predicate().where("member.id == ? && group.owner == ? && group.detailsForm == ?",
        memberId, owner, detailsForm).where("memberGroupDetails != null").run(db.getPersistenceManager(), MemberForGroup.class));
    // Null both when no membership matches and when none is found with details.
    return mfg == null ? null : mfg.getMemberGroupDetails();
  }

  // Documents --------------------------------------------------------------------------------

  public static URI getURIById(Database db, Long id) throws QueryFailedException {
    return byId(db, URI.class, id);
  }

  public static URI getURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path)
      throws QueryFailedException {
    return first(new Predicate().where("scheme == ? && host.name == ? && port == ? && path == ?", scheme, host, port, path)
        .run(db.getPersistenceManager(), URI.class));
  }

  public static Collection<URI> getURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port,
      String subpath) throws QueryFailedException {
    // As for group folders, the subpath is matched as a raw prefix.
    return new Predicate().where("scheme == ? && host.name == ? && port == ? && path.startsWith(?)", scheme, host, port, subpath)
        .orderBy("path ascending").run(db.getPersistenceManager(), URI.class);
  }

  /** Documents under the path; the folders too when <code>folders</code>. */
  public static Collection<URI> getURIsBySchemeHostPortSubpath(Database db, String scheme, String host, Integer port,
      String subpath, boolean folders) throws QueryFailedException {
    // The where for folders is only added when folders is false.
    Predicate p = new Predicate().where("scheme == ? && host.name == ? && port == ? && path.startsWith(?)", scheme, host, port, subpath);
    // A null type counts as a document, not a folder.
    if (!folders) p.where("type == null || type != \"folder\"");
    return p.orderBy("path ascending").run(db.getPersistenceManager(), URI.class);
  }

  public static URI getUriByHostDateTime(Database db, String host, String dateTime) throws QueryFailedException {
    // Returns the first document on the host with that exact date-time text.
    return first(new Predicate().where("host.name == ? && dateTime == ?", host, dateTime).run(db.getPersistenceManager(), URI.class));
  }

  public static URI getUriByHostDocumentID(Database db, String host, String docId) throws QueryFailedException {
    // Returns the first document on the host with that document id.
    return first(new Predicate().where("host.name == ? && docID == ?", host, docId).run(db.getPersistenceManager(), URI.class));
  }

  public static Collection<URI> getURIsByHost(Database db, Host host) throws QueryFailedException {
    return new Predicate().where("host == ?", host).run(db.getPersistenceManager(), URI.class);
  }

  public static Collection<URI> getURIsByGroupURI(Database db, GroupURI guri) throws QueryFailedException {
    // Documents of the group folder in path order.
    return new Predicate().where("groupURIs.contains(?)", guri).orderBy("path ascending").run(db.getPersistenceManager(), URI.class);
  }

  /** The entries of the folder at the path; only its folders when <code>folders</code>. */
  public static Collection<URI> getURIsByGroupURIInFolder(Database db, GroupURI guri, String folderPath, boolean folders)
      throws QueryFailedException {
    // Page and size of -1 take every entry.
    return getURIsByGroupURIInFolder(db, guri, folderPath, folders, -1, -1);
  }

  /** The entries of the folder at the path, a page of them; only its folders when <code>folders</code>. */
  public static List<URI> getURIsByGroupURIInFolder(Database db, GroupURI guri, String folderPath, boolean folders, int page,
      int pageSize) throws QueryFailedException {
    // The folder path is normalised to end in a slash, null meaning the root "/".
    String prefix = folderPath == null ? "/" : folderPath.endsWith("/") ? folderPath : folderPath + "/";
    // Keeps only direct children: the path starts with the prefix and has no slash at or after the
    // prefix's length. With prefix "/a/" (length 3), "/a/x.psml" gives -1 and is kept, while
    // "/a/b/x.psml" finds a slash at 4 and is dropped.
    Predicate p = new Predicate().where("groupURIs.contains(?) && path.startsWith(?) && path.indexOf(\"/\", ?) < 0", guri, prefix,
        prefix.length());
    // With folders true only folder entries remain; with false, documents and folders both come
    // back.
    if (folders) p.where("type == \"folder\"");
    return p.orderBy("path ascending").setPaging(page, pageSize).run(db.getPersistenceManager(), URI.class);
  }

  public static Collection<URI> getURIsByGroupURIPSML(Database db, GroupURI guri) throws QueryFailedException {
    // Matches on the ".psml" path ending, not on the type field.
    return new Predicate().where("groupURIs.contains(?) && path.endsWith(\".psml\")", guri).run(db.getPersistenceManager(), URI.class);
  }

  /** PSML documents of the folder that are also in a folder of the group. */
  public static Collection<URI> getURIsByGroupURISharedPSML(Database db, GroupURI guri, Group group) throws QueryFailedException {
    // The second condition walks each document's group folders through $v and keeps the document
    // if any of those folders lists the group.
    return new Predicate().where("groupURIs.contains(?) && path.endsWith(\".psml\")", guri)
        .where("groupURIs.contains($v) && $v.groups.contains(?)", group).run(db.getPersistenceManager(), URI.class);
  }

  /** Ids of the non-archived documents of the folder in one of the standard formats. */
  public static Collection<Long> getURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats)
      throws QueryFailedException {
    // formats sets the behaviour prefixes, NOT_ARCHIVED_URI drops documents with status
    // "Archived", and ids keeps only their ids, in query order.
    return ids(formats(new Predicate().where("groupURIs.contains(?)", guri), formats).where(NOT_ARCHIVED_URI)
        .run(db.getPersistenceManager(), URI.class));
  }

  public static Long getNumberURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats)
      throws QueryFailedException {
    // Same filter as the list form above, counted in the store instead of loaded.
    return formats(new Predicate().where("groupURIs.contains(?)", guri), formats).where(NOT_ARCHIVED_URI)
        .count(db.getPersistenceManager(), URI.class);
  }

  /** Ids of the documents of the folder (under the path when given) in one of the standard formats, archived or not. */
  public static Collection<Long> getURIsByGroupURIIgnoreArchiveFormatsCol(Database db, GroupURI guri, String folderPath,
      String[] formats) throws QueryFailedException {
    // Archived documents are kept; inFolder adds the path prefix only when a folder path is given.
    return ids(inFolder(formats(new Predicate().where("groupURIs.contains(?)", guri), formats), folderPath)
        .run(db.getPersistenceManager(), URI.class));
  }

  public static Long getNumberURIsByGroupURIIgnoreArchiveFormatsCol(Database db, GroupURI guri, String folderPath,
      String[] formats) throws QueryFailedException {
    // Counting form of the finder above, with the same filters.
    return inFolder(formats(new Predicate().where("groupURIs.contains(?)", guri), formats), folderPath)
        .count(db.getPersistenceManager(), URI.class);
  }

  /** Ids of the documents in a standard format. */
  public static Collection<Long> getURIsStandardFormat(Database db) throws QueryFailedException {
    // Prefix "standard" without the dash, so this is wider than the "standard-" default used by
    // formats.
    return ids(new Predicate().where("behavior.startsWith(\"standard\")").run(db.getPersistenceManager(), URI.class));
  }

  public static long getNumberURIsStandardFormat(Database db) throws QueryFailedException {
    return new Predicate().where("behavior.startsWith(\"standard\")").count(db.getPersistenceManager(), URI.class);
  }

  public static Publication getPublicationByPublicationIDHost(Database db, String publicationId, Host host)
      throws QueryFailedException {
    // Publication ids are matched together with the host object.
    return first(new Predicate().where("publicationId == ? && host == ?", publicationId, host)
        .run(db.getPersistenceManager(), Publication.class));
  }

  // Locators and XLinks ----------------------------------------------------------------------

  public static Locator getLocatorById(Database db, Long id) throws QueryFailedException {
    return byId(db, Locator.class, id);
  }

  public static XLink getXLinkById(Database db, Long id) throws QueryFailedException {
    return byId(db, XLink.class, id);
  }

  public static Collection<XLink> getRepliesByStatusNotNull(Database db, XLink xl) throws QueryFailedException {
    // Only replies that have a status, oldest first.
    return new Predicate().where("replyTos.contains(?) && status != null", xl).orderBy("date ascending")
        .run(db.getPersistenceManager(), XLink.class);
  }

  /** Replies shared with the groups (any group when null); archived ones when asked; only accepted ones when asked. */
  public static Collection<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groupNames,
      boolean archived, boolean accepted) throws QueryFailedException {
    // -1 and -1 return every reply in one list.
    return getRepliesByGroupsArchivedAccepted(db, xl, groupNames, archived, accepted, -1, -1);
  }

  /** A page of {@link #getRepliesByGroupsArchivedAccepted(Database, XLink, Collection, boolean, boolean)}. */
  public static Collection<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groupNames,
      boolean archived, boolean accepted, int page, int pageSize) throws QueryFailedException {
    Predicate p = new Predicate().where("replyTos.contains(?)", xl);
    // With group names, Predicates builds the group filter and is handed the archived switch.
    // Without them, archived replies are only dropped by their "archive-" content role.
    if (groupNames != null) p.addPredicate(Predicates.predicateXLinkByGroups(db, groupNames, archived));
    else if (!archived) p.where("contentRole == null || !contentRole.startsWith(\"archive-\")");
    // Adds a further condition when accepted is true; false adds no filter.
    if (accepted) p.where("accepted == true");
    return p.orderBy("date ascending").setPaging(page, pageSize).run(db.getPersistenceManager(), XLink.class);
  }

  /** Edits (content role "Documentation...") of the group on the locator by the member, drafts (status "Documentation-Draft") or not. */
  public static Iterator<XLink> getXLinksByDraftGroupLocatorMember(Database db, Long groupId, Long locatorId, Long memberId,
      boolean draft) throws QueryFailedException {
    // The group join uses $v and the locator join uses $w, so both joins hold at once in one
    // query.
    Predicate p = new Predicate().where("groupsForXLink.contains($v) && $v.group.id == ?", groupId)
        .where("locatorsForXLink.contains($w) && $w.locator.id == ? && member.id == ?", locatorId, memberId)
        .where("contentRole.startsWith(\"Documentation\")");
    // where returns the predicate, so the chosen branch is assigned back. A null status counts as
    // not a draft.
    p = draft ? p.where("status == \"Documentation-Draft\"") : p.where("status == null || status != \"Documentation-Draft\"");
    // Highest id first.
    return p.orderBy("id descending").run(db.getPersistenceManager(), XLink.class).iterator();
  }

  /**
   * XLinks shared with the groups, dated from <code>since</code>, with no content role like one given, at most
   * <code>max</code> (-1 for all), newest first. The other criteria are not used.
   */
  public static Collection<XLink> getXLinksByCriteria(Database db, Collection<String> groupNames, String a1, boolean b1,
      Date since, String a2, Date d2, String a3, String a4, String[] contentRoleNotLike, String a5, boolean b2, boolean b3,
      String a6, String a7, String a8, String a9, String a10, int max) throws QueryFailedException {
    // Starts from the group filter built by Predicates and keeps XLinks dated on or after since.
    Predicate p = Predicates.predicateXLinkByGroups(db, groupNames).where("date >= ?", since);
    // Each pattern adds its own exclusion, so an XLink is kept only if its content role matches
    // none of them; a null role is always kept.
    for (String role : Predicates.like(contentRoleNotLike)) p.where("contentRole == null || !contentRole.matches(?)", role);
    // Newest first by id. A page of 1 with size max keeps the first max rows, and max of -1 keeps
    // them all.
    return p.orderBy("id descending").setPaging(1, max).run(db.getPersistenceManager(), XLink.class);
  }

  /** Cross-references (content role "XRef...") shared with the group. */
  public static Collection<XLink> getXLinksByGroupSharedXRefs(Database db, Group group) throws QueryFailedException {
    // XLinks of the group whose content role starts with "XRef".
    return new Predicate().where(IN_GROUP, group).where("contentRole.startsWith(\"XRef\")").run(db.getPersistenceManager(), XLink.class);
  }

  /** Edits (content role "Documentation...") and cross-references of the group on the document. */
  public static Collection<XLink> getXLinksByURIGroupEditsOutgoingXRefs(Database db, URI uri, Group group)
      throws QueryFailedException {
    // Group, document and role conditions must all hold; the role test takes either prefix.
    return new Predicate().where(IN_GROUP, group).where(ON_URI, uri)
        .where("contentRole.startsWith(\"Documentation\") || contentRole.startsWith(\"XRef\")").run(db.getPersistenceManager(), XLink.class);
  }

  /** As {@link #getXLinksByURIGroupEditsOutgoingXRefs(Database, URI, Group)}: a reference has its locators on both documents. */
  public static Collection<XLink> getXLinksByURIGroupEditsOutgoingXRefsAndInternalIncomingXRefs(Database db, URI uri, Group group)
      throws QueryFailedException {
    // Runs the same query as the edits-and-outgoing finder.
    return getXLinksByURIGroupEditsOutgoingXRefs(db, uri, group);
  }

  /** The XLink of the group on the document holding its structure (content role "Structure"). */
  public static XLink getXLinkURIStructure(Database db, URI uri, Group group, String unused) throws QueryFailedException {
    // If the group has several structure XLinks on the document, the one with the highest id is
    // returned.
    return first(new Predicate().where(IN_GROUP, group).where(ON_URI, uri).where("contentRole == \"Structure\"")
        .orderBy("id descending").run(db.getPersistenceManager(), XLink.class));
  }

  /**
   * The newest edit (content role "Documentation") of the group on the fragment of the document: a
   * draft or not; created before and status changed after the dates when given.
   */
  public static XLink getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(Database db, URI uri,
      Group group, String fragment, boolean draft, boolean unused, Date creationBefore, Date statusChangedAfter, String unused2)
      throws QueryFailedException {
    // Both the document and the fragment are tested on the same locator row $w, so one locator
    // must carry both.
    Predicate p = new Predicate().where(IN_GROUP, group)
        .where("locatorsForXLink.contains($w) && $w.locator.uris.contains(?) && $w.locator.fragment == ?", uri, fragment)
        .where("contentRole == \"Documentation\"");
    // Drafts have the exact status "Documentation-Draft"; a null status counts as not a draft.
    p = draft ? p.where("status == \"Documentation-Draft\"") : p.where("status == null || status != \"Documentation-Draft\"");
    // dates adds its conditions to p in place, so its result is not assigned back.
    dates(p, creationBefore, statusChangedAfter);
    // Page 1 of size 1 with id descending keeps only the newest match, or null when there is none.
    return first(p.orderBy("id descending").setPaging(1, 1).run(db.getPersistenceManager(), XLink.class));
  }

  /** Cross-references of the group on the document, created before and status changed after the dates when given. */
  public static List<XLink> getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(Database db, URI uri, Group group,
      Date creationBefore, Date statusChangedAfter, boolean unused, boolean reverse, int page, int pageSize)
      throws QueryFailedException {
    // Cross-references of the group whose locators are on the document.
    Predicate p = new Predicate().where(IN_GROUP, group).where(ON_URI, uri).where("contentRole.startsWith(\"XRef\")");
    dates(p, creationBefore, statusChangedAfter);
    // reverse chooses newest-first by id; otherwise oldest first.
    return p.orderBy(reverse ? "id descending" : "id ascending").setPaging(page, pageSize).run(db.getPersistenceManager(), XLink.class);
  }

  // Other ------------------------------------------------------------------------------------

  /** The objects of a class that the predicate selects. */
  public static <T extends DBObject> Collection<T> getCollection(Database db, Class<T> type, Predicate p)
      throws QueryFailedException {
    // A null predicate selects every object of the class.
    return (p != null ? p : new Predicate()).run(db.getPersistenceManager(), type);
  }

  /** The schema version (<code>DATABASE_METADATA</code>). */
  public static String getTablesVersion(Database db) throws QueryFailedException {
    // Kept outside the try so the finally block can close the connection even when reading fails.
    JDOConnection jdo = null;
    try {
      // Borrows the store's own JDBC connection, because DATABASE_METADATA is mapped by no
      // persistent class.
      jdo = db.getPersistenceManager().getDataStoreConnection();
      Connection con = (Connection) jdo.getNativeConnection();
      try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT Version FROM DATABASE_METADATA")) {
        // Null when the table has no row; only the first row is read.
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (JDOException | SQLException ex) {
      // Both JDO and SQL failures reach callers as QueryFailedException.
      throw new QueryFailedException("Unable to read the schema version: " + ex.getMessage(), ex);
    } finally {
      // The borrowed connection goes back to the persistence manager whether the read worked or
      // not.
      if (jdo != null) jdo.close();
    }
  }

  // Helpers ----------------------------------------------------------------------------------

  private static final String NOT_ARCHIVED_URI = "(status == null || status != \"Archived\")";

  private static <T> T byId(Database db, Class<T> type, Long id) throws QueryFailedException {
    if (id == null) return null;
    // Ids are queried like any other field, so an id with no object gives null through first.
    return first(new Predicate().where("id == ?", id).run(db.getPersistenceManager(), type));
  }

  private static <T> T first(List<T> list) {
    // Null for an empty list; otherwise the first element in query order.
    return list.isEmpty() ? null : list.get(0);
  }

  private static boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  private static Collection<Long> ids(List<URI> uris) {
    List<Long> ids = new ArrayList<>();
    // Keeps the order of the query, so sorted finders return their ids sorted.
    for (URI u : uris) ids.add(u.getId());
    return ids;
  }

  private static Predicate formats(Predicate p, String[] formats) {
    // With no formats given, any standard format is accepted, through the "standard-" prefix.
    if (formats == null || formats.length == 0) return p.where("behavior.startsWith(\"standard-\")");
    String[] prefixes = new String[formats.length];
    // Each format gets a trailing dash, so {"psml", "xml"} becomes the prefixes "psml-" and "xml-"
    // for the whereAny call.
    for (int i = 0; i < formats.length; i++) prefixes[i] = formats[i] + "-";
    return p.whereAny("behavior.startsWith(?)", prefixes);
  }

  private static Predicate inFolder(Predicate p, String folderPath) {
    // A null folder path leaves the predicate as it is; otherwise it is a raw prefix, not
    // normalised to end in a slash.
    return folderPath == null ? p : p.where("path.startsWith(?)", folderPath);
  }

  private static void dates(Predicate p, Date creationBefore, Date statusChangedAfter) {
    // Strictly before: an XLink created exactly at creationBefore is left out.
    if (creationBefore != null) p.where("date < ?", creationBefore);
    // Strictly after; a null date adds no condition.
    if (statusChangedAfter != null) p.where("statusChangedDate > ?", statusChangedAfter);
  }

  private static List<Long> groupAndSubgroups(Database db, Long groupId) throws QueryFailedException {
    // The group's own id always comes first, even when the group is not found, so its memberships
    // are still searched.
    List<Long> ids = new ArrayList<>(Arrays.asList(groupId));
    Group g = getGroupById(db, groupId);
    // Only the group's direct member groups are added; their own subgroups are not followed.
    if (g != null) g.getMemberGroups().forEach(gfg -> ids.add(gfg.getMemberGroup().getId()));
    return ids;
  }

  private static Predicate members(Predicate p, boolean deleted, Collection<String> usernames, Collection<Long> memberIds) {
    // Exactly one of the two flag tests is always added.
    p.where(deleted ? DELETED : NOT_DELETED);
    // A null list adds no restriction; a given list, even an empty one, is matched against the
    // member's username.
    if (usernames != null) p.where("?.contains(member.username)", usernames);
    if (memberIds != null) p.where("?.contains(member.id)", memberIds);
    // The member-name order is set here, so callers only add paging.
    return p.orderBy(MEMBER_ALPHA);
  }

  /** Status: "deleted", "invited" or "registered" (by the editor flags); details fields: "field1" to "field15". */
  private static Predicate details(Predicate p, String username, String firstname, String surname, String email, Role role,
      String status, Map<String, String> fields) {
    // Names and email match as prefixes, so "jo" finds "john" and "jody"; empty values add
    // nothing.
    if (!empty(username)) p.where("member.username.startsWith(?)", username);
    if (!empty(firstname)) p.where("member.firstName.startsWith(?)", firstname);
    if (!empty(surname)) p.where("member.surname.startsWith(?)", surname);
    if (!empty(email)) p.where("member.email.startsWith(?)", email);
    if (role != null) {
      // A non-editor role also matches a null editor field.
      p.where(role.isEditor() ? "editor == true" : "(editor == null || editor == false)");
      // A moderator role further requires the moderator field to be set.
      if (role.isModerator()) p.where("moderator != null");
    }
    // Any other status value, null included, adds no status filter.
    if ("deleted".equals(status)) p.where(DELETED);
    else if ("invited".equals(status)) p.where(INVITED);
    else if ("registered".equals(status)) p.where(NOT_DELETED);
    if (fields != null) {
      for (Map.Entry<String, String> f : fields.entrySet()) {
        // Only keys field1 to field15 with a value are used: "field7" passes, "field0" and
        // "field16" are skipped, and the key is put into the query text only after it passes this
        // test.
        if (f.getKey().matches("field([1-9]|1[0-5])") && !empty(f.getValue())) {
          p.where("memberGroupDetails." + f.getKey() + " == ?", f.getValue());
        }
      }
    }
    // The same predicate object is returned, so callers can keep chaining on it.
    return p;
  }
}
