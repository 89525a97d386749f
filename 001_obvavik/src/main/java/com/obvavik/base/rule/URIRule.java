package com.obvavik.base.rule;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;
import com.obvavik.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.List;
import java.util.Objects;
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
   * @return its behaviour ("format-config-css") split into format, configuration and style, at least the first two
   *         (the configuration <code>null</code> if it has none); <code>null</code> if it has no behaviour.
   */
  public static String[] getBehavior(URI uri) {
    String b = uri.getBehavior();
    if (b == null || b.trim().isEmpty()) return null;
    String[] parts = b.trim().split("-", 3);
    return parts.length > 1 ? parts : new String[] {parts[0], null};
  }

  /**
   * @param docid A document ID
   * @return whether it is a valid one: none, or letters, digits, '-', '_' and '.', not starting with '.'.
   */
  public static boolean isValidDocumentID(String docid) {
    return docid == null || docid.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*");
  }

  /**
   * @return the first group, or <code>null</code>.
   */
  private static Group first(Collection<Group> groups) {
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  /**
   * @param db  The database
   * @param uri A document
   * @return the XLinks placed on its locators, by ID.
   * @throws DatabaseException If they cannot be read
   */
  private static List<XLink> getXLinks(Database db, URI uri) throws DatabaseException {
    List<XLink> xlinks = new ArrayList<XLink>();
    for (Locator loc : uri.getLocatorsCol()) {
      for (LocatorForXLink link : loc.getXLinksForLocatorCol(null)) {
        if (link.getXLink() != null && !xlinks.contains(link.getXLink())) xlinks.add(link.getXLink());
      }
    }
    xlinks.sort(Comparator.comparing(XLink::getId));
    return xlinks;
  }

  /**
   * @param db  The database
   * @param uri A document
   * @return its releases (XLinks of role "Documentation-Release"), oldest first.
   * @throws QueryFailedException If they cannot be read
   */
  public static Collection<XLink> getReleasesForURI(Database db, URI uri) throws QueryFailedException {
    return byRole(db, uri, "Documentation-Release", null);
  }

  /**
   * @param db  The database
   * @param uri A document
   * @return its workflows (XLinks of role "Workflow"), oldest first.
   * @throws QueryFailedException If they cannot be read
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri) throws QueryFailedException {
    return byRole(db, uri, "Workflow", null);
  }

  /**
   * @param db    The database
   * @param uri   A document
   * @param group The name of a group
   * @return its workflows in that group, oldest first.
   * @throws QueryFailedException If they cannot be read
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, String group) throws QueryFailedException {
    return byRole(db, uri, "Workflow", group);
  }

  private static List<XLink> byRole(Database db, URI uri, String role, String group) throws QueryFailedException {
    List<XLink> found = new ArrayList<XLink>();
    try {
      for (XLink xl : getXLinks(db, uri)) {
        if (!role.equals(xl.getContentRole())) continue;
        if (group == null || GroupRule.getGroupNames(XLinkRule.getGroups(xl)).contains(group)) found.add(xl);
      }
    } catch (DatabaseException ex) {
      throw new QueryFailedException("Unable to read the XLinks of URI " + uri.getId(), ex);
    }
    return found;
  }

  /**
   * @param db  The database
   * @param loc A locator
   * @return its document.
   */
  public static URI getURIByLocator(Database db, Locator loc) {
    return loc.getURI();
  }

  /**
   * @param xl An XLink
   * @return the document it is on (through the first XLink of its thread), <code>null</code> if none.
   */
  public static URI getURIByXLink(XLink xl) {
    try {
      return findURIByXLink(xl);
    } catch (DatabaseException ex) {
      // no document
    }
    return null;
  }

  private static URI findURIByXLink(XLink xl) throws DatabaseException {
    for (LocatorForXLink link : XLinkRule.getThreadRoot(xl).getLocatorsForXLinkCol()) {
      if (link.getLocator() != null && link.getLocator().getURI() != null) return link.getLocator().getURI();
    }
    return null;
  }

  /**
   * @param db        The database
   * @param uriId     The ID of a document, may be <code>null</code>
   * @param replyToId The ID of an XLink replied to, may be <code>null</code>
   * @param xlinkId   The ID of an XLink, may be <code>null</code>
   * @return the document: the one given, else the document of the XLink replied to, else of the XLink.
   * @throws DatabaseException If it cannot be looked up
   */
  public static URI getContainingURI(Database db, Long uriId, Long replyToId, Long xlinkId) throws DatabaseException {
    if (uriId != null) return DatabaseQuery.getURIById(db, uriId);
    Long id = replyToId != null ? replyToId : xlinkId;
    XLink xl = id != null ? DatabaseQuery.getXLinkById(db, id) : null;
    return xl != null ? findURIByXLink(xl) : null;
  }

  /**
   * @param db  The database
   * @param uri A document
   * @return the owner directory of its default group (the kit of its styles), <code>null</code> if none.
   * @throws DatabaseException If it cannot be looked up
   */
  public static String getStyleOwner(Database db, URI uri) throws DatabaseException {
    Group g = getDefaultGroupForURI(db, uri.getId());
    return g != null ? g.getOwnerDirectory() : null;
  }

  /**
   * @param uri A document
   * @return the name of its style configuration: its file extension, without the dot.
   */
  public static String getStyleConfig(URI uri) {
    String ext = getFilename(uri)[1];
    return ext.isEmpty() ? "" : ext.substring(1).toLowerCase();
  }

  /**
   * @param uri A document
   * @param gfu How a group holds it, may be <code>null</code>
   * @return whether it is an external document archived in the group.
   */
  public static boolean isExternalArchived(URI uri, GroupForURI gfu) {
    return isExternal(uri) && gfu != null && gfu.isArchived();
  }

  /**
   * @param uri A document
   * @param gfu How a group holds it, may be <code>null</code>
   * @return whether it is an external folder.
   */
  public static boolean isExternalFolder(URI uri, GroupForURI gfu) {
    return isExternal(uri) && isFolder(uri);
  }

  /**
   * @param uri   A document
   * @param docid Its new document ID
   * @return an error message if the ID is not valid (the document is unchanged), else <code>null</code>.
   */
  public static String setDocumentID(URI uri, String docid) {
    if (!isValidDocumentID(docid)) return "Invalid document ID: " + docid;
    uri.setDocID(docid);
    return null;
  }

  /**
   * @param path  A path, possibly with a query already
   * @param query A query string (may be <code>null</code>)
   * @return the path with the query added.
   */
  public static String normalizeQueryString(String path, String query) {
    if (query == null || query.isEmpty()) return path;
    return path + (path.indexOf('?') == -1 ? '?' : '&') + query;
  }

  /**
   * @param url An absolute URL, or a path on the web site
   * @param db  The database
   * @return the URL, a path taken on the web site (<code>webSiteHost</code>).
   * @throws MalformedURLException If it is not a URL
   */
  public static URL computeURL(String url, Database db) throws MalformedURLException {
    if (url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) return new URL(url);
    String scheme = Settings.getServerScheme();
    int port = Settings.getServerPort();
    String host = GlobalSettings.get("webSiteHost", "localhost");
    return new URL(scheme, host, port == getDefaultPort(scheme) ? -1 : port, url.startsWith("/") ? url : "/" + url);
  }

  /**
   * @param db     The database
   * @param tr     The transaction (not committed here)
   * @param scheme The scheme
   * @param host   The host name (created as a host of this server if unknown)
   * @param port   The port
   * @param path   The path; a path whose last part has no extension is a folder
   * @return the document at this address, created if there is none.
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForSchemeHostPortPath(Database db, Transaction tr, String scheme, String host, Integer port,
      String path) throws DatabaseException {
    String name = path.substring(path.lastIndexOf('/') + 1);
    return createURIForSchemeHostPortPathType(db, tr, scheme, host, port, path, name.indexOf('.') == -1 ? "folder" : null);
  }

  /**
   * Creates a document (or returns the one at this address), in the folders of groups that hold
   * its path.
   *
   * @param db     The database
   * @param tr     The transaction (not committed here)
   * @param scheme The scheme
   * @param host   The host name (created as a host of this server if unknown)
   * @param port   The port
   * @param path   The path
   * @param type   The type ("folder" for a folder), may be <code>null</code>
   * @return the document.
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForSchemeHostPortPathType(Database db, Transaction tr, String scheme, String host, Integer port,
      String path, String type) throws DatabaseException {
    URI uri = create(db, scheme, host, port, path, false, false);
    if (uri.getType() == null) uri.setType(type);
    return uri;
  }

  /**
   * @param db       The database
   * @param tr       The transaction (not committed here)
   * @param scheme   The scheme
   * @param host     The host name
   * @param port     The port
   * @param path     The path
   * @param title    The title given by the user
   * @param internal Whether the document is on this server
   * @return the document, with its title if new.
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForSchemeHostPortPathUserTitle(Database db, Transaction tr, String scheme, String host, Integer port,
      String path, String title, boolean internal) throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, scheme, host, port, path, null, null, title, null,
        null, internal);
  }

  /**
   * @param db          The database
   * @param tr          The transaction (not committed here)
   * @param scheme      The scheme
   * @param host        The host name
   * @param port        The port
   * @param path        The path
   * @param behavior    The behaviours (comma-separated), may be <code>null</code>
   * @param description The description, may be <code>null</code>
   * @param title       The title given by the user, may be <code>null</code>
   * @param type        The media type ("folder" for a folder), may be <code>null</code>
   * @param internal    Whether the document is on this server
   * @return the document, with these values if new.
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleType(Database db, Transaction tr, String scheme,
      String host, Integer port, String path, String behavior, String description, String title, String type, boolean internal)
      throws DatabaseException {
    return createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, scheme, host, port, path, behavior, description,
        title, type, null, internal);
  }

  /**
   * @param db          The database
   * @param tr          The transaction (not committed here)
   * @param scheme      The scheme
   * @param host        The host name
   * @param port        The port
   * @param path        The path
   * @param behavior    The behaviours (comma-separated), may be <code>null</code>
   * @param description The description, may be <code>null</code>
   * @param title       The title given by the user, may be <code>null</code>
   * @param type        The media type ("folder" for a folder), may be <code>null</code>
   * @param labels      The labels, may be <code>null</code>
   * @param internal    Whether the document is on this server
   * @return the document, with these values if new.
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(Database db, Transaction tr, String scheme,
      String host, Integer port, String path, String behavior, String description, String title, String type, String[] labels,
      boolean internal) throws DatabaseException {
    URI existing = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
    if (existing != null) return existing;
    URI uri = create(db, scheme, host, port, path, !internal, false);
    uri.setBehavior(behavior);
    uri.setDescription(description);
    uri.setUserTitle(title);
    uri.setType(type);
    if (labels != null && labels.length > 0) uri.setLabels(String.join(",", labels));
    return uri;
  }

  /**
   * @param db          The database
   * @param tr          The transaction (not committed here)
   * @param url         The address of the document
   * @param docid       Its document ID, may be <code>null</code>
   * @param behavior    Its behaviours, may be <code>null</code>
   * @param description Its description, may be <code>null</code>
   * @param title       Its title, may be <code>null</code>
   * @param type        Its media type, may be <code>null</code>
   * @return the document at this address, created with these values if there is none; <code>null</code>
   *         if the address is in no folder of a group.
   * @throws DatabaseException If it cannot be stored
   */
  public static URI createURIForURLDocidBehaviorDescUserTitleType(Database db, Transaction tr, URL url, String docid,
      String behavior, String description, String title, String type) throws DatabaseException {
    int port = url.getPort() != -1 ? url.getPort() : getDefaultPort(url.getProtocol());
    URI existing = DatabaseQuery.getURIBySchemeHostPortPath(db, url.getProtocol(), url.getHost(), port, url.getPath());
    if (existing != null) return existing;
    boolean external = !url.getHost().equalsIgnoreCase(GlobalSettings.get("webSiteHost", "localhost"));
    URI uri = create(db, url.getProtocol(), url.getHost(), port, url.getPath(), external, true);
    if (uri == null) return null;
    uri.setDocID(docid);
    uri.setBehavior(behavior);
    uri.setDescription(description);
    uri.setUserTitle(title);
    uri.setType(type);
    return uri;
  }

  /**
   * @param db     The database
   * @param scheme The scheme
   * @param host   The host name
   * @param port   The port
   * @param path   A path
   * @return the folders of groups holding the path.
   * @throws DatabaseException If they cannot be read
   */
  public static Collection<GroupURI> matchGroupURIs(Database db, String scheme, String host, Integer port, String path)
      throws DatabaseException {
    List<GroupURI> folders = new ArrayList<GroupURI>();
    for (Group g : DatabaseQuery.getAllGroupsColAlpha(db)) {
      for (Iterator<GroupURI> i = g.getGroupURIs(); i.hasNext();) {
        GroupURI guri = i.next();
        if (!folders.contains(guri) && holds(guri, scheme, host, port, path)) folders.add(guri);
      }
    }
    return folders;
  }

  /**
   * Deletes a document: its XLinks, its locators, then itself.
   *
   * @param db  The database
   * @param uri The document
   * @throws DatabaseException If it cannot be deleted
   */
  public static void deleteURI(Database db, URI uri) throws DatabaseException {
    for (XLink xl : getXLinks(db, uri)) XLinkRule.deleteXLink(db, xl);
    try {
      db.getPersistenceManager().deletePersistentAll(uri.getLocatorsCol());
      db.getPersistenceManager().deletePersistent(uri);
    } catch (RuntimeException ex) {
      throw new DatabaseException("Unable to delete URI " + uri.getId() + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @param data The start of an XML document
   * @return the pseudo-attributes of its "xml-stylesheet" processing instruction (type, href...),
   *         empty if it has none.
   */
  public static Map<String, String> loadStylesheetProcessingInstruction(byte[] data) {
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    String xml = new String(data, 0, Math.min(data.length, 8192), StandardCharsets.UTF_8);
    Matcher pi = Pattern.compile("<\\?xml-stylesheet\\s+(.*?)\\?>", Pattern.DOTALL).matcher(xml);
    if (pi.find()) {
      Matcher a = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')").matcher(pi.group(1));
      while (a.find()) attributes.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
    }
    return attributes;
  }

  /**
   * @return whether the folder holds the path.
   */
  private static boolean holds(GroupURI guri, String scheme, String host, Integer port, String path) {
    return guri.getHost() != null && host.equals(guri.getHost().getName()) && scheme.equals(guri.getScheme())
        && Objects.equals(port, guri.getPort()) && (path + "/").startsWith(GroupURIRule.getFolderPath(guri) + "/");
  }

  /**
   * @return the document at this address, created in the folders holding it; <code>null</code> if
   *         it is in none and one is required.
   */
  private static URI create(Database db, String scheme, String host, Integer port, String path, boolean external,
      boolean inFolder) throws DatabaseException {
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
    if (uri != null) return uri;
    Collection<GroupURI> folders = matchGroupURIs(db, scheme, host, port, path);
    if (inFolder && folders.isEmpty()) return null;
    Host h = DatabaseQuery.getHostByName(db, host);
    if (h == null) {
      h = Host.create(db);
      h.setName(host);
      h.setExternal(external);
      h = h.insert(db);
    }
    uri = URI.create(db);
    uri.setScheme(scheme);
    uri.setHost(h);
    uri.setPort(port);
    uri.setPath(path);
    uri.setExternal(external || h.isExternal());
    Date now = new Date();
    uri.setDateCreated(now);
    uri.setLastModified(now);
    uri = uri.insert(db);
    for (GroupURI guri : folders) uri.addGroupURIs(guri);
    return uri;
  }

  /**
   * Records on a document that a member changed it: an XLink of role "History" placed on the
   * locator of the whole document (if it has one), in the groups of the document.
   *
   * @param uri    The document
   * @param member The member (may be <code>null</code>)
   * @param db     The database
   * @throws DatabaseException If it cannot be stored
   */
  public static void addURIHistoryXLink(URI uri, Member member, Database db) throws DatabaseException {
    XLink xl = XLink.create(db);
    xl.setContentRole("History");
    xl.setMember(member);
    xl.setDate(new Date());
    xl.setContentTitle("Modified " + uri.getDisplayTitle());
    xl = xl.insert(db);
    XLinkRule.addGroups(db, xl, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
    if (LocatorRule.getLocatorByURIFragment(db, uri, "default") != null) LocatorRule.addXLinkToLocator(db, xl, uri, "default");
  }

  /**
   * @param db  The database
   * @param tr  The transaction
   * @param grp A group
   * @return the general discussion page of the group (path under
   *         <code>&lt;servletPrefix&gt;/com.obvavik.general/&lt;group&gt;</code>), created on the web site
   *         with its default locator if the group has none (not committed here).
   * @throws DatabaseException If it cannot be read or stored
   */
  public static URI getURIForGeneralDiscussion(Database db, Transaction tr, Group grp) throws DatabaseException {
    String path = TemplateConstants.get("servletPrefix", "/ps/servlet")
        + "/com.obvavik.general/" + grp.getName();
    Query<URI> q = db.getPersistenceManager().newQuery(URI.class, "path == :p || path.startsWith(:s)");
    List<URI> found;
    try {
      found = q.setParameters(path, path + "/").executeList();
    } catch (RuntimeException ex) {
      throw new QueryFailedException("Unable to find the general discussion of " + grp.getName(), ex);
    }
    if (!found.isEmpty()) return found.get(0);
    URI uri = create(db, Settings.getServerScheme(), GlobalSettings.get("webSiteHost", "localhost"), Settings.getServerPort(), path,
        false, false);
    LocatorRule.getOrCreateLocator(db, uri, "default");
    return uri;
  }

  /**
   * @param req The request for the document
   * @param res Its response
   * @param uri A document
   * @return the fetcher of its content: its file for a document of this server; for an external
   *         document, one that redirects the response to it (status RESPONSE_RETURNED).
   */
  public static URIFetcher getURIFetcher(HttpServletRequest req, HttpServletResponse res, URI uri) {
    if (!isExternal(uri)) return new InternalURIFetcher(getURIString(uri), null);
    return new RedirectFetcher(getURIString(uri), res);
  }

  /**
   * Answers the request for an external document with a redirect to it.
   */
  private static final class RedirectFetcher implements URIFetcher {

    private final String url;

    private final HttpServletResponse res;

    private URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

    private String message;

    RedirectFetcher(String url, HttpServletResponse res) {
      this.url = url;
      this.res = res;
    }

    @Override
    public void getDocument() {
      try {
        this.res.sendRedirect(this.url);
        this.status = URIFetcherStatus.RESPONSE_RETURNED;
      } catch (IOException | IllegalStateException ex) {
        this.status = URIFetcherStatus.ERROR;
        this.message = "Unable to redirect to " + this.url + ": " + ex.getMessage();
      }
    }

    @Override
    public URIFetcherStatus getStatus() {
      return this.status;
    }

    @Override
    public String getStatusMessage() {
      return this.message;
    }

    @Override
    public String getContentType() {
      return null;
    }

    @Override
    public long getContentLength() {
      return -1;
    }

    @Override
    public File getFile() {
      return null;
    }

    @Override
    public InputStream getContent() throws IOException {
      throw new IOException("The response was redirected to " + this.url);
    }

    @Override
    public void close() {
      // nothing held
    }
  }


  /**
   * Creates (or finds) the documents of files uploaded into a folder: each parameter "file-&lt;n&gt;" names a
   * file by its path from the folder; "behavior-&lt;n&gt;", "userTitle-&lt;n&gt;" and "type-&lt;n&gt;" give its behaviours,
   * title and media type (by default, that of its name).
   *
   * @param db     The database
   * @param tr     The transaction (not committed here)
   * @param scheme The scheme
   * @param host   The host name
   * @param port   The port
   * @param folder The path of the folder (no trailing '/')
   * @param params The upload parameters
   * @param member The member who uploaded them (a history XLink is recorded), may be <code>null</code>
   * @return the documents by the name of their parameter.
   * @throws DatabaseException If they cannot be stored
   */
  public static Map<String, URI> createURIsForSchemeHostPortFolderPathParams(Database db, Transaction tr, String scheme,
      String host, Integer port, String folder, Map<String, Object> params, Member member) throws DatabaseException {
    Map<String, URI> uris = new LinkedHashMap<String, URI>();
    for (Map.Entry<String, Object> p : params.entrySet()) {
      if (!p.getKey().startsWith("file-") || !(p.getValue() instanceof String)) continue;
      String n = p.getKey().substring(5);
      String type = (String) params.get("type-" + n);
      URI uri = createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, host, port, folder + "/" + p.getValue(),
          (String) params.get("behavior-" + n), null, (String) params.get("userTitle-" + n),
          type != null ? type : MediaUtils.getMediaType(new File((String) p.getValue())), true);
      if (member != null) addURIHistoryXLink(uri, member, db);
      uris.put(p.getKey(), uri);
    }
    return uris;
  }

  /**
   * Creates (or finds) the documents of files uploaded into a folder, with no history XLink.
   *
   * @see #createURIsForSchemeHostPortFolderPathParams(Database, Transaction, String, String, Integer, String, Map, Member)
   */
  public static Map<String, URI> createURIsForSchemeHostPortFolderPathParams(Database db, Transaction tr, String scheme,
      String host, Integer port, String folder, Map<String, Object> params) throws DatabaseException {
    return createURIsForSchemeHostPortFolderPathParams(db, tr, scheme, host, port, folder, params, null);
  }

  /**
   * Dates as modified now the cross-references on the locators of a document (before it is deleted).
   *
   * @param uri  The document
   * @param date The date
   * @param db   The database
   * @throws DatabaseException If they cannot be read
   */
  public static void updateLastModifiedForXRefs(URI uri, Date date, Database db) throws DatabaseException {
    for (Locator loc : uri.getLocatorsCol()) {
      for (LocatorForXLink link : loc.getXLinksForLocatorCol(null)) {
        XLink xl = link.getXLink();
        if (xl.getContentRole() != null && xl.getContentRole().startsWith("XRef")) xl.setModifiedDate(date);
      }
    }
  }

  /**
   * @param path A decoded path
   * @return its file name without and with its extension: {"doc", ".xml"} ("" for none).
   */
  public static String[] getFilename(String path) {
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot <= 0 ? new String[] { name, "" } : new String[] { name.substring(0, dot), name.substring(dot) };
  }

}
