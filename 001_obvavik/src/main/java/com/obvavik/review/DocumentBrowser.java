/*
 * Serves a deprecated document listing: doGet normalizes request parameters, finds a group, URI or
 * group URI from one of several locators inside a database transaction, checks view permissions,
 * and fills a site template with the group, its group URIs and paged lists of URIs. addUris builds
 * one listing node per folder level, from the group URI's root down to the requested path, and
 * each node comes from addUrisNode, which runs the paged query and may append a child URI.
 * loadConfigFile is a separate static helper that reads a config file from the web application's
 * WEB-INF folders into a template node.
 */
package com.obvavik.review;

import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays documents.
 */
@Deprecated
@PublicAPI(layout = PublicAPI.Support.DEPRECATED, ant = PublicAPI.Support.DEPRECATED)
public final class DocumentBrowser extends HttpServlet {

  /**
   * The servlet logger.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(DocumentBrowser.class);

  /**
   * As per requirement for Serializable.
   */
  private static final long serialVersionUID = 4585823256737923210L;

  /**
   * Default number of documents per page.
   */
  private static final int DEFAULT_PAGE_SIZE = 10000;

  /**
   * Not used
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // When the deprecation helper returns true, the method returns at once; otherwise the POST
    // writes nothing.
    if (WebUtilities.deprecatedError(req, res)) return;

  }

  /**
   * Lists the documents and folders of a group, path or document.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // The encoding has to be set before any parameter is read, because the servlet API ignores it
    // once parameters have been parsed; requests that already declare an encoding keep it.
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    if (WebUtilities.deprecatedError(req, res)) return;

    WebRequest wreq = new WebRequest(req, res);
    // Page numbers default to 1 and the page size to DEFAULT_PAGE_SIZE; both are passed unchanged
    // to every paged folder query in addUrisNode.
    int page = wreq.getIntParameter("page", false, 1);
    int pagesize = wreq.getIntParameter("pagesize", false, DEFAULT_PAGE_SIZE);

    String grpid = req.getParameter("grp");
    String path = req.getParameter("path");
    // Empty strings become null here and below, so the null tests that follow treat an empty
    // parameter the same as an absent one.
    if (path != null && path.length() == 0) {
      path = null;
    }
    String fullpath = req.getParameter("fullpath");
    if (fullpath != null && fullpath.length() == 0) {
      fullpath = null;
    }
    String grouppath = req.getParameter("grouppath");
    if (grouppath != null && grouppath.length() == 0) {
      grouppath = null;
    }
    String uriid = req.getParameter("uri");
    if ("".equals(uriid)) {
      uriid = null;
    }
    String docid = req.getParameter("docid");
    if ("".equals(docid)) {
      docid = null;
    }
    String guriid = req.getParameter("guri");
    if ("".equals(guriid)) {
      guriid = null;
    }
    String childpath = req.getParameter("childpath");
    if (childpath != null && childpath.length() == 0) {
      childpath = null;
    }

    // Tree mode is the default: only the exact value "false" turns it off.
    boolean asTree = !"false".equals(req.getParameter("astree"));
    Long groupId = grpid == null? null : Long.valueOf(grpid);

    // These three headers stop browsers and proxies from caching the listing, since its content
    // depends on permissions and on database state.
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    res.setDateHeader("Expires", 0);

    // When no database is available, the method returns without writing anything itself.
    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = null;
    try {
      // The transaction is committed only after the template resolves. It is aborted when the
      // group permission check fails or a DatabaseException is caught.
      tr = new Transaction(db);
      tr.begin();

      // The group stays null when "grp" is absent or no group has that id; several branches below
      // can then fill it in with a default group.
      Group group = groupId == null? null : DatabaseQuery.getGroupById(db, groupId);
      Permissions perm = new Permissions();
      boolean permissionChecked = false;
      // The server name is resolved through host aliases, and every scheme/host/port/path lookup
      // below uses this host.
      String host = HostRule.resolveAlias(db, req.getServerName());
      long before = System.currentTimeMillis();

      // The group's URI collection is read here, and again whenever a branch below replaces the
      // group, so that guris always belongs to the current group.
      Collection<GroupURI> guris = group == null? null : group.getGroupURIsCol();
      PerformanceUtils.setDataProcessPerformanceTime(req, "GetGroupURIs",System.currentTimeMillis() - before);

      before = System.currentTimeMillis();
      URI currentUri = null;
      GroupURI guri = null;
      // Precedence is path, then grouppath, then fullpath. A grouppath needs a group: for a group
      // named "acme-docs" and grouppath "reports", path becomes sitePrefix + "/acme/docs/reports".
      if (grouppath != null && path == null) {
        if (group == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group ID must be specified when using grouppath parameter");
          return;
        } else {
          path = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + '/' + grouppath;
        }
      }
      if (fullpath != null && path == null) {
        path = TemplateConstants.get("sitePrefix") + '/' + fullpath;
      }

    // The labelled block lets a branch jump past the rest of the lookup as soon as a group URI
    // passes the view check, and records through permissionChecked that the group-level check can
    // be skipped.
    search: {
      // if a path is specified, try to find the URI matching the path, otherwise find matching GroupURI
      if (path != null) {
        // The path is normalized to one leading slash and no trailing slash, so "docs/a/" becomes
        // "/docs/a" before encoding and lookup.
        if (path.charAt(0) != '/') {
          path = '/' + path;
        }
        if (path.endsWith("/")) {
          path = path.substring(0, path.length() - 1);
        }
        path = RuleUtils.URLEncodeFilepath(path);

        // document scheme and port
        String scheme = Settings.getDocumentScheme();
        // Integer.parseInt throws NumberFormatException for a null or non-numeric "port", so a
        // missing or bad parameter keeps the configured document port.
        Integer port = Settings.getDocumentPort();

        // use the port parameter if specified
        String p = req.getParameter("port");
        try {
          port = Integer.parseInt(p);
        } catch (NumberFormatException e) {
          // use default...
        }
        // First an exact document URI is tried; if none exists, the else branch treats the path as
        // a folder.
        currentUri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
        if (currentUri != null) {
          if (group == null) {
            // no group specified, use the default group for this URI
            group = URIRule.getDefaultGroupForURI(db, currentUri.getId());
            guris = group == null? null : group.getGroupURIsCol();
          }
          // find the GroupURI for this URI and group
          Iterator<GroupURI> iter = currentUri.getGroupURIs();
          // The first group URI of this URI that belongs to the group and passes the view check
          // wins. If none does, guri keeps the last one visited and permissionChecked stays false,
          // so the group check and the later URI check still apply.
          while (iter.hasNext()) {
            guri = iter.next();
            if (group != null && GroupURIRule.belongsToGroup(guri, group.getName()) && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
              permissionChecked = true;
              break search;
            }
          }
        } else {
          guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, path + "/*");
          if (group == null && guri != null) {
            group = GroupURIRule.getDefaultGroup(db, guri);
            guris = group == null? null : group.getGroupURIsCol();
          }
        }

      } else if (uriid != null) {
        // A URI id fixes both the URI and the path; the group defaults the same way as in the path
        // branch.
        currentUri = DatabaseQuery.getURIById(db, Long.valueOf(uriid));
        if (currentUri != null) {
          path = currentUri.getPath();
          if (group == null) {
            // no group specified, use the default group for this URI
            group = URIRule.getDefaultGroupForURI(db, currentUri.getId());
            guris = group == null? null : group.getGroupURIsCol();
          }
          Iterator<GroupURI> iter = currentUri.getGroupURIs();
          while (iter.hasNext()) {
            guri = iter.next();
            if (group != null && GroupURIRule.belongsToGroup(guri, group.getName()) && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
              permissionChecked = true;
              break search;
            }
          }
        }
      } else if (guriid != null) {
        guri = DatabaseQuery.getGroupURIById(db, Long.valueOf(guriid));
        if (guri != null) {
          // The path is derived from the group URI's own stored path.
          path = GroupURIs.truncatePath(guri.getPath());
          // An explicit group that does not own this group URI is refused with 400 rather than
          // being silently replaced.
          if (group != null && !GroupURIRule.belongsToGroup(guri, group.getName())) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group URI with ID: " + guriid + " does not belong to group: " + group.getName());
            return;
          } else if (group == null) {
            group = GroupURIRule.getDefaultGroup(db, guri);
            guris = group == null? null : group.getGroupURIsCol();
          }
        }
      } else if (docid != null) {
        // Document ids are resolved per host, so the same id on another host alias finds a
        // different URI.
        currentUri = DatabaseQuery.getUriByHostDocumentID(db, host, docid);
        if (currentUri != null) {
          path = currentUri.getPath();
          if (group == null) {
            // no group specified, use the default group for this URI
            group = URIRule.getDefaultGroupForURI(db, currentUri.getId());
            guris = group == null? null : group.getGroupURIsCol();
          }
          Iterator<GroupURI> iter = currentUri.getGroupURIs();
          while (iter.hasNext()) {
            guri = iter.next();
            if (group != null && GroupURIRule.belongsToGroup(guri, group.getName()) && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
              permissionChecked = true;
              break search;
            }
          }
        }
      } else if (group == null || !guris.isEmpty()) {
        if (group == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group ID must be specified when not using a path parameter");
          return;
        }

        // The group's default group URI supplies the starting folder.
        guri = GroupURIRule.getDefaultGroupURI(group);
        if (guri != null) {
          path = GroupURIs.truncatePath(guri.getPath());
        }
      }
      }
      PerformanceUtils.setDataProcessPerformanceTime(req, "GetGroupURI",System.currentTimeMillis() - before);

      // check the current user is allowed to read this group (if needed)
      if (!permissionChecked && !PermissionManager.check(req, res, db, perm, new ViewGroupCheck(group))) {
        tr.abort();
        return;
      }

      // if the URI is not a folder, load its parent folder instead
      URI uriToLoad = currentUri;
      if (currentUri != null && !"folder".equals(currentUri.getType())) {
        String dadPath = currentUri.getPath().substring(0, currentUri.getPath().lastIndexOf('/'));
        GroupURI dadguri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, currentUri.getScheme(), currentUri.getHost().getName(), currentUri.getPort(), dadPath + "/*");
        if (dadguri != null && (group == null || GroupURIRule.belongsToGroup(dadguri, group.getName()))) {
          guri = dadguri;
          path = dadPath;
          uriToLoad = null;
        } else {
          URI dadUri = DatabaseQuery.getURIBySchemeHostPortPath(db, currentUri.getScheme(), currentUri.getHost().getName(), currentUri.getPort(), dadPath);
          if (dadUri != null && (group == null || URIRule.belongsToGroup(db, dadUri.getId(), group.getName()))) {
            uriToLoad = dadUri;
            path = uriToLoad.getPath();
          }
        }
      }

      // insert the group and document information into the template tree
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

      tmpl.addObject("status", "success");
      // include the group and its group URIs when displaying as a tree
      if (asTree) {
        tmpl.addObject("group", group);
        if (guris != null) {
          tmpl.addObject("guris", guris.iterator(), "Host");
        }
      }

      // add document and nodes information
      if (guri != null && PermissionManager.check(req, db, perm, new ViewURICheck(guri))) {
        if (guri.getPath().endsWith("/")) {
          path = GroupURIs.truncatePath(guri.getPath());
          addUris(tmpl, path, guri, childpath, db, tr, req, page, pagesize);
          if (uriToLoad != null) {
            tmpl.addObject("uris", "");
          }
        } else if (guri.getPath().endsWith("/*")) {
          if ("false".equals(req.getParameter("astree"))) {
            // List documents in a folder even when it does not contain any subfolder.
            before = System.currentTimeMillis();
            // In flat mode, "foldersonly=true" limits the listing to folders; otherwise documents
            // are included.
            addUrisNode(tmpl, db, guri, path, childpath, "true".equals(req.getParameter("foldersonly")), page, pagesize);
            PerformanceUtils.setDataProcessPerformanceTime(req, "AddURIs " + path, System.currentTimeMillis() - before);
          } else {
            addUris(tmpl, path, guri, childpath, db, tr, req, page, pagesize);
          }
        }

        tmpl.addObject("currenturi", currentUri, "Host");
        // The ids are compared as long values, because comparing the Long objects would test
        // identity. parenturi is added only when the folder shown differs from the requested
        // document.
        if (uriToLoad != null && currentUri != null && uriToLoad.getId().longValue() != currentUri.getId().longValue()) {
          tmpl.addObject("parenturi", uriToLoad);
        }
        tmpl.addObject("currentguri", guri, "Host");
      }

      // Any error raised by resolve happens before the commit, so an unresolved template is never
      // committed.
      tmpl.resolve();
      tr.commit();

    } catch (DatabaseException ex) {
      // The standard servlet error attributes let an error page show the failing URI, servlet and
      // exception before the 500 is sent.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
      if (tr != null) tr.abort();

    } finally {
      // The finally block closes the database on every exit, including the early returns after
      // errors.
      db.close();
      db = null;
    }
  }

  /**
   * Builds one listing node per folder level, from the group URI's root down to path. For root
   * "/docs" and path "/docs/a/b", the nodes are "/docs" and "/docs/a" (folders only) and then
   * "/docs/a/b" (folders and documents unless "foldersonly=true").
   */
  private void addUris(XTemplate tmpl, String path, GroupURI guri, String childpath, Database db, Transaction tr, HttpServletRequest req, int page, int pagesize) throws DatabaseException {
    boolean asTree = !"false".equals(req.getParameter("astree"));
    String currentPath = GroupURIs.truncatePath(guri.getPath());
    // The requested path is lowercased before it is compared and sliced, so the segments appended
    // to currentPath are lowercase.
    String thepath = path.toLowerCase();
    long before = System.currentTimeMillis();

    // The root node is added in tree mode, or when the requested path is the root itself. It is
    // restricted to folders unless it is the path being shown.
    if (asTree || thepath.equals(currentPath)) {
      addUrisNode(tmpl, db, guri, currentPath, childpath, !currentPath.equals(thepath) || "true".equals(req.getParameter("foldersonly")), page, pagesize);
    }
    PerformanceUtils.setDataProcessPerformanceTime(req, "AddURIs " + currentPath, System.currentTimeMillis() - before);
    // The remainder after the root, minus one leading slash, is split into segments, and each
    // segment extends currentPath by one level.
    String dirPath = thepath.substring(currentPath.length());
    if (dirPath.startsWith("/")) {
      dirPath = dirPath.substring(1);
    }
    if (!"".equals(dirPath)) {
      String[] subdirs = Strings.split(dirPath, '/');
      for (int i = 0; i < subdirs.length; i++) {
        currentPath = currentPath + "/" + subdirs[i];
        before = System.currentTimeMillis();
        // Every level except the last lists folders only, so the deepest folder is the one whose
        // documents appear.
        addUrisNode(tmpl, db, guri, currentPath, childpath, i < subdirs.length - 1 || "true".equals(req.getParameter("foldersonly")), page, pagesize);
        PerformanceUtils.setDataProcessPerformanceTime(req, "AddURIs " + currentPath, System.currentTimeMillis() - before);
      }
    }
  }

