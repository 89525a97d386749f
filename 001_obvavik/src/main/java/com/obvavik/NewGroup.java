package com.obvavik;

import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;
import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.CreateGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.web.XTemplateNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the new group servlet.
 *
 * <p>Responds to GET and POST requests.</p>
 */
@PublicAPI(ant = PublicAPI.Support.DEPRECATED, layout = PublicAPI.Support.DEPRECATED)
public final class NewGroup extends HttpServlet {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(NewGroup.class);

  /** The serial version UID */
  private static final long serialVersionUID = 2805851112214583336L;

  /**
   * Respond to a GET request.
   *
   * <p>The parameters required for this servlet are:</p>
   * <ul>
   *   <li>folderGroup - The name of the parent group.</li>
   * </ul>
   *
   * @param req the HTTP request.
   * @param res the HTTP response.
   *
   * @throws IOException.
   * @throws ServletException.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // The encoding must be set before the first parameter is read, or the values decode with the
    // container default.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Group project;
      // Get the folder group in which the new group will be created
      String folder_name = req.getParameter("folderGroup");
      // A missing folderGroup parameter gets the same error as an unknown name.
      project = (folder_name == null ? null : DatabaseQuery.getGroupByName(db, folder_name));
      if (project == null) {
        this.sendError("Invalid project name", "invalid-parameter", "Project not found with name " + folder_name, req, res);
        tr.abort();
        return;
      }

      // Ensure the user has permission to access the information
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        wreq.sendError(500, "Failed to load the permissions: " + ex.getMessage());
        tr.abort();
        return;
      }
      if (!PermissionManager.check(req, res, db, perm, new CreateGroupCheck(project))) {
        tr.abort();
        return;
      }

      // Create the template
      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        addProperties(project, db, tmpl);

        // Add the project with its group URIs and hosts
        tmpl.addObject("project", project, "GroupURIs/Host");

        tmpl.resolve();
      } finally {
        // This commit runs even when template resolution throws an IOException, so the read
        // transaction always ends here.
        tr.commit();
      }

    } catch (StartTransactionException ex) {
      wreq.sendError(500, "Failed to start the transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(500, "Unknown error: " + ex.getMessage());
    } finally {
      // This runs on every path, including the early returns, so the database is always closed
      // once it was obtained.
      db.close(); db = null;
    }

  }

  /**
   * Adds the group properties to the template.
   *
   * @param grp  The group.
   * @param db   The database.
   * @param tmpl The template.
   *
   * @throws IOException              Should an IO problem occur during the setting of the template.
   * @throws QueryFailedException     Should an DB problem occur during the setting of the template.
   */
  private void addProperties(Group grp, Database db, XTemplate tmpl)
      throws IOException, QueryFailedException {
    StringBuffer xml   = new StringBuffer();
    Properties   props = GroupProperties.getOverwritten(db, grp);
    Enumeration<?> prop = props.propertyNames();
    String       name  = null;
    while (prop.hasMoreElements()) {
      name = (String) prop.nextElement();
      xml.append("<groupproperty name='").append(name).append("'>")
         .append(RuleUtils.makeXMLSafe((String) props.get(name))).append("</groupproperty>");
    }
    Properties allProps = GroupProperties.get(db, grp);
    prop = allProps.propertyNames();
    while (prop.hasMoreElements()) {
      name = (String) prop.nextElement();
      // Overwritten properties come first. Inherited ones are added only when the group does not
      // overwrite them, and they are flagged default='true'.
      if (props.getProperty(name) == null) {
        String value = allProps.getProperty(name);
        if (value == null) value = "";
        xml.append("<groupproperty name='").append(name).append("' default='true'>")
           .append(RuleUtils.makeXMLSafe(value)).append("</groupproperty>");
      }
    }
    XTemplateNode node = new XTemplateNode();
    node.setName("groupproperties");
    // The string is already XML markup with every value escaped, so escaping it again would turn
    // the tags into text.
    node.setMakeSafe(false);
    node.setObject(xml.toString());
    tmpl.addObject("groupproperties", node);
  }

