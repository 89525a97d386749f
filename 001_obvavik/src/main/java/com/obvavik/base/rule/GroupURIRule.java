package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * Rules on the folders of groups (GroupURIs). The path of a folder ends with "/*" (or "/%"),
 * standing for everything in it.
 */
public final class GroupURIRule {

  private GroupURIRule() {
  }

  /**
   * @param group A group
   * @return its default folder: the first of its folders by ID, <code>null</code> if it has none.
   * @throws GetCollectionException If its folders cannot be loaded
   */
  public static GroupURI getDefaultGroupURI(Group group) throws GetCollectionException {
    GroupURI first = null;
    try {
      for (Iterator<GroupURI> i = group.getGroupURIs(); i.hasNext();) {
        GroupURI g = i.next();
        if (first == null || (g.getId() != null && first.getId() != null && g.getId() < first.getId())) first = g;
      }
    } catch (JDOException ex) {
      throw new GetCollectionException("Failed to load the folders of group " + group.getName(), ex);
    }
    return first;
  }

  /**
   * @param guri A folder
   * @return its path without the final "*" or "%" and "/": "/ps/acme/docs/*" gives "/ps/acme/docs".
   */
  public static String getFolderPath(GroupURI guri) {
    return truncatePath(guri.getPath().replaceAll("[%*]+$", ""));
  }

  /**
   * @param path A path
   * @return the path without its trailing '/'.
   */
  public static String truncatePath(String path) {
    return GroupURIs.truncatePath(path);
  }

  /**
   * @param guri A folder
   * @return its address: scheme://host[:port]path, the port left out when it is the default one.
   */
  public static String getURIString(GroupURI guri) {
    StringBuilder s = new StringBuilder();
    s.append(guri.getScheme()).append("://").append(guri.getHost().getName());
    Integer port = guri.getPort();
    if (port != null && port > 0 && port != URIRule.getDefaultPort(guri.getScheme())) s.append(':').append(port);
    return s.append(guri.getPath()).toString();
  }

  /**
   * @param db   The database
   * @param guri A folder
   * @return the first group (by name) it is a folder of, <code>null</code> if none.
   * @throws DatabaseException If the groups cannot be read
   */
  public static Group getDefaultGroup(Database db, GroupURI guri) throws DatabaseException {
    for (Group g : DatabaseQuery.getAllGroupsColAlpha(db)) {
      for (Iterator<GroupURI> i = g.getGroupURIs(); i.hasNext();) {
        if (i.next().getId().equals(guri.getId())) return g;
      }
    }
    return null;
  }

  /**
   * Adds a folder to a group.
   *
   * @param group   The group
   * @param guri    The folder
   * @param primary Whether it becomes the default folder (it does only if the group has none)
   * @param db      The database
   */
  public static void addGroupURIToGroup(Group group, GroupURI guri, boolean primary, Database db) {
    group.addGroupURIs(guri);
  }

  /**
   * @param guri A folder
   * @param db   The database
   * @return the documents of type "folder" in it.
   * @throws DatabaseException If they cannot be read
   */
  public static Collection<URI> checkForFolderURIs(GroupURI guri, Database db) throws DatabaseException {
    List<URI> folders = new ArrayList<URI>();
    for (URI u : DatabaseQuery.getURIsByGroupURI(db, guri)) {
      if (URIRule.isFolder(u)) folders.add(u);
    }
    return folders;
  }

  /**
   * @param guri   A folder
   * @param filter Unused (<code>null</code>)
   * @param db     The database
   * @return the documents of type "folder" in it.
   * @throws DatabaseException If they cannot be read
   */
  public static Collection<URI> checkForFolderURIs(GroupURI guri, Object filter, Database db) throws DatabaseException {
    return checkForFolderURIs(guri, db);
  }

  /**
   * @param guri A folder
   * @return the groups it is a folder of.
   * @throws QueryFailedException If they cannot be read
   */
  private static List<Group> groupsOf(GroupURI guri) throws QueryFailedException {
    List<Group> groups = new ArrayList<Group>();
    PersistenceManager pm = JDOHelper.getPersistenceManager(guri);
    if (pm == null) return groups;
    Query<Group> query = pm.newQuery(Group.class, "groupURIs.contains(:g)");
    try {
      groups.addAll(query.setParameters(guri).executeList());
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Unable to find the groups of folder " + guri.getId(), ex);
    }
    return groups;
  }

  /**
   * @param guri  A folder
   * @param group The name of a group
   * @return whether it is a folder of the group.
   * @throws DatabaseException If its groups cannot be read
   */
  public static boolean belongsToGroup(GroupURI guri, String group) throws DatabaseException {
    for (Group g : groupsOf(guri)) {
      if (g.getName().equals(group)) return true;
    }
    return false;
  }

  /**
   * @param db   The database
   * @param guri A folder
   * @return whether it is a folder of more than one group.
   * @throws QueryFailedException If its groups cannot be read
   */
  public static Boolean isShared(Database db, GroupURI guri) throws QueryFailedException {
    return groupsOf(guri).size() > 1;
  }

  /**
   * Puts in the folder every document of this server under its path.
   *
   * @param db   The database
   * @param guri A folder
   * @throws DatabaseException If they cannot be read or stored
   */
  public static void updateURIs(Database db, GroupURI guri) throws DatabaseException {
    String prefix = getFolderPath(guri) + "/";
    for (URI u : DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), prefix)) {
      boolean in = false;
      for (Iterator<GroupURI> i = u.getGroupURIs(); i.hasNext() && !in;) in = i.next().getId().equals(guri.getId());
      if (!in) u.addGroupURIs(guri);
    }
  }

  /**
   * @param scheme     The scheme
   * @param host       The host name
   * @param port       The port
   * @param path       A folder path (without "/*")
   * @param descendant Whether to look in the folder (otherwise above it)
   * @param db         The database
   * @return a group folder of more than one group above (or in) the folder, or <code>null</code>.
   * @throws DatabaseException If they cannot be read
   */
  public static GroupURI getSharedAncestorOrDescendant(String scheme, String host, int port, String path, boolean descendant,
      Database db) throws DatabaseException {
    if (descendant) {
      for (GroupURI guri : DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, scheme, host, port, path + "/")) {
        if (isShared(db, guri)) return guri;
      }
      return null;
    }
    for (String p = path; p.lastIndexOf('/') > 0; p = p.substring(0, p.lastIndexOf('/'))) {
      String parent = p.substring(0, p.lastIndexOf('/'));
      GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, parent + "/*");
      if (guri != null && isShared(db, guri)) return guri;
    }
    return null;
  }

}
