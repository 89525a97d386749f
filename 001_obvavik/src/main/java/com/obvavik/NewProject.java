/*
 * Serves a form for creating a new project on GET, and creates the project as a group on POST. GET
 * checks admin permission inside a transaction, resolves the request's server name to a host, and
 * fills a template with the default scheme, host and port, plus the group property defaults
 * rendered as XML. POST first turns empty fields into nulls and shows a missing-details page if
 * any required field is absent. Otherwise it resolves and checks the host, checks admin
 * permission, copies the request parameters into a map for GroupRule.createGroup, and can add the
 * current user as an editing member before it commits.
 */
package com.obvavik;

import org.obvavik.xmlwriter.XMLStringWriter;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.web.XTemplateNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles adding a new project.
 *
 */
@PublicAPI(ant=PublicAPI.Support.DEPRECATED, layout=PublicAPI.Support.DEPRECATED)
public final class NewProject extends HttpServlet {

  /** As per requirement for Serializable. */
  private static final long serialVersionUID = -2434336447114647349L;

  /**
   * Handles <i>HTTP GET</i> request.
   * 
   * @param req  the request to process.
   * @param res  the response to update.
   * 
   * @throws ServletException  if thrown by the servlet.
   * @throws IOException       if thrown by the servlet.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Default to UTF-8 when the client did not specify an encoding
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    // Setup URL parameters
    String uri_scheme = Settings.getDocumentScheme();
    // The server name the client used is treated as an alias and later resolved to the host name
    // offered as the form's default host.
    String uri_host_alias = req.getServerName();
    Integer uri_port = Settings.getDocumentPort();

    // Get some variables
    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();
    // With no database, the method returns at once; no transaction was started and nothing needs
    // closing.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {

      Permissions perm;
      // The transaction begins before the permission checks, so each early exit below must abort
      // it before returning.
      tr.begin();

      try {
        // If the permissions cannot be built, a 500 is sent and the transaction aborted; the outer
        // finally still closes the database.
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to load permissions: " + ex.getMessage());
        tr.abort();
        return;
      }

      // On a failed admin check the transaction is aborted and no template is rendered here.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // Resolve alias
      String uri_host = HostRule.resolveAlias(db, uri_host_alias);

      try {
        // The commit sits in a finally so the transaction is ended even when building or resolving
        // the template throws.
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        addProperties(db, tmpl);
        tmpl.addObject("defaultScheme", uri_scheme);
        tmpl.addObject("defaultHost", uri_host);
        tmpl.addObject("defaultPort", uri_port);
        tmpl.resolve();
      } finally {
        tr.commit();
      }

    } catch (StartTransactionException ex) {
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        "Failed to start transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      // A database failure aborts the transaction before the 500 response is sent.
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    } finally {
      // Runs on every exit after the database was obtained, including the early returns above.
      db.close();
      db = null;
    }
  }

  /**
   * Inserts the default properties for the group
   */
  private void addProperties(Database db, XTemplate tmpl) {
    XMLStringWriter xml = new XMLStringWriter(false);
    // The group settings are passed as defaults of an empty Properties. propertyNames therefore
    // lists the default keys, and getProperty falls back to them. A setting x=1 becomes a
    // groupproperty element with name x and text 1.
    Properties allProps = new Properties(Settings.getProperties("group"));
    Enumeration<?> prop = allProps.propertyNames();
    while (prop.hasMoreElements()) {
      String name = (String)prop.nextElement();
      xml.openElement("groupproperty", false);
      xml.attribute("name", name);
      xml.writeText(allProps.getProperty(name));
      xml.closeElement();
    }

    XTemplateNode node = new XTemplateNode();
    node.setName("groupproperties");
    node.setMakeSafe(false);
    node.setObject(xml.toString());
    // The finished XML string is handed to the template as one node under the name
    // groupproperties.
    tmpl.addObject("groupproperties", node);

  }

