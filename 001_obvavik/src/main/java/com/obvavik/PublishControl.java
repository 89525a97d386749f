package com.obvavik;

import com.obvavik.publish.PublishJobs;
import com.obvavik.publish.PublishLogger;
import com.obvavik.publish.Publisher;
import com.obvavik.publish.Publisher.PublisherAction;
import org.obvavik.xmlwriter.XMLStringWriter;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.logback.DailySummary;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.web.XTemplateNode;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet is used to provide an interface to managing the ObvaVik
 * Publishing engine.
 */
@PublicAPI(layout = PublicAPI.Support.DEPRECATED, ant = PublicAPI.Support.DEPRECATED)
public final class PublishControl extends HttpServlet {
  private static final long serialVersionUID = -4559564955867678660L;

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishControl.class);

  /** The template document. */
  private static XTemplateDoc xtdoc = new XTemplateDoc("PublishControl/PublishControl.xsl");

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    WebRequest webReq = new WebRequest(req, res);
    String action = webReq.getParameter("action", true);
    if (action == null) return;
    if ("query".equals(action)) {
      queryOrCancel(req, res, "query");
    } else if ("check".equals(action)) {
      publishOrCheck(req, res, action);
    } else if ("publish".equals(action)) {
      publishOrCheck(req, res, action);
    } else if ("showlog".equals(action)) {
      showLogFile(req, res);
    } else if ("cancel".equals(action)) {
      queryOrCancel(req, res, "cancel");
    } else if ("checkall".equals(action)) {
      checkAll(req, res);
    } else if ("canceljob".equals(action)) {
      cancelJob(req, res);
    } else {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported action parameter: "+action);
      return;
    }
  }

  /**
   * Dumps the publishing log for the group, or for the whole system if no group
   * is specified.
   * 
   * @param req {@link HttpServletRequest} object.
   * @param res {@link HttpServletResponse} object.
   */
  private void showLogFile(HttpServletRequest req, HttpServletResponse res) throws IOException {
    Long groupId = null;
    String groupName = null;

    // database connection
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // Permissions
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException e) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: "
            + e.getMessage());
        tr.abort();
        return;
      }

      // See if a group was selected and that we have permission to view it
      String groupid = req.getParameter("group");
      if (groupid == null) groupid = req.getParameter("groupid");
      if (groupid != null) {
        groupId = Long.parseLong(groupid);
        Group group = DatabaseQuery.getGroupById(db, groupId);
        if (group == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group not found with ID " + groupid);
          tr.abort();
          return;
        }
        groupName = group.getName();
        if (!PermissionManager.check(req, res, db, perm, new ViewGroupCheck(group))) {
          tr.abort();
          return;
        }
      } else {
        if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
          tr.abort();
          return;
        }
      }
      tr.commit();
    } catch (StartTransactionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
    // Dump the log for the given date and group
    DailySummary summary = new DailySummary(PublishLogger.getInstance());
    try {
      summary.setDate(req.getParameter("date"));
    } catch (ParseException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      return;
    }
    summary.setGroup(groupName);
    XMLStringWriter xml = new XMLStringWriter(false, true);
    summary.toXML(xml);

    XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
    tmpl.addParameter("servletprefix", TemplateConstants.get("servletPrefix"));
    tmpl.addParameter("siteprefix", TemplateConstants.get("sitePrefix"));

    try {
      tmpl.resolve(xtdoc, new StringBuffer(xml.toString()));
    } catch (XTemplateException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to output log file: "
          + ex.getMessage());
    }
  }

  /**
   * Prints a confirmation dialog before actually publishing the URI or Group.
   * <p>
   * This method should be called with one of these pairs of parameters:
   * <ul>
   * <li>uri=<uri id> [ name=<publishname> ]</li>
   * <li>group=<group id> [ type=compile|upload ]</li>
   * </ul>
   * 
   * @param req {@link HttpServletRequest} object.
   * @param res {@link HttpServletResponse} object.
   * @param action one of <code>'query'</code> or <code>'cancel'</code>.
   */
  private void queryOrCancel(HttpServletRequest req, HttpServletResponse res, String action)
      throws IOException {

    // parameters
    String name = req.getParameter("name");
    if (name == null || "".equals(name)) {
      name = "Publish";
    }
    String uriid = req.getParameter("uri");
    String groupid = req.getParameter("group");
    if (groupid == null) groupid = req.getParameter("grp");
    if (uriid == null && groupid == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "Missing Parameters: you need to specify uri or group parameter.");
      return;
    }

    // Create publisher object
    PublisherAction type = "cancel".equals(action) ? PublisherAction.CANCEL : PublisherAction.QUERY;
    Publisher publisher = new Publisher(type);
    publisher.setScript(req.getParameter("script"));
    // set the passed style (breadcrumbs/textonly)
    String view = (String) req.getAttribute("com.obvavik.layout.ps-perspective");
    if (view != null) {
      publisher.setParameter("style-view", view);
    }

    // database connection
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      XTemplate tmpl = null;
      Permissions perm; // Permissions handler to use

      // load the permission handler
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: "
            + ex.getMessage());
        return;
      }

      String styleowner;
      if (uriid != null) {
        // URI publish check

        // Resolve the URI and check for permission
        URI uri = DatabaseQuery.getURIById(db, new Long(uriid));
        if (uri == null) {
          tr.abort();
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid URI ID " + uriid);
          return;
        }
        if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(uri))) {
          tr.abort();
          return;
        }

        Group group = URIRule.getDefaultGroupForURI(db, uri.getId());
        publisher.setGroup(group);
        styleowner = group.getOwnerDirectory();

        tmpl = new XTemplate(new SiteXTemplateLoader(req, res, db, uri));
        publisher.setUri(uri);
        tmpl.addObject("uri", uri);

        // Extract behaviour information if any
        if (uri.getBehavior() != null) {
          String[] beh = RuleUtils.delimitedEmptyToArray(uri.getBehavior(), "-", null);
          if (beh.length != 3) {
            LOGGER.warn("URI Id: {} Behavior invalid: {}", uri.getId(), uri.getBehavior());
          } else {
            tmpl.addObject("style-format", beh[0]);
            tmpl.addObject("style-config", beh[1]);
            tmpl.addObject("style-css", beh[2]);
          }
        }

        // Edit URI permission
        tmpl.addObject("edit-uri", perm.getEditURI());

      } else {
        // Group publish check

        // Check for permission to view the group
        Group group = DatabaseQuery.getGroupById(db, new Long(groupid));
        if (group == null) {
          tr.abort();
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid group ID " + groupid);
          return;
        }
        if (!PermissionManager.check(req, res, db, perm, new ViewGroupCheck(group))) {
          tr.abort();
          return;
        }

        tmpl = new XTemplate(new SiteXTemplateLoader(req, res, group.getOwnerDirectory(),
            group.getSiteFormat()));
        publisher.setGroup(group);
        tmpl.addObject("group", group);
        styleowner = group.getOwnerDirectory();
      }
      publisher.run(); // synchronous call

      String response = publisher.getResponse();
      // remove the XML header
      if (response.startsWith("<?xml")) {
        response = response.substring(1 + response.indexOf('>'));
      }
      tmpl.addObject("script-filename", req.getParameter("script"));

      // the contents of the log is raw XML, so it needs to be inserted in an
      // XTemplateNode instead.
      XTemplateNode script_node = new XTemplateNode();
      script_node.setMakeSafe(false);
      script_node.setName("script-contents");
      script_node.setObject(response.toString());
      tmpl.addObject("script-contents", script_node);
      tmpl.addObject("name", name);
      tmpl.addObject("type", req.getParameter("type"));
      tmpl.addObject("style-owner", styleowner);

      try {
        tmpl.resolve(xtdoc);
        tr.commit();
      } catch (XTemplateException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to output response:"
            + ex.getMessage());
      }

    } catch (StartTransactionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
  } // queryOrCancel()

  /**
   * Publishes or checks a group or URI.
   * <p>
   * Note: This function must be synchronous!! In other words it should not exit
   * until the publisher has completed.
   * 
   * @param req {@link HttpServletRequest} object.
   * @param res {@link HttpServletResponse} object.
   * @param action one of <code>'check'</code>, or <code>'publish'</code>.
   */
  private void publishOrCheck(HttpServletRequest req, HttpServletResponse res, String action)
      throws IOException {

    // Retrieve parameters
    String name = req.getParameter("name");
    if (name == null) {
      name = "Publish";
    }

    Publisher publisher = new Publisher("publish".equals(action) 
        ? PublisherAction.PUBLISH 
        : PublisherAction.CHECK);
    publisher.setScript(req.getParameter("script"));
    publisher.setJsessionid(req.getSession().getId());

    String uriid = req.getParameter("uri");
    String groupid = req.getParameter("group");
    if (groupid == null) groupid = req.getParameter("grp");

    // The parameters
    Enumeration<String> paramNames = req.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String paramName = paramNames.nextElement();
      if (paramName.startsWith("input-message-") || paramName.startsWith("input-value-")) {
        publisher.setParameter(paramName, req.getParameter(paramName));
      }
    }

    // Get the log level
    String loglevel = req.getParameter("log-level");
    if (loglevel != null) {
      publisher.setParameter("log-level", loglevel);
    }

    // set the passed style (breadcrumbs/textonly)
    String view = (String) req.getAttribute("com.obvavik.layout.ps-perspective");
    if (view != null) {
      publisher.setParameter("style-view", view);
    }

    // database connection
    Database db = WebRequest.getDatabase(res);
    if (db == null) {
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Group group = null;
      XTemplate tmpl = null;
      String username = null;
      Permissions perm; // Permissions handler to use

      // load the permission handler
      try {
        perm = CustomFactory.getPermissions();

      } catch (FactoryException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions:"
            + ex.getMessage());
        return;
      }

      // URI publish check
      // ================================

      if (uriid != null) {

        // Resolve the URI and check for permission
        URI uri = DatabaseQuery.getURIById(db, new Long(uriid));
        if (uri == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid URI ID " + uriid);
          tr.abort();
          return;
        }
        if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(uri))) {
          tr.abort();
          return;
        }

        publisher.setUri(uri);
        // The group used is the one resolved for the URI and the current permissions
        group = URIRule.getGroupForURI(db, new Long(uriid), perm);
        publisher.setGroup(group);

        tmpl = new XTemplate(new SiteXTemplateLoader(req, res, db, uri));
        tmpl.addObject("uri", uri);

        // Extract behaviour information if any
        if (uri.getBehavior() != null) {
          String[] beh = RuleUtils.delimitedEmptyToArray(uri.getBehavior(), "-", null);
          if (beh.length == 3) {
            tmpl.addObject("style-format", beh[0]);
            tmpl.addObject("style-config", beh[1]);
            tmpl.addObject("style-css", beh[2]);
          }
        }

        // Edit URI permission
        tmpl.addObject("edit-uri", perm.getEditURI());

      } else {
        // Group publish check
        // ================================

        // Check for permission to view the group
        group = DatabaseQuery.getGroupById(db, new Long(groupid));
        if (group == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid group ID " + groupid);
          tr.abort();
          return;
        }
        if (!PermissionManager.check(req, res, db, perm, new ViewGroupCheck(group))) {
          tr.abort();
          return;
        }

        publisher.setGroup(group);

        tmpl = new XTemplate(new SiteXTemplateLoader(req, res, group.getOwnerDirectory(),
            group.getSiteFormat()));
        tmpl.addObject("group", group);
      }

      // set up the publisher object!
      username = perm.getUsername();
      publisher.setUsername(username);
      if (username != null) {
        Member member = DatabaseQuery.getMemberByUsername(db, username);
        if (member != null) {
          publisher.setUserID(member.getId().toString());
          publisher.setUserFirstname(member.getFirstName());
          publisher.setUserSurname(member.getSurname());
        }
      }
      tmpl.addObject("name", name);
      tmpl.addObject("style-owner", group.getOwnerDirectory());
      tmpl.addObject("script-filename", publisher.getScript());

      // set up actual publishing target
      if ("publish".equals(action)) {
        String target = req.getParameter("target-1");
        publisher.setTarget(target);
        // set started time stamp
        publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));
      }

      publisher.run();
      // Retrieve the response
      String response = publisher.getResponse();

      // remove the XML header (we shouldn't have it...)
      if (response.startsWith("<?xml")) {
        // Retrieve the pos of the end of header
        int epos = response.indexOf('>');
        response = response.substring(epos + 1);
      }

      // the contents of the log is raw XML, so it needs to be inserted in an
      // XTemplateNode instead.
      XTemplateNode script_node = new XTemplateNode();
      script_node.setMakeSafe(false);
      script_node.setName("script-contents");
      script_node.setObject(response.toString());
      tmpl.addObject("script-contents", script_node);

      // try to export the template as a string
      try {
        tmpl.resolve(xtdoc);
        tr.commit();
      } catch (XTemplateException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to output response:"
            + ex.getMessage());
      }

    } catch (StartTransactionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
  }
  // publishOrCheck()

  /**
   * Cancels the given publisher job.
   * 
   * @param req {@link HttpServletRequest} object.
   * @param res {@link HttpServletResponse} object.
   */
  private void cancelJob(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String jobid = req.getParameter("jobid");

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm;
      try {
        // load the permission handler
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions:"
            + ex.getMessage());
        return;
      }
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
        tr.abort();
        return;
      }
      tr.commit();
    } catch (DatabaseException e) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }

    Publisher publisher = new Publisher(PublisherAction.CANCEL);
    publisher.setProcessID(jobid);
    publisher.run();

    checkAll(req, res);
  }

  /**
   * Queries the publishing engine to find info about currently active publishing
   * jobs, and print the result in an XML file.
   * 
   * @param req {@link HttpServletRequest} object.
   * @param res {@link HttpServletResponse} object.
   * @throws IOException If an error occurs while writing the response.
   */
  private void checkAll(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Check permissions
    Database db = WebRequest.getDatabase(res);
    if (db == null) {
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
        tr.abort();
        return;
      }
      tr.commit();
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      return;
    } catch (FactoryException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions:"
          + ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }

    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      String publisherResponse = null;

      // Check remote publisher
      if (PublishJobs.hasJobs()) {
        // Peek at the publisher for information about running jobs
        Publisher publisher = new Publisher(PublisherAction.PEEK);
        publisher.run();
        publisherResponse = publisher.getResponse();
      }

      // Add list of local jobs
      String jobsxml = PublishJobs.getCurrentJobsAsXML();

      // Add answer from remote Publisher.
      if (publisherResponse != null) {
        jobsxml += publisherResponse;
      }

      XTemplateNode jobs = new XTemplateNode();
      jobs.setMakeSafe(false);
      jobs.setName("publisher");
      jobs.setObject(jobsxml);
      tmpl.addObject("publisher", jobs);

      // render the XTemplate
      tmpl.resolve(xtdoc);

    } catch (XTemplateException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to output XML: "
          + ex.getMessage());
    }
  }

  // doPost => doGet...
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doGet(req, res);
  }
  
  // ---------------------------------------------------------------------------------

  /** Publishing logger; not assigned in this class. */
  private static PublishLogger publishLogger = null;

  /**
   * @return the publishing logger, or <code>null</code> if none has been set.
   */
  public static PublishLogger getPublishLogger() {
    return publishLogger;
  }
}