  private void addUrisNode(XTemplate tmpl, Database db, GroupURI guri, String path, String childpath, boolean folders, int page, int pagesize) throws QueryFailedException {
    // The query's result for one folder page, restricted to folders when requested. An empty
    // result adds no node at all, so childpath is not appended either.
    List<URI> uris = DatabaseQuery.getURIsByGroupURIInFolder(db, guri, path, folders, page, pagesize);
    if (uris.isEmpty())
      return;

    XTemplateNode urisNode = new XTemplateNode();

    // Exactly pagesize + 1 results is taken as a sign that more exist: with pagesize 10 and 11
    // results, the eleventh is removed and "more" is set to "true".
    if (uris.size() == pagesize + 1) { // more URIs to show
      uris.remove(pagesize);
      urisNode.setAttribute("more", "true");
    }

    // add the childpath URI at the end of the array if needed
    if (childpath != null) {
      // The child named by childpath is appended after the page when it lies under the group URI
      // and is not already listed, so the node can hold one entry beyond pagesize.
      URI child = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), childpath);
      if (child != null && isWithinGroupURI(child, guri) && !uris.contains(child)) {
        uris.add(child);
      }
    }

    urisNode.addChild(uris.iterator());
    urisNode.setName("uris");
    tmpl.addObject("uris", urisNode, "Host");
  }

  /**
   * Indicates whether the specified URI is located under the path of the group URI.
   *
   * @param uri  The URI to test
   * @param guri The group URI
   *
   * @return <code>true</code> if the URI path is within the group URI path
   */
  private static boolean isWithinGroupURI(URI uri, GroupURI guri) {
    String uriPath = uri.getPath();
    if (uriPath == null) return false;
    String base = GroupURIs.truncatePath(guri.getPath());
    // A trailing slash is removed first, and the test then requires base + "/" as a prefix, so
    // base "/docs" matches "/docs/a" but not "/docsx/a".
    if (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return uriPath.startsWith(base + "/");
  }

  /**
   * Load an XML config file. This will go and obtain the file from the WEB-INF directory
   * of the web app
   *
   * @param config The name of the config file
   * @param db     The database
   * @param grp    The group whose owner directory is used to locate the file
   * @param tmpl   The template
   * @param ctxt   The servlet context
   *
   * @return the xml structure as an XTemplate node
   *
   * @throws DatabaseException If thrown while accessing the group
   */
  public static XTemplateNode loadConfigFile(String config, Database db, Group grp, XTemplate tmpl, ServletContext ctxt) throws DatabaseException {
    // The group's owner directory is tried first, then the "customFolder" template constant. When
    // both are null, only the default location is tried.
    String styleOwner = grp.getOwnerDirectory();
    if (styleOwner == null) {
      styleOwner = TemplateConstants.get("customFolder");
    }

    File configFile = null;
    if (styleOwner != null) {
      configFile = new File(ctxt.getRealPath("/"), "WEB-INF/config/template/" + styleOwner + "/" + config);
    }

    // The default template folder is the fallback whenever the owner-specific file is absent.
    if (configFile == null || !configFile.exists()) {
      configFile = new File(ctxt.getRealPath("/"), "WEB-INF/template/default/" + config);
    }

    if (configFile != null && configFile.exists()) {
      try {
        FileInputStream in = new FileInputStream(configFile);
        StringWriter xmlWriter = new StringWriter();
        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        char[] buffer = new char[8192];
        // The file is read as UTF-8 in 8192-character chunks until read returns -1.
        for (int read = reader.read(buffer); read != -1; read = reader.read(buffer)) {
          xmlWriter.write(buffer, 0, read);
        }
        in.close();
        xmlWriter.close();

        String xmlContent = xmlWriter.toString().trim();
        // A leading XML declaration is dropped up to its first '>', so only the content after it
        // goes into the node.
        if (xmlContent.startsWith("<?xml ")) {
          xmlContent = xmlContent.substring(xmlContent.indexOf('>') + 1);
        }

        XTemplateNode configNode = new XTemplateNode();
        configNode.setMakeSafe(false);
        configNode.setObject(xmlContent);
        return configNode;
      } catch (IOException ex) {
        // Read failures are logged and return null, which callers cannot tell apart from a missing
        // file.
        LOGGER.warn("Unable to load config file", ex);
        return null;
      }
    } else {
      return null;
    }
  }

}
