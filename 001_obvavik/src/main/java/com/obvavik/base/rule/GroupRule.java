package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rules on groups.
 *
 * <p>The flags of a group hold its settings as letters: 'f' a project, 'd' archived, 'p' public,
 * 'r' moderated registration, 'c' confirmed registration, 't' members start as contributors,
 * 'n' / 'i' default notification none / daily, 'a' / 'o' public / contributor-only comments,
 * 'g' all comments moderated, 'm' common details.
 */
public final class GroupRule {

  /**
   * The names no project may have: they are path segments of the web application, or the group of
   * members' personal groups.
   */
  public static final Collection<String> RESERVED_GROUP_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
      "servlet", "page", "fullpage", "block", "dialog", "embed", "bundle", "woconfig", "weborganic", "members")));

  private GroupRule() {
  }

  /**
   * @param db        The database
   * @param nameOrId  The name of a group, or its ID
   * @return the group, <code>null</code> if there is none (or no name is given).
   * @throws QueryFailedException If it cannot be looked up
   */
  public static Group getGroup(Database db, String nameOrId) throws QueryFailedException {
    if (nameOrId == null || nameOrId.isEmpty()) return null;
    if (nameOrId.matches("[0-9]+")) {
      Group g = DatabaseQuery.getGroupById(db, Long.valueOf(nameOrId));
      if (g != null) return g;
    }
    return DatabaseQuery.getGroupByName(db, nameOrId);
  }

  /**
   * @param db    The database
   * @param names Names of groups
   * @return the groups that exist among them, in the order given.
   * @throws QueryFailedException If they cannot be looked up
   */
  public static Collection<Group> getGroupsByNames(Database db, Collection<String> names) throws QueryFailedException {
    List<Group> groups = new ArrayList<Group>();
    for (String name : names) {
      Group g = DatabaseQuery.getGroupByName(db, name);
      if (g != null) groups.add(g);
    }
    return groups;
  }

  /**
   * @param groups Groups
   * @return their names.
   */
  public static Collection<String> getGroupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<String>();
    for (Group g : groups) names.add(g.getName());
    return names;
  }

  /**
   * @param groups Groups
   * @param group  A group
   * @return whether the group is among them (by ID).
   */
  public static boolean containsGroup(Collection<Group> groups, Group group) {
    for (Group g : groups) {
      if (g.getId().equals(group.getId())) return true;
    }
    return false;
  }

  /**
   * @param a Groups
   * @param b Other groups
   * @return whether they are not the same groups.
   */
  public static boolean areGroupsDifferent(Collection<Group> a, Collection<Group> b) {
    for (Group g : a) {
      if (!containsGroup(b, g)) return true;
    }
    for (Group g : b) {
      if (!containsGroup(a, g)) return true;
    }
    return false;
  }

  /**
   * @param groups Groups
   * @return the groups but the "public" group.
   */
  public static Collection<Group> removePublicGroup(Collection<Group> groups) {
    List<Group> kept = new ArrayList<Group>();
    for (Group g : groups) {
      if (!"public".equals(g.getName())) kept.add(g);
    }
    return kept;
  }

  /**
   * @param group A group
   * @return whether it is archived (flag 'd').
   */
  public static boolean isArchived(Group group) {
    return group.getFlags() != null && group.getFlags().indexOf('d') != -1;
  }

  /**
   * @param group A group
   * @return whether it is a project (flag 'f').
   */
  public static boolean isProject(Group group) {
    return group.getFlags() != null && group.getFlags().indexOf('f') != -1;
  }

  /**
   * @param group   A group
   * @param details The user details of a member (<code>null</code> for anonymous)
   * @return whether the user may see the group: it is public, or the user is registered in it or
   *         is an administrator.
   */
  public static boolean userHasAccess(Group group, UserDetails details) {
    if (group.getFlags() != null && group.getFlags().indexOf('p') != -1) return true;
    if (details == null) return false;
    if (MemberRule.isAdministrator(details.flags())) return true;
    String flags = details.flags().groups().get(group.getName());
    return flags != null && flags.indexOf('d') == -1 && flags.indexOf('n') == -1 && flags.indexOf('m') == -1;
  }

  /**
   * A group name must not start with a digit nor end with "-silent", may only hold letters, digits,
   * '-', '~' and '_', and its project part (before the first '-') must not be reserved.
   *
   * @param name A group name
   * @return whether the name is valid.
   */
  public static boolean isValidGroupName(String name) {
    if (name == null || !name.matches("[A-Za-z_~-][A-Za-z0-9_~-]*") || name.endsWith("-silent")) return false;
    int dash = name.indexOf('-');
    return !RESERVED_GROUP_NAMES.contains(dash == -1 ? name : name.substring(0, dash));
  }

  /**
   * @param db    The database
   * @param group A group
   * @return whether members invited to it must accept (group property
   *         <code>acceptInvitationRequired</code>, true by default).
   * @throws DatabaseException If the properties cannot be read
   */
  public static boolean acceptInvitationRequired(Database db, Group group) throws DatabaseException {
    try {
      return !"false".equals(GroupProperties.get(db, group).getProperty("acceptInvitationRequired", "true"));
    } catch (IOException ex) {
      throw new QueryFailedException("Unable to read the properties of group " + group.getName() + ": " + ex.getMessage());
    }
  }

  /**
   * @param db    The database
   * @param group A group
   * @param uri   A document
   * @return the groups the edits of the document made in the group are shared with: with the group
   *         property <code>shareDocumentEdits</code>, every group of the document; otherwise the group.
   * @throws DatabaseException If they cannot be looked up
   */
  public static Collection<Group> getEditGroups(Database db, Group group, URI uri) throws DatabaseException {
    if (shareEdits(db, group)) {
      Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      if (!groups.isEmpty()) return groups;
    }
    return new ArrayList<Group>(Collections.singletonList(group));
  }

  /**
   * @param db    The database
   * @param group A group
   * @param uri   A document
   * @return the group that holds the edits of the document made in the group: with the group
   *         property <code>shareDocumentEdits</code>, the default group of the document; otherwise the group
   *         (<code>null</code> for none).
   * @throws DatabaseException If it cannot be looked up
   */
  public static Group getEditGroup(Database db, Group group, URI uri) throws DatabaseException {
    if (group != null && shareEdits(db, group)) {
      Group dflt = URIRule.getDefaultGroupForURI(db, uri.getId());
      if (dflt != null) return dflt;
    }
    return group;
  }

  /**
   * @param project A project
   * @return its folder (its first GroupURI, whose path ends with "/*"), <code>null</code> if none.
   * @throws GetCollectionException If its folders cannot be loaded
   */
  public static GroupURI getFolderGroupURI(Group project) throws GetCollectionException {
    return GroupURIRule.getDefaultGroupURI(project);
  }

  /**
   * Creates a group and its default folder from the parameters of a new group form; on error,
   * answers "400 Bad Request" (invalid name, missing folder) or "409 Conflict" (name taken).
   *
   * <p>Parameters: <code>name</code>, <code>description</code>, <code>owner</code>,
   * <code>ownerDirectory</code>, <code>control</code> (the control group, default itself),
   * <code>detailsForm</code>, <code>message</code>, <code>abbreviation</code>,
   * <code>defaultScheme</code>, <code>defaultHost</code> (an alias stands for its host), <code>defaultPort</code>,
   * <code>defaultFolder</code> (the folder path, "/*" added if it does not end so), and the settings that
   * make the flags: <code>folder</code> ("yes": a project), <code>public</code> ("yes"),
   * <code>register</code> ("moderated" / "confirmed"), <code>memberRole</code> ("Contributor"),
   * <code>memberNotify</code> ("None" / "Daily"), <code>generalComments</code> ("public" /
   * "contributor"), <code>allModerated</code> ("yes"), <code>common</code> ("yes").
   *
   * @param db     The database
   * @param tr     The transaction (not committed here)
   * @param req    The request
   * @param res    The response, for errors
   * @param params The parameters
   * @param out    Gets the new group as its first item
   * @return whether the group was created.
   * @throws DatabaseException If it cannot be stored
   * @throws XTemplateException If the error cannot be written
   */
  public static boolean createGroup(Database db, Transaction tr, HttpServletRequest req, HttpServletResponse res,
      Map<String, String> params, Group[] out) throws DatabaseException, XTemplateException {
    String name = params.get("name");
    String folder = params.get("defaultFolder");
    try {
      if (!isValidGroupName(name)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid group name: " + name);
        return false;
      }
      if (folder == null || !folder.startsWith("/")) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid default folder: " + folder);
        return false;
      }
      if (DatabaseQuery.getGroupByName(db, name) != null) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "A group named " + name + " already exists");
        return false;
      }
    } catch (IOException ex) {
      throw new XTemplateException("Unable to write the error", ex);
    }
    Group group = Group.create(db);
    group.setName(name);
    group.setDescription(params.get("description"));
    group.setOwner(params.get("owner"));
    group.setOwnerDirectory(params.get("ownerDirectory"));
    group.setControlGroupName(params.get("control") != null ? params.get("control") : name);
    group.setDetailsForm(params.get("detailsForm"));
    group.setMessage(params.get("message"));
    group.setAbbreviation(params.get("abbreviation"));
    group.setFlags(flags(params));
    group = group.insert(db);
    // The default folder
    String scheme = params.get("defaultScheme") != null ? params.get("defaultScheme") : Settings.getServerScheme();
    String hostname = HostRule.resolveAlias(db, params.get("defaultHost") != null ? params.get("defaultHost") : req.getServerName());
    Integer port = params.get("defaultPort") != null ? Integer.valueOf(params.get("defaultPort")) : Settings.getServerPort();
    Host host = DatabaseQuery.getHostByName(db, hostname);
    if (host == null) {
      host = Host.create(db);
      host.setName(hostname);
      host.setExternal(Boolean.FALSE);
      host = host.insert(db);
    }
    String path = folder.endsWith("/*") || folder.endsWith("/%") ? folder : GroupURIRule.truncatePath(folder) + "/*";
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, hostname, port, path);
    if (guri == null) {
      guri = GroupURI.create(db);
      guri.setScheme(scheme);
      guri.setHost(host);
      guri.setPort(port);
      guri.setPath(path);
      guri = guri.insert(db);
    }
    group.addGroupURIs(guri);
    out[0] = group;
    return true;
  }

  /**
   * Creates the default documents of a new group: its folder, on disk and as a document (type
   * "folder"), if there is none yet.
   *
   * @param group  The group
   * @param noPSML Whether the group supports no PSML documents (none is made either way)
   * @param member The member creating the group
   * @param db     The database
   * @return the documents created.
   * @throws DatabaseException If they cannot be stored
   * @throws FoundationException If the folder cannot be created
   */
  public static Collection<URI> createDefaultDocuments(Group group, boolean noPSML, Member member, Database db)
      throws DatabaseException, FoundationException {
    List<URI> created = new ArrayList<URI>();
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    if (guri == null) return created;
    String path = GroupURIRule.getFolderPath(guri);
    URI folder = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
    if (folder == null) {
      File dir = new File(URIRule.getRealPath(Settings.getContextPath(), path));
      if (!dir.isDirectory() && !dir.mkdirs()) throw new FoundationException("Unable to create the folder " + path);
      folder = URI.create(db);
      folder.setScheme(guri.getScheme());
      folder.setHost(guri.getHost());
      folder.setPort(guri.getPort());
      folder.setPath(path);
      folder.setType("folder");
      folder.setExternal(Boolean.FALSE);
      folder.setDateCreated(new Date());
      folder.setLastModified(new Date());
      folder = folder.insert(db);
      folder.addGroupURIs(guri);
      created.add(folder);
    }
    return created;
  }

  /**
   * @return the flags made by the settings of a new group form.
   */
  private static String flags(Map<String, String> params) {
    StringBuilder f = new StringBuilder();
    if ("yes".equals(params.get("folder"))) f.append('f');
    if ("yes".equals(params.get("public"))) f.append('p');
    if ("moderated".equals(params.get("register"))) f.append('r');
    else if ("confirmed".equals(params.get("register"))) f.append('c');
    if ("Contributor".equalsIgnoreCase(String.valueOf(params.get("memberRole")))) f.append('t');
    if ("None".equalsIgnoreCase(String.valueOf(params.get("memberNotify")))) f.append('n');
    else if ("Daily".equalsIgnoreCase(String.valueOf(params.get("memberNotify")))) f.append('i');
    if ("public".equals(params.get("generalComments"))) f.append('a');
    else if ("contributor".equals(params.get("generalComments"))) f.append('o');
    if ("yes".equals(params.get("allModerated"))) f.append('g');
    if ("yes".equals(params.get("common"))) f.append('m');
    return f.toString();
  }

  /**
   * @return whether the group shares document edits with the other groups of a document.
   */
  private static boolean shareEdits(Database db, Group group) throws DatabaseException {
    try {
      return "true".equals(GroupProperties.get(db, group).getProperty("shareDocumentEdits", "false"));
    } catch (IOException ex) {
      throw new QueryFailedException("Unable to read the properties of group " + group.getName() + ": " + ex.getMessage());
    }
  }

  /**
   * @param db The database
   * @return the project holding the personal projects of members ("members"), created if missing.
   * @throws DatabaseException If it cannot be stored
   */
  public static Group getMemberProject(Database db) throws DatabaseException {
    Group members = DatabaseQuery.getGroupByName(db, "members");
    if (members != null) return members;
    members = Group.create(db);
    members.setName("members");
    members.setDescription("Personal projects of members");
    members.setFlags("f");
    members.setControlGroupName("members");
    return members.insert(db);
  }

  /**
   * @param db      The database
   * @param member  A member
   * @param members The project of members' projects (its control group)
   * @return the personal project of the member ("m[member ID]"), created if missing.
   * @throws DatabaseException If it cannot be stored
   */
  public static Group createMemberPersonalProject(Database db, Member member, Group members) throws DatabaseException {
    String name = "m" + member.getId();
    Group project = DatabaseQuery.getGroupByName(db, name);
    if (project != null) return project;
    project = Group.create(db);
    project.setName(name);
    project.setDescription("Personal project of " + MemberRule.getFullName(member));
    project.setFlags("f");
    project.setControlGroupName(members.getName());
    return project.insert(db);
  }

  /**
   * Creates the personal group of a member in its personal project ("[project]-personal"), with the
   * member as its manager; nothing if it exists.
   *
   * @param db      The database
   * @param member  The member
   * @param project Its personal project
   * @throws DatabaseException If it cannot be stored
   */
  public static void createMemberPersonalGroup(Database db, Member member, Group project) throws DatabaseException {
    String name = project.getName() + "-personal";
    if (DatabaseQuery.getGroupByName(db, name) != null) return;
    Group group = Group.create(db);
    group.setName(name);
    group.setDescription("Personal group of " + MemberRule.getFullName(member));
    group.setFlags("n");
    group.setControlGroupName(name);
    group = group.insert(db);
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(member);
    mfg.setEditor(Boolean.TRUE);
    mfg.setEditorFlags("e");
    mfg.setListed(Boolean.FALSE);
    mfg.setNotification(Notification.NONE.type());
    group.addMembersForGroup(mfg);
    mfg.insert(db);
  }

  /**
   * @param db     The database
   * @param member A member
   * @return its personal group ("m[member ID]-personal"), <code>null</code> if it has none.
   * @throws DatabaseException If it cannot be looked up
   */
  public static Group getMemberPersonalGroup(Database db, Member member) throws DatabaseException {
    return DatabaseQuery.getGroupByName(db, "m" + member.getId() + "-personal");
  }

}