  /**
   * Respond to a POST request.
   *
   * <p>The parameters required for this servlet are:</p>
   * <ul>
   *   <li>name</li>
   *   <li>description</li>
   *   <li>owner</li>
   *   <li>control</li>
   *   <li>defaultScheme</li>
   *   <li>defaultHost</li>
   *   <li>defaultPort</li>
   *   <li>folderGroup - The name of the parent folder group.</li>
   * </ul>
   * <p>Optional parameters include defaultFolder, indexed, addMember and the default properties of the new group.</p>
   *
   * @param req the HTTP request.
   * @param res the HTTP response.
   *
   * @throws IOException
   * @throws ServletException
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // The encoding must be set before the first parameter is read, or the values decode with the
    // container default.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      String folderGroup = req.getParameter("folderGroup");
      // Blank form fields are turned into null so that the check below treats them as missing.
      if (folderGroup != null && folderGroup.length() == 0) folderGroup = null;
      String group_name = req.getParameter("name");
      if (group_name != null) group_name = group_name.toLowerCase();

      String description = req.getParameter("description");
      if (description != null && description.length() == 0) description = null;
      String owner = req.getParameter("owner");
      if (owner != null && owner.length() == 0) owner = null;

      String scheme_new = req.getParameter("defaultScheme");
      if (scheme_new != null && scheme_new.length() == 0) scheme_new = null;
      String port_new = req.getParameter("defaultPort");
      if (port_new != null && port_new.length() == 0) port_new = null;
      String host_new = req.getParameter("defaultHost");
      if (host_new != null && host_new.length() == 0) host_new = null;
      String path_new = req.getParameter("defaultFolder");
      if (path_new != null && path_new.length() == 0) path_new = null;
      if (path_new == null && group_name != null && folderGroup != null) {
        path_new = String.valueOf(TemplateConstants.get("sitePrefix")) + "/" + folderGroup.replace('-', '/') + "/" + group_name + "/*";
      }
      if (path_new != null) {
        // A path supplied by the request is lower-cased too, not only the derived one.
        path_new = path_new.toLowerCase();
      }

      String cont_group = req.getParameter("control");
      if (cont_group != null && cont_group.length() == 0) cont_group = null;

      // Every required value is checked before any host, group or permission lookup takes place.
      if (folderGroup == null || description == null || owner == null ||
          cont_group == null || group_name == null || host_new == null ||
          path_new == null || scheme_new == null || port_new == null) {
        sendError("Missing details", "missing-parameter", "Some details are not specified.", req, res);
        tr.abort();
        return;
      }

      // Resolve host alias
      host_new = HostRule.resolveAlias(db, host_new);

      Host host = DatabaseQuery.getHostByName(db, host_new);
      if (host == null) {
        this.sendError("Invalid Host", "invalid-parameter", "Host not found with name " + host_new, req, res);
        tr.abort();
        return;
      }

      // '-' is not allowed in the group name, it separates the folder group name from the group name
      if (group_name.indexOf('-') != -1) {
        sendError("Invalid Character in Group Name", "invalid-parameter", "An invalid character was found in the group name, '-' is not allowed.", req, res);
        tr.abort();
        return;
      }

      // Ensure the user has permission to access the information
      Group project = DatabaseQuery.getGroupByName(db, folderGroup);
      if (project == null) {
        this.sendError("Invalid project name", "invalid-parameter", "Project not found with name " + folderGroup, req, res);
        tr.abort();
        return;
      }
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        wreq.sendError(500, "Failed to load permissions error: " + ex.getMessage());
        tr.abort();
        return;
      }
      if (!PermissionManager.check(req, res, db, perm, new CreateGroupCheck(project))) {
        tr.abort();
        return;
      }

      // Check if we got a folder GroupURI
      GroupURI folder_guri = GroupRule.getFolderGroupURI(project);
      // A folder GroupURI is required, because buildParams takes the scheme, host and port for
      // non-admin users from it.
      if (folder_guri == null) {
        sendError("Invalid project", "invalid-parameter", "Project " + folderGroup + " has no GroupURI ending in '/%'", req, res);
        tr.abort();
        return;
      }

      // Build parameter list
      final String full_group_name = folderGroup + '-' + group_name;
      // Admins get their request values, and the folder derived above when they give none. Other
      // users get scheme, host, port, folder and owner derived from the parent project and its
      // folder GroupURI.
      Hashtable<String, String> params = this.buildParams(req, perm.getAdminSystem(), project, folder_guri, full_group_name);
      if (perm.getAdminSystem()) params.put("defaultFolder", path_new);

      // A one-element array lets createGroup hand back the new group while its return value
      // reports success.
      Group[] new_grp = new Group[1];
      try {
        // A false return means createGroup has already written its own response, so only the abort
        // is left to do.
        if (!GroupRule.createGroup(db, tr, req, res, params, new_grp)) {
          tr.abort();
          return;
        }
      } catch (XTemplateException ex) {
        tr.abort();
        wreq.sendError(500,
                "Failed writing error response: " + ex.getMessage());
        return;
      }
      Group createdGroup = new_grp[0];
      Member mem = DatabaseQuery.getMemberByUsername(db, perm.getUsername());
      // Throwing here reaches the DatabaseException handler, which aborts the transaction and so
      // removes the group just created.
      if(mem == null) 
      	throw new DatabaseException("Member not found: " + perm.getUsername());

      Collection<URI> toIndex = new ArrayList<URI>();

      GroupURI guri = GroupURIRule.getDefaultGroupURI(createdGroup);
      // If there is no default GroupURI, the first GroupURI of the group is used. Folder URIs are
      // collected only when some GroupURI exists.
      if (guri == null) {
        // This shouldn't normally be the case since groups must have a primary GroupURI
        guri = createdGroup.getGroupURIs().hasNext()? createdGroup.getGroupURIs().next() : null;
      }
      if (guri != null) {
        toIndex.addAll(GroupURIRule.checkForFolderURIs(guri, db));
      }

      // Create the default documents, inherit property if parameter is not set or default is selected
      String psmlGroupProperty = req.getParameter("prop-supportStandardFormat");
      boolean defaultPropPSML = "yes".equals(req.getParameter("prop-supportStandardFormat-default"));
      // The value is inherited from the parent project's properties, not the new group's, when the
      // checkbox asks for the default or the parameter is absent.
      if (defaultPropPSML || psmlGroupProperty == null) {
        // inherit by default (from base group, not new group)
        psmlGroupProperty = GroupProperties.get(db, project).getProperty("supportStandardFormat");
      } else {
        // A value given is the new group's own property
        Properties own = new Properties();
        own.setProperty("supportStandardFormat", psmlGroupProperty);
        GroupProperties.set(db, createdGroup, own);
      }

      Collection<URI> created = null;
      try {
        // Any value other than "true", including a missing property, passes true here.
        created = GroupRule.createDefaultDocuments(createdGroup, !"true".equals(psmlGroupProperty), mem, db);
      } catch (FoundationException ex) {
        wreq.sendError(500, "Failed to create default documents : " + ex.getMessage());
        tr.abort();
        return;
      }
      if (created != null) {
        toIndex.addAll(created);
        for (URI uri : created) {
          String[] fn = URIRule.getFilename(uri);
          // Only documents with a .xml or .psml extension get xrefs. Other default documents are
          // only indexed.
          if (".xml".equals(fn[1]) || ".psml".equals(fn[1])) {
            // Create XRefs
            XRefMediator mediator = new XRefMediator(
                createdGroup, uri, mem, null, uri.getDateCreated(), db);
            mediator.setCreateEdit(true);
            mediator.setFailOnFirstError(false);
            // Unresolvable content or xrefs are logged and skipped, so one bad document does not
            // stop the group creation.
            try {
              DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), createdGroup.getName());
              mediator.mediateNewDocument(resolver.getContent(db));
            } catch (URIException ex) {
              LOGGER.error("Unable to resolve document", ex);
            } catch (XRefException ex) {
              LOGGER.error("Unable to resolve xrefs", ex);
            }
          }
        }
      }

      // Index
      boolean index = !"No".equals(req.getParameter("indexed")) && !"false".equals(req.getParameter("indexed"));
      if (index && !toIndex.isEmpty()) {
        // commit the current transaction before indexing
        tr.commitAndStart();
        PSRequester psreq = new PSRequester("Creating group " + createdGroup.getName() + ", adding " + toIndex.size() + " documents/folders");
        for (URI uri : toIndex) {
          // Each URI is indexed with every group that shares it, not only the new group.
          Collection<Group> gps = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
          IndexMaster.getInstance().indexUrgent(db, uri, gps.iterator(), psreq);
        }
      }

      // The creator becomes a listed editor unless addMember is exactly "no". An absent parameter
      // also adds them.
      if (!"no".equals(req.getParameter("addMember"))) {
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setListed(Boolean.TRUE);
        mfg.setNotification("None");
        mfg.setMember(mem);
        mfg.setEditor(Boolean.TRUE);
        mfg.setEditorFlags("e");
        createdGroup.addMembersForGroup(mfg);
        mfg.insert(db);

        SecurityUtils.updateUserDetails(db, req);
      }

      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

        tmpl.addObject("title", "Group Created");
        tmpl.addObject("status", "success-reload");
        tmpl.addObject("message", "The group was created successfully.");
        tmpl.addObject("groupname", full_group_name);
        tmpl.addObject("link", "javascript:psClose()");
        tmpl.addObject("linkLabel", "Close");

        tmpl.resolve(Settings.messagePage);

      } catch (XTemplateException ex) {
        wreq.sendError(500, "Failed to write output: " + ex.getMessage());
        return;
      } finally {
        // This commit is in a finally block, so the group and its membership are kept even when
        // the success page fails to render and a 500 is sent.
        tr.commit();
      }

    } catch (StartTransactionException ex) {
      wreq.sendError(500, "Failed to start the transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(500, "Unknown error: " + ex.getMessage());
    } finally {
      db.close(); db = null;
    }

  }

  /**
   * Sends a generic error.
   *
   * @param title   the title of the error message.
   * @param status  the status code or ID of the error.
   * @param message the detailed error message.
   */
  private void sendError(String title, String status, String message,
      HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
    tmpl.addObject("title", title);
    tmpl.addObject("status", status);
    tmpl.addObject("message", message);
    tmpl.addObject("link", "javascript:history.back()");
    tmpl.addObject("linkLabel", "Back");
    try {
      tmpl.resolve(Settings.messagePage);
    } catch (XTemplateException ex) {
      // If the message page cannot render, the response falls back to a plain container error.
      res.sendError(500, "Failed to output error response: " + ex.getMessage());
    }
  }

