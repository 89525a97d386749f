package com.obvavik.base.rule;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rules on documents and folders (URIs).
 */
public final class URIRule {

  private URIRule() {
  }

  /**
   * @param uri A document
   * @return its default group: the first (by name) of the groups of its folders, or <code>null</code>.
   * @throws DatabaseException If they cannot be read
   */
  public static Group getDefaultGroupForURI(URI uri) throws DatabaseException {
    PersistenceManager pm = uri != null ? JDOHelper.getPersistenceManager(uri) : null;
    if (pm == null) return null;
    Set<Long> folders = new HashSet<Long>();
    for (Iterator<GroupURI> i = uri.getGroupURIs(); i.hasNext();) folders.add(i.next().getId());
    Query<Group> query = pm.newQuery(Group.class);
    query.setOrdering("name ascending");
    try {
      for (Group g : query.executeList()) {
        for (Iterator<GroupURI> i = g.getGroupURIs(); i.hasNext();) {
          if (folders.contains(i.next().getId())) return g;
        }
      }
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Unable to find the groups of URI " + uri.getId(), ex);
    }
    return null;
  }

  /**
   * @param db    The database
   * @param uriId The ID of a document
   * @return its default group, or <code>null</code>.
   * @throws DatabaseException If it cannot be read
   */
  public static Group getDefaultGroupForURI(Database db, Long uriId) throws DatabaseException {
    return first(DatabaseQuery.getGroupsByURIIdCol(db, uriId));
  }

  /**
   * @param db    The database
   * @param uriId The ID of a document
   * @return its default group, or <code>null</code>.
   * @throws QueryFailedException If it cannot be read
   */
  public static Group getGroupForURI(Database db, Long uriId) throws QueryFailedException {
    return first(DatabaseQuery.getGroupsByURIIdCol(db, uriId));
  }