  /**
   * Handles <i>HTTP POST</i> request.
   *
   * @param req  the request to process.
   * @param res  the response to update.
   *
   * @throws ServletException  if thrown by the servlet.
   * @throws IOException       if thrown by the servlet.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Default to UTF-8 when the client did not specify an encoding
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    // Get parameters
    String project_name = req.getParameter("name");
    // The name is lowercased only for validation and for the success page, so "MyProj" shows as
    // "myproj". The group map built later still reads the raw "name" parameter.
    if (project_name != null) project_name = project_name.toLowerCase();
    if (project_name != null && project_name.length() == 0) project_name = null;

    String owner = req.getParameter("owner");
    // From here, each required field that is sent empty is treated the same as one not sent at
    // all.
    if (owner != null && owner.length() == 0) owner = null;

    String scheme_new = req.getParameter("defaultScheme");
    if (scheme_new != null && scheme_new.length() == 0) scheme_new = null;

    String port_new   = req.getParameter("defaultPort");
    if (port_new != null && port_new.length() == 0) port_new = null;

    String host_new = req.getParameter("defaultHost");
    if (host_new != null && host_new.length() == 0) host_new = null;

    String cont_group = req.getParameter("control");
    if (cont_group != null && cont_group.length() == 0) cont_group = null;

    String description = req.getParameter("description");
    if (description != null && description.length() == 0) description = null;

    // Validate parameters
    WebRequest wreq = new WebRequest(req, res);

    // Not all details were sent - display error
    if (description == null || owner == null || cont_group == null || project_name == null || host_new == null || scheme_new == null || port_new == null) {
      // Shown when any one of the seven required fields is missing; the database is not touched on
      // this path.
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", "Some Details Not Specified");
      tmpl.addObject("status", "missing-parameter");
      tmpl.addObject("message", "Please click on Back and make sure all required details are filled in.");
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve();
      // Valid request - process it
    } else {

      Database db = wreq.getDatabase();
      // With no database, this returns before a transaction exists, so nothing is closed.
      if (db == null) return;
      Transaction tr = new Transaction(db);
      try {

        Permissions perm;
        tr.begin();

        // Get the realname of this host
        host_new = HostRule.resolveAlias(db, host_new);

        // Get the host in the database
        Host host = DatabaseQuery.getHostByName(db, host_new);

        // Host is not found
        if (host == null) {
          // An unknown host renders an error page. The transaction is aborted in the finally even
          // if rendering throws, then the method returns without creating anything.
          XTemplate tmpl;
          try {
            tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("title", "Invalid Host");
            tmpl.addObject("status", "invalid-parameter");
            tmpl.addObject("message", "Host not found with name "+host_new);
            tmpl.addObject("link", "javascript:history.back()");
            tmpl.addObject("linkLabel", "Back");
            tmpl.resolve();
          } finally {
            tr.abort();
          }
          return;
        }

        // Permissions are checked only after the host lookup, so an unknown host is reported
        // before the admin check runs.
        try {
          perm = CustomFactory.getPermissions();
        } catch (FactoryException ex) {
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: " + ex.getMessage());
          tr.abort();
          return;
        }

        if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
          tr.abort();
          return;
        }

        // Put the parameters into the easier to use hashtable
        Map<String, String> params = loadParams(req);

        // Create the new group
        Group[] new_grp = new Group[1];

        try {
          // The one-element array serves as an out parameter that createGroup fills with the new
          // group. On a false return, the transaction is aborted and nothing more is written here.
          if (!GroupRule.createGroup(db, tr, req, res, params, new_grp)) {
            tr.abort();
            return;
          }
        } catch (XTemplateException ex) {
          // A template failure inside createGroup is reported as a 500 and rolls back the
          // transaction.
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write error message: " + ex.getMessage());
          tr.abort();
          return;
        }

        // Add user to group

        // Only add user to the member list if not specified otherwise
        if (!"no".equals(req.getParameter("addMember"))) {
          // This runs unless addMember is exactly "no". The member is found by the permissions'
          // username; if none exists, the DatabaseException below aborts the transaction, so the
          // new group is rolled back too.
          Member mem = DatabaseQuery.getMemberByUsername(db, perm.getUsername());
          if (mem == null) throw new DatabaseException("Member not found: "+perm.getUsername());
          // The creator becomes a listed editor with immediate notification and editor flags "e".
          MemberForGroup mfg = MemberForGroup.create(db);
          mfg.setListed(Boolean.TRUE);
          mfg.setNotification("Immediate");
          mfg.setMember(mem);
          mfg.setEditor(Boolean.TRUE);
          mfg.setEditorFlags("e");

          // Add group to list
          new_grp[0].addMembersForGroup(mfg);

          // Add to Group
          mfg.insert(db);
          // Called after the membership insert, within the same transaction.
          SecurityUtils.updateUserDetails(db, req);
        }

        // The commit comes before the success page is rendered, so a failure in rendering does not
        // undo the created project.
        tr.commit();

        XTemplate tmpl;
        try {
          tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Project Created");
          tmpl.addObject("status", "success-reload");
          tmpl.addObject("message", "The project was created successfully.");
          // This is the lowercased name from the validation step.
          tmpl.addObject("groupname", project_name);
          tmpl.addObject("link", "javascript:psClose()");
          tmpl.addObject("linkLabel", "Close");
          tmpl.resolve();
        } finally {
          tr.abort();
        }

      } catch (StartTransactionException ex) {
        // The transaction never began, so this path only reports the error.
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Failed to start transaction: "+ex.getMessage());
      } catch (DatabaseException ex) {
        tr.abort();
        // This also catches the member-not-found exception thrown above.
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      } finally {
        db.close();
        // Runs on every exit after the database was obtained, including the early returns.
        db = null;
      }
    }
  }

  /**
   * Add parameters to the list.
   *
   * @param req         The HTTP servlet request used to extract the parameters.
   * @return The built parameter mapping
   */
  private Map<String, String> loadParams(HttpServletRequest req) {

    // A Hashtable rejects null keys and values. addParam only stores non-empty strings, so no null
    // can reach it.
    Map<String, String> params = new Hashtable<String, String>();

    // "folder" is always set to "yes", whatever the request contains.
    params.put("folder", "yes");

    // Each listed parameter is copied only when present and non-empty; absent ones are simply not
    // in the map, so createGroup sees no key for them.
    addParam(req, "description",     params);
    addParam(req, "name",            params);
    addParam(req, "detailsForm",     params);
    addParam(req, "url",             params);
    addParam(req, "abbreviation",    params);
    addParam(req, "register",        params);
    addParam(req, "owner",           params);
    addParam(req, "defaultScheme",   params);
    addParam(req, "defaultHost",     params);
    addParam(req, "defaultPort",     params);
    addParam(req, "defaultFolder",   params);
    addParam(req, "generalComments", params);
    addParam(req, "seededMembers",   params);
    addParam(req, "public",          params);
    addParam(req, "control",         params);
    addParam(req, "addBy",           params);
    addParam(req, "memberRole",      params);
    addParam(req, "memberNotify",    params);
    addParam(req, "emailModerated",  params);
    addParam(req, "allModerated",    params);
    addParam(req, "css",             params);
    addParam(req, "common",          params);
    addParam(req, "accesslog",       params);
    addParam(req, "message",         params);
    addParam(req, "ownerDirectory",  params);
    addParam(req, "format",          params);

    return params;
  }

  /**
   * Adds a parameter to the list.
   *
   * @param req          The HTTP servlet request used to extract the parameters.
   * @param pname        The name of the parameter to add.
   * @param paramsList   The associative mapping of parameters.
   */
  private void addParam(HttpServletRequest req, String pname, Map<String, String> paramsList) {

    String[] p; String pvalue;

    p = req.getParameterValues(pname);
    // getParameterValues returns null when the parameter was not sent at all.
    if (p == null) return;

    // Only the first value counts. For public=a&public=b the map gets "a", and an empty first
    // value skips the key even if a later value is non-empty.
    pvalue = p.length >= 1? p[0] : null;
    if (pvalue != null && pvalue.length() > 0) {
      paramsList.put(pname, p[0]);
    }

  }

  /**
   * @see javax.servlet.Servlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    // The same text as the class description, reported through the standard servlet info call.
    return "Handles adding a new project.";
  }
}