  /**
   * Builds up the parameter list, either from the parameters specified
   * in the request, or by default based on the information from the
   * parent group.
   *
   * @param req               the HTTP request.
   * @param isAdmin           whether the user is an admin user.
   * @param project           the project the group is being added to.
   * @param folder_guri       the folder group URI for the project.
   * @param full_group_name   the full name of the group (includes project name).
   *
   * @return the list of parameters.
   */
  private Hashtable<String, String> buildParams(HttpServletRequest req,
      boolean isAdmin, Group project, GroupURI folder_guri, String full_group_name) {

    Hashtable<String, String> params = new Hashtable<String, String>();
    params.put("name", full_group_name);

    // Groups created here are never folder groups.
    params.put("folder", "no");
    if (isAdmin) {
      this.addParam(req, "detailsForm", params);
      this.addParam(req, "owner", params);
      this.addParam(req, "defaultScheme", params);
      this.addParam(req, "defaultHost", params);
      this.addParam(req, "defaultPort", params);
      this.addParam(req, "defaultFolder", params);
      this.addParam(req, "generalComments", params);
      this.addParam(req, "control", params);
      this.addParam(req, "ownerDirectory", params);
      this.addParam(req, "public", params);
      this.addParam(req, "allModerated", params);
      this.addParam(req, "css", params);
    } else {
      if (project.getOwner() != null) params.put("owner", project.getOwner());
      else params.remove("owner");
      params.put("defaultScheme", folder_guri.getScheme());
      params.put("defaultHost", folder_guri.getHost().getName());
      params.put("defaultPort", folder_guri.getPort().toString());
      params.put("defaultFolder", String.valueOf(TemplateConstants.get("sitePrefix")) + "/" + full_group_name.replace('-', '/') + "/*");
      // This is everything before the last '-', so "acme-docs-guide" gives "acme-docs". It relies
      // on the group name itself containing no '-'.
      params.put("ownerDirectory", full_group_name.substring(0, full_group_name.lastIndexOf("-")));
      // For non-admins the new group controls itself, and the control parameter from the request
      // is ignored.
      params.put("control", full_group_name);
      params.put("generalComments", "yes");
    }
    this.addParam(req, "description", params);
    this.addParam(req, "url", params);
    this.addParam(req, "register", params);
    this.addParam(req, "addBy", params);
    this.addParam(req, "memberRole", params);
    this.addParam(req, "memberNotify", params);
    this.addParam(req, "emailModerated", params);
    this.addParam(req, "common", params);
    this.addParam(req, "message", params);
    this.addParam(req, "abbreviation", params);
    this.addParam(req, "seededMembers", params);
    return params;
  }

  /**
   * Adds a named request parameter to a parameter list.
   *
   * <p>This overwrites any previous parameter with this name that already
   * exists in the list.
   *
   * @param req        the HTTP request.
   * @param pname      the name of the parameter.
   * @param paramsList the list to add to.
   */
  private void addParam(HttpServletRequest req, String pname, Hashtable<String, String> paramsList) {
    String[] p = req.getParameterValues(pname);
    if (p == null) return;
    // Only the first value of a repeated parameter is used. A blank value leaves any earlier or
    // derived entry unchanged.
    String pvalue = p.length >= 1? p[0] : null;
    if (pvalue != null && pvalue.length() > 0) {
      paramsList.put(pname, p[0]);
    }
  }

/** Returns the General Info for this Servlet. */
  @Override
  public String getServletInfo() {
    return "Handles adding a new group.";
  }
}