  /**
   * @param db    The database
   * @param uriId The ID of a document
   * @param perm  The permissions of the user
   * @return the first of its groups the user sees, else its default group, or <code>null</code>.
   * @throws QueryFailedException If they cannot be read
   */
  public static Group getGroupForURI(Database db, Long uriId, Permissions perm) throws QueryFailedException {
    Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uriId);
    for (Group g : groups) {
      if (perm.getDisplayGroups().contains(g.getName())) return g;
    }
    return first(groups);
  }

  /**
   * @param db      The database
   * @param uriId   The ID of a document
   * @param details The user details (may be <code>null</code>)
   * @return the first of its groups the user may see, or <code>null</code>.
   * @throws QueryFailedException If they cannot be read
   */
  public static Group getGroupForURI(Database db, Long uriId, UserDetails details) throws QueryFailedException {
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (GroupRule.userHasAccess(g, details)) return g;
    }
    return null;
  }

  /**
   * @param db        The database
   * @param uriId     The ID of a document
   * @param groupName The name of a group
   * @return whether the document is in a folder of the group.
   * @throws DatabaseException If its groups cannot be read
   */
  public static boolean belongsToGroup(Database db, Long uriId, String groupName) throws DatabaseException {
    for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (g.getName().equals(groupName)) return true;
    }
    return false;
  }

  /**
   * @param base The folder of the web application, ending with a separator
   * @param path The URL-encoded path of a document ("/ps/acme/docs/a%20b.xml")
   * @return the file of the document.
   */
  public static String getRealPath(String base, String path) {
    String p = path;
    try {
      p = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
      // keep the path as it is
    }
    while (p.startsWith("/")) p = p.substring(1);
    return base + p.replace('/', File.separatorChar);
  }

  /**
   * @param uri A document
   * @return its file name without and with its extension: {"doc", ".xml"} ("" for none).
   */
  public static String[] getFilename(URI uri) {
    String path = uri.getDecodedPath() != null ? uri.getDecodedPath() : uri.getPath();
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot <= 0 ? new String[] { name, "" } : new String[] { name.substring(0, dot), name.substring(dot) };
  }

  /**
   * @param uri A document
   * @return its address.
   */
  public static String getURIString(URI uri) {
    return URIs.getURIString(uri);
  }

  /**
   * @param db  The database
   * @param url An address
   * @return the document at this address, <code>null</code> if none.
   * @throws DatabaseException If it cannot be looked up
   */
  public static URI getURIByURL(Database db, URL url) throws DatabaseException {
    int port = url.getPort() != -1 ? url.getPort() : getDefaultPort(url.getProtocol());
    return DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), url.getHost(), port, url.getPath());
  }

  /**
   * @param scheme "http" or "https"
   * @return its default port: 80, 443, else -1.
   */
  public static int getDefaultPort(String scheme) {
    return "https".equalsIgnoreCase(scheme) ? 443 : "http".equalsIgnoreCase(scheme) ? 80 : -1;
  }

  /**
   * @param uri A document
   * @return whether it is outside this server.
   */
  public static boolean isExternal(URI uri) {
    return URIs.isExternal(uri);
  }

  /**
   * @param guri A folder
   * @return whether it is outside this server.
   */
  public static boolean isExternal(GroupURI guri) {
    return Boolean.TRUE.equals(guri.getExternal()) || (guri.getHost() != null && guri.getHost().isExternal());
  }

  /**
   * @param uri A document
   * @return whether it is a folder (type "folder").
   */
  public static boolean isFolder(URI uri) {
    return "folder".equals(uri.getType());
  }

  /**
   * @param uri A document
   * @return whether it is a PSML document (".psml").
   */
  public static boolean isPSML(URI uri) {
    return uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".psml");
  }

  /**
   * @param uri A document
   * @return whether it is a PDF document (type or ".pdf").
   */
  public static boolean isPDF(URI uri) {
    return "application/pdf".equals(uri.getType()) || (uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".pdf"));
  }

  /**
   * @param uri A document
   * @return its media type.
   */
  public static String getContentType(URI uri) {
    return uri.getType();
  }

  /**
   * @param uri A document
   * @return its behaviours (comma-separated in the document), empty if none.
   */
  public static String[] getBehavior(URI uri) {
    String b = uri.getBehavior();
    return b == null || b.trim().isEmpty() ? new String[0] : b.trim().split("\\s*,\\s*");
  }

  /**
   * @param docid A document ID
   * @return whether it is a valid one: letters, digits, '-', '_' and '.', not starting with '.'.
   */
  public static boolean isValidDocumentID(String docid) {
    return docid != null && docid.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*");
  }

  /**
   * @return the first group, or <code>null</code>.
   */
  private static Group first(Collection<Group> groups) {
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  /**
   * @param uri An external document
   * @param gfu Its link to the group (may be <code>null</code>)
   * @return whether it is external and archived in the group.
   */
  public static boolean isExternalArchived(URI uri, GroupForURI gfu) {
    return isExternal(uri) && gfu != null && gfu.isArchived();
  }

  /**
   * @param uri An external document
   * @param gfu Its link to the group (may be <code>null</code>)
   * @return whether it is an external folder (type "folder" or a path ending with '/').
   */
  public static boolean isExternalFolder(URI uri, GroupForURI gfu) {
    return isExternal(uri) && (isFolder(uri) || (uri.getPath() != null && uri.getPath().endsWith("/")));
  }

  /**
   * @param req The request
   * @param res The response
   * @param uri A document of this server
   * @return the fetcher of its content.
   */
  public static URIFetcher getURIFetcher(HttpServletRequest req, HttpServletResponse res, URI uri) {
    return new InternalURIFetcher(getURIString(uri), null);
  }

  /**
   * @param db  The database
   * @param loc A locator (may be <code>null</code>)
   * @return the document it is on, <code>null</code> if none.
   */
  public static URI getURIByLocator(Database db, Locator loc) {
    return loc != null ? loc.getURI() : null;
  }

}
