/*
 * Serves the form for creating a new document in a group and then creates that document. On GET,
 * it resolves where the document may go (a URI, a group URI or the group's default group URI),
 * checks edit permission, and renders the form. The form lists the document types read from every
 * format-* newDocConfig.xml file and the label configs they name. On POST, computeDestination
 * resolves the destination again. createStandardURI renders the chosen template into a new file on
 * disk and validates it. Then, inside one transaction, it records the URI, any missing parent
 * folders, the cross-references and a notification, commits, queues the new URIs for urgent
 * indexing, and renders a result page.
 */
package com.obvavik;

import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.psml.FragmentEditor;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.util.ISO8601;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.utils.MediaUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.web.XTemplateLoader;
import com.obvavik.base.web.XTemplateNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The servlet for allowing user to create a new document.
 *
 */
@PublicAPI(ant=PublicAPI.Support.DEPRECATED, layout=PublicAPI.Support.DEPRECATED)
public final class NewDocument extends HttpServlet {

  private static final long serialVersionUID = 4494515466837900678L;

  private final static Logger LOGGER = LoggerFactory.getLogger(NewDocument.class);

  /**
   * Result of validateContents: validated is true only if a schema or a schematron was found, and
   * a null errors means no problem was reported.
   */
  private static final class ValidationResult {
    private boolean validated = false;
    private String errors = null;
  }

  /**
   * Destination chosen by computeDestination, holding a URI, a group URI or neither. Every getter
   * prefers uri over guri and returns null when neither is set.
   */
  private static final class DestinationDetails {
    private URI uri;
    private GroupURI guri;

    public DestinationDetails(URI u) {
      this.uri = u;
    }

    public DestinationDetails(GroupURI g) {
      this.guri = g;
    }

    public DestinationDetails() {
    }

    /**
     * For a group URI, the path is passed through GroupURIRule.truncatePath, so createStandardURI
     * and ensureFolderURIsExist receive that truncated form.
     */
    public String getPath() {
      return this.uri != null ? this.uri.getPath() : this.guri != null ? GroupURIRule.truncatePath(this.guri.getPath()) : null;
    }

    public String getScheme() {
      return this.uri != null ? this.uri.getScheme() : this.guri != null ? this.guri.getScheme() : null;
    }

    public String getHost() {
      return this.uri != null ? this.uri.getHost().getName() : this.guri != null ? this.guri.getHost().getName() : null;
    }

    public Integer getPort() {
      return this.uri != null ? this.uri.getPort() : this.guri != null ? this.guri.getPort() : null;
    }

    /**
     * An empty destination yields false without consulting PermissionManager. doPost uses the
     * resulting null path to tell this case apart and show "Destination Not Found".
     */
    private boolean hasAccess(final HttpServletRequest req, final HttpServletResponse res, final Database db, final Permissions perm) {
      if (this.uri == null && this.guri == null) return false;
      return PermissionManager.check(req, res, db, perm, this.uri == null
              ? new EditURICheck(this.guri)
                      : new EditURICheck(this.uri));
    }

  }

  /**
   * Outcome of createStandardURI. A non-null error marks failure and the remaining fields are then
   * unset. On success, message carries an optional rename notice for the result page.
   */
  private static final class CreatedFile {
    private String path = null;
    private String behavior = null;
    private String title = null;
    private String documentid = null;
    private byte[] content = null;
    private File file = null;
    private String error = null;
    private String message = null;
    /**
     * A positive code (500) is also sent as an HTTP error by doPost. The value -1 marks
     * user-correctable errors shown only on the message page.
     */
    private int httpCode = -1;

    public CreatedFile() {
    }

    public CreatedFile(String err, int code) {
      this.error = err;
      this.httpCode = code;
    }

  }

  /**
   * Renders the creation form. The destination is resolved and permission-checked first; a refused
   * check aborts the transaction and returns without rendering.
   */
  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    // set character encoding
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // Runs only when the container isn't set to servlet API 2.2 and the client sent no charset.
      // It must happen before any parameter is read, or parameters are decoded with the container
      // default.
      req.setCharacterEncoding("UTF-8");
    }
    WebRequest wreq = new WebRequest(req, res);

    // Get info from request
    Long grp_id = wreq.getLongParameter("grp", true);
    Long uri_id = wreq.getLongParameter("uri", false);
    Long group_uri_id = wreq.getLongParameter("guri", false);

    // Open database connection
    Database db = wreq.getDatabase();
    if (db == null)
      return;

    Transaction tr = new Transaction(db);
    try {
      // Start a transaction
      tr.begin();
      URI uri = null;
      GroupURI guri = null;
      // Grab the group
      Group grp = DatabaseQuery.getGroupById(db, grp_id);
      if (grp == null)
        throw new DatabaseException("Group not found: " + grp_id);
      // Grab the owner
      String owner_dir = grp.getOwnerDirectory();
      String site_format = grp.getSiteFormat();
      // Check privileges
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        wreq.sendError(500, "Error loading the permissions: " + ex.getMessage());
        return;
      }

      if (uri_id != null) {
        uri = DatabaseQuery.getURIById(db, uri_id);
        if (!"folder".equals(uri.getType())) {
          String dadPath = uri.getPath();
          dadPath = dadPath.substring(0, dadPath.lastIndexOf('/'));
          URI daduri = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(),
                  uri.getPort(), dadPath);
          if (daduri == null) {
            guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(),
                    uri.getPort(), dadPath + "/*");
            uri = null;
          } else {
            uri = daduri;
          }
        }
        if (uri != null) {
          if (!PermissionManager.check(req, res, db, perm, new EditURICheck(uri))) {
            tr.abort();
            return;
          }
        }
      }
      // An explicit guri parameter replaces any group URI derived from the uri parameter above.
      if (group_uri_id != null) {
        guri = DatabaseQuery.getGroupURIById(db, group_uri_id);
      }
      // The default group URI is only a fallback and may itself be null, which leads to the "not
      // allowed" page below.
      if (uri == null && guri == null) {
        guri = GroupURIRule.getDefaultGroupURI(grp);
      }
      if (guri != null) {
        // Permission is checked against the truncated URI string of the group URI. The true flag
        // distinguishes this from the plain URI checks.
        if (!PermissionManager.check(req, res, db, perm, new EditURICheck(GroupURIRule.truncatePath(GroupURIRule.getURIString(guri)), true))) {
          tr.abort();
          return;
        }
      }

      // No destination could be found at all, so a message page is rendered instead of the form.
      // The transaction is committed because nothing was changed.
      if (uri == null && guri == null) {
        // Message
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Document Creation Not Allowed");
          tmpl.addObject("status", "error");
          tmpl.addObject("message", "Documents cannot be created in this group.");
          tmpl.addObject("link", "javascript:psClose()");
          tmpl.addObject("linkLabel", "Close");
          tmpl.resolve(Settings.messagePage);
        } catch (XTemplateException e) {
          wreq.sendError(500, "Error resolving template: " + e.getMessage());
        } catch (IOException e) {
          wreq.sendError(500, "Error resolving template: " + e.getMessage());
        }
        tr.commit();
        return;
      }
      URI documentsURI = null;
      // The documents folder is looked up only when the destination came from the group default.
      // The result may be null, and it is passed to the template either way.
      if (uri_id == null && group_uri_id == null) {
        // Grab the documents folder
        String docpath = GroupURIRule.truncatePath(guri.getPath()) + "/documents";
        documentsURI = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(),
                guri.getPort(), docpath);
      }
      // Compute groups to add
      Collection<Group> grpc = GroupRule.getGroupsByNames(db, perm.getAddGroups());
      // Find standard config files
      List<File> configFormats = getStandardConfigs(owner_dir);

      try {
        // Message
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, owner_dir, site_format));
        if (uri != null) {
          tmpl.addObject("uri", uri.getId());
        }
        if (guri != null) {
          tmpl.addObject("guri", guri.getId());
        }
        tmpl.addObject("grp", grp_id);
        tmpl.addObject("addgroups", grpc.iterator());
        // addFormatsNode must run first, because the config names it extracts from the document
        // types decide which label configs addConfigsNode loads.
        Collection<String> configs = addFormatsNode(tmpl, configFormats, owner_dir);
        addConfigsNode(tmpl, owner_dir, configs);
        tmpl.addObject("documentsuri", documentsURI);
        tmpl.resolve();
      } finally {
        // Close the transaction
        tr.commit();
      }
    } catch (StartTransactionException ex) {
      wreq.sendError(500, "Error starting transaction: " + ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(500, ex);
      return;
    } finally {
      // Runs on every exit from the try, including the early returns, so the connection is closed
      // exactly once.
      db.close();
      db = null;
    }
  }

  /**
   * Adds a "configs" node holding the raw XML of each Document/<name>Config.xml file found in the
   * owner's kit (or the "default" kit when there is no owner). Only files containing a
   * documentLabels element are included.
   */
  private void addConfigsNode(final XTemplate tmpl, final String owner, final Collection<String> configs)
      throws IOException {
    XTemplateNode configsNode = new XTemplateNode();
    KitResources resources = new KitResources(KitFactory.getKit(owner == null ? "default" : owner),
        new File(Settings.getContextPath()));

    for (String config : configs) {
      // The "standard" argument is passed to KitResources.findFile. A missing file is skipped
      // rather than treated as an error.
      File configFile = resources.findFile("Document/" + config + "Config.xml", "standard");
      if (configFile == null || !configFile.exists())
        continue;
      XTemplateNode configNode = new XTemplateNode();
      StringBuffer xml = new StringBuffer();
      boolean hasLabels = false;
      FileInputStream in = new FileInputStream(configFile);
      try {
        List<String> lines = IOUtils.readLines(in, "UTF-8");
        for (Object theline : lines) {
          String line = theline.toString();
          // Drops an XML declaration at the start of a line, keeping whatever follows its closing
          // '>', so the fragment can be embedded inside the template's output.
          if (line.startsWith("<?xml ")) {
            line = line.substring(line.indexOf('>') + 1);
          }
          if (line.contains("<documentLabels>"))
            hasLabels = true;
          xml.append(line);
        }
      } finally {
        in.close();
      }
      // Configs without documentLabels contribute nothing, because the form only uses them for
      // labels.
      if (!hasLabels) {
        continue;
      }
      configNode.setMakeSafe(false);
      configNode.setObject(xml.toString());
      configNode.setName("config");
      configNode.setAttribute("name", config);
      configsNode.addChild(configNode);

    }
    tmpl.addObject("configs", configsNode);

  }

  /**
   * Collects NewDocument/newDocConfig.xml from every format-* directory, first under the owner's
   * template directory and then under "default". Directories without that file are skipped.
   */
  private List<File> getStandardConfigs(final String owner) {
    File webapp = new File(Settings.getContextPath());
    FileFilter formatfilter = new FileFilter() {
      @Override
      public boolean accept(final File file) {
        if (file.isDirectory() && file.getName().startsWith("format-"))
          return true;
        return false;
      }
    };
    List<File> configFiles = new ArrayList<File>();
    // Owner configs are added before the default ones. loadTemplateDetails stops at the first file
    // defining a template, so an owner's definition wins over a default one with the same name.
    if (owner != null) {
      File[] psmlformats = new File(webapp, "WEB-INF/template/" + owner).listFiles(formatfilter);
      if (psmlformats != null) {
        for (File dir : psmlformats) {
          File config = new File(dir, "NewDocument/newDocConfig.xml");
          if (config != null && config.exists())
            configFiles.add(config);
        }
      }
    }
    File[] psmlformats = new File(webapp, "WEB-INF/template/default").listFiles(formatfilter);
    // listFiles returns null when the directory is missing or unreadable; the owner's configs
    // found so far are then returned alone.
    if (psmlformats == null) {
      return configFiles;
    }
    for (File dir : psmlformats) {
      File config = new File(dir, "NewDocument/newDocConfig.xml");
      if (config != null && config.exists())
        configFiles.add(config);
    }
    return configFiles;
  }

  /**
   * Adds each config file's XML as a "document-type" child and returns the distinct config names
   * found in them, in first-seen order.
   */
  private Collection<String> addFormatsNode(final XTemplate tmpl, final List<File> configFormats, final String owner)
      throws IOException {
    // Captures the text before "DocTemplate.xsl". For example,
    // "<template>articleDocTemplate.xsl</template>" yields "article".
    Pattern templatePattern = Pattern.compile("<template>(.*?)DocTemplate\\.xsl</template>");
    XTemplateNode formats = new XTemplateNode();
    Collection<String> configs = new ArrayList<String>();
    for (File fn : configFormats) {

      XTemplateNode format = new XTemplateNode();
      BufferedReader fr = new BufferedReader(new FileReader(fn));
      StringBuffer xml = new StringBuffer();
      try {
        String line;
        // readLine strips line terminators, so lines are joined with nothing between them. Lines
        // that begin with an XML declaration are dropped whole.
        while ((line = fr.readLine()) != null) {
          if (!line.startsWith("<?xml ")) {
            xml.append(line);
          }
        }
      } finally {
        fr.close();
      }
      format.setMakeSafe(false);
      format.setObject(xml.toString());
      format.setName("document-type");
      Matcher m = templatePattern.matcher(xml.toString().replaceAll("\n", " "));
      // find runs once, so at most one config name is taken from each file: the first template
      // element.
      if (m.find()) {
        String config = m.group(1);
        if (!configs.contains(config))
          configs.add(config);
      }
      formats.addChild(format);
    }
    tmpl.addObject("document-types", formats);
    return configs;
  }

  /**
   * Creates the document. Steps run in a fixed order: validate input, resolve destination and
   * access, write the file, check ID and path uniqueness, create the URI and folders, then
   * cross-references, notification, commit, indexing and the result page.
   */
  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    // set character encoding
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    WebRequest wreq = new WebRequest(req, res);

    // Get info from request
    Long grpid = wreq.getLongParameter("grp", true);
    String filename = wreq.getParameter("filename");
    String documentid = wreq.getParameter("documentid");
    // A blank document ID is treated as absent, so no uniqueness or validity check runs for it.
    if (documentid != null && "".equals(documentid.trim())) {
      documentid = null;
    }
    String title = wreq.getParameter("title");
    String description = wreq.getParameter("content");
    String templateName = wreq.getParameter("template", true);
    // Only the exact value "Yes" enables each flag. broadcastAll also turns on the plain broadcast
    // argument passed to createUploadXLink.
    boolean broadcast = "Yes".equals(wreq.getParameter("broadcast"));
    boolean broadcast_all = "Yes".equals(wreq.getParameter("broadcastAll"));
    String[] labels = req.getParameterValues("labels");
    String[] grps = req.getParameterValues("groups");
    Long uri_id = wreq.getLongParameter("uri", false);
    Long group_uri_id = wreq.getLongParameter("guri", false);
    String subject = wreq.getParameter("subject");
    String message = wreq.getParameter("message");
    String folderStr = wreq.getParameter("folder");
    // An empty folder parameter counts as no folder. A non-null folder later forces the group's
    // default group URI as the destination.
    String folder = "".equals(folderStr) ? null : folderStr;

    // Returns with nothing written by this method. A required parameter left missing by
    // getLongParameter or getParameter is handled there, if at all.
    if (filename == null || grpid == null || templateName == null)
      return;

    // Only a leading dot is rejected here. An empty filename passes this check and is handled by
    // the filename clean-up in createStandardURI.
    if (!filename.isEmpty() && filename.charAt(0) == '.') {
      sendError(req, res, "Illegal group name", "The file name cannot start with a dot ('.').");
      return;
    }

    if (grps == null) {
      sendError(req, res, "Notification groups missing", "The notification groups are not specified.");
      return;
    }

    // At least one way to locate the destination is required before a database connection is
    // opened.
    if (uri_id == null && group_uri_id == null && folder == null) {
      sendError(req, res, "Some Details Not Specified", "Please make sure all details are filled in.");
      return;
    }

    // Open database connection
    Database db = WebRequest.getDatabase(res);
    if (db == null)
      return;

    Transaction tr = new Transaction(db);
    try {
      // Start a transaction
      tr.begin();
      // Grab the group
      Group grp = DatabaseQuery.getGroupById(db, grpid);
      if (grp == null)
        throw new DatabaseException("Group not found: " + grpid);
      // Grab the author
      String username = SecurityUtils.getUsername(req);
      Member mem = DatabaseQuery.getMemberByUsername(db, username);
      if (mem == null) {
        throw new DatabaseException("Member not found: " + username);
      }

      // Check privileges (check later if necessary)
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        wreq.sendError(500, "Error loading properties: " + ex.getMessage());
        tr.abort();
        return;
      }

      // Get the full path
      DestinationDetails destination = computeDestination(uri_id, group_uri_id, folder, grp, db);
      // When the check fails but a path exists, no error page is written by this method.
      if (!destination.hasAccess(req, res, db, perm)) {
        if (destination.getPath() == null) {
          sendError(req, res, "Destination Not Found", "The destination for the document could not be found.");
        }
        tr.abort();
        return;
      }
      CreatedFile cfile = createStandardURI(templateName, grp, filename, folder, title, documentid, mem.getFirstName()
          + " " + mem.getSurname(), description, destination, req);
      // Errors from createStandardURI leave no file behind: that method deletes the file or
      // returns before creating it.
      if (cfile.error != null) {
        sendError(req, res, "File creation failed", cfile.error);
        if (cfile.httpCode > 0) {
          res.sendError(cfile.httpCode, cfile.error);
        }
        tr.abort();
        return;
      }
      // make sure the DocID is unique
      if (cfile.documentid != null) {
        URI turi = DatabaseQuery.getUriByHostDateTime(db, destination.getHost(), cfile.documentid);
        if (turi != null) {
          if (cfile.file != null) {
            cfile.file.delete();
          }
          sendError(req, res, "Document ID in use", "The document id " + cfile.documentid
              + " is already being used (" + turi.getDecodedPath() + "). " + "Please click on back and change it.");
          tr.abort();
          return;
        }
      }

      // make sure the path does not already exist.
      URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, destination.getScheme(), destination.getHost(),
          destination.getPort(), cfile.path);
      // The path comes from createStandardURI and includes any numbering, so this duplicate check
      // runs against the final name.
      if (turi != null) {
        if (cfile.file != null) {
          cfile.file.delete();
        }
        sendError(req, res, "File creation failed", "The file " + filename
            + " already exists. \nPlease click on Back and enter a new Filename.");
        tr.abort();
        return;
      }
      // Create the URI
      try {
        // The media type is derived from the file just written. If creation throws before turi is
        // set, the file is removed so that disk and database stay consistent.
        turi = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, tr, destination.getScheme(),
            destination.getHost(), destination.getPort(), cfile.path, cfile.behavior, description, cfile.title,
            MediaUtils.getMediaType(cfile.file), labels, true);
      } catch (DatabaseException ex) {
        // remove the created file if something failed.
        if (turi == null && cfile.file != null) {
          cfile.file.delete();
        }
        throw ex;
      }
      // Double-check
      if (turi == null) {
        cfile.file.delete();
        throw new DatabaseException("Path " + cfile.path + " not found in GroupURIs.");
      }
      // Verify document ID validity
      if (cfile.documentid != null) {
        // Validity is checked only after the URI has been created. An invalid ID deletes the file
        // and aborts the transaction, which undoes the URI.
        if (!URIRule.isValidDocumentID(cfile.documentid)) {
          cfile.file.delete();
          sendError(req, res, "Document Could not be Created",
              "Document ID could not be set because it contains invalid characters.");
          tr.abort();
          return;
        }
        turi.setDocID(cfile.documentid);
      }
      // Add an XLink to the URI
      if (cfile.title != null || cfile.documentid != null || labels != null) {
        // A history XLink is recorded only when some metadata beyond the path was supplied.
        URIRule.addURIHistoryXLink(turi, mem, db);
      }
      // Add all the necessary folders if required
      Collection<URI> toindex = ensureFolderURIsExist(db, tr, destination.getScheme(), destination.getHost(), destination.getPort(), cfile.path, destination.getPath());
      // Newly created parent folders and the document itself are all indexed after the commit
      // below.
      toindex.add(turi);
      // Create RXRefs for the stylesheet
      List<String> errors = new ArrayList<String>();
      // With fail-on-first-error off, the mediator processes the whole content and gathers every
      // error and warning. These are reported on the result page rather than stopping creation.
      XRefMediator mediator = new XRefMediator(grp, turi, mem, null, turi.getDateCreated(), db);
      mediator.setCreateEdit(true);
      mediator.setFailOnFirstError(false);
      try {
        mediator.mediateNewDocument(new ByteArrayInputStream(cfile.content));

        // Get the error to display them later
        errors = mediator.getErrorsAndWarnings();

      } catch (XRefException e) {
        // A mediator failure is recorded as one more error, and the document is still created.
        errors.add("Failed to create XRefs: " + e.getMessage());
      }

      // Create notification
      if (subject == null) {
        // An empty title falls back to "Document Created", just as a missing one does.
        subject = title != null && !"".equals(title) ? title : "Document Created";
      }
      if (message == null) {
        message = "A new document has been created";
      }
      // For example, a description of "Q3 figures" gives "A new document has been created with the
      // following description:\n\nQ3 figures". With no description, the message ends in a period.
      if (description != null && description.length() > 0) {
        message += " with the following description:\n\n" + description;
      } else {
        message += ".";
      }
      try {
        // A false result aborts the transaction and returns without writing a page here. In that
        // case the file on disk is left in place.
        if (!XLinkRule.createUploadXLink(db, tr, grp, Collections.singletonList(turi), subject, message,
            "File Creation", null, req.getParameterValues("msglabels"), broadcast ? true : broadcast_all, false,
            broadcast_all, grps, req, res)) {
          tr.abort();
          return;
        }
      } catch (FactoryException ex) {
        tr.abort();
        wreq.sendError(500, "Failed to create notification: " + ex.getMessage());
        return;
      } catch (XTemplateException ex) {
        tr.abort();
        wreq.sendError(500, "Failed to output response when creating notification: " + ex.getMessage());
        return;
      } catch (EmailException ex) {
        tr.abort();
        wreq.sendError(500, "Failed to send out notification: " + ex.getMessage());
        return;
      }

      // Close the transaction
      tr.commitAndStart();
      // Send a urgent index request
      PSRequester psreq = new PSRequester("Creating new document " + turi.getDecodedPath());
      // Indexing runs after commitAndStart, so the committed URIs are indexed. Each URI is indexed
      // with the groups it currently belongs to.
      for (URI auri : toindex) {
        IndexMaster.getInstance().indexUrgent(db, auri, DatabaseQuery.getGroupsByURIIdCol(db, auri.getId()).iterator(),
            psreq);
      }

      try {
        // Display a short message in an alert box
        StringBuilder msg = new StringBuilder();
        // With two errors, this gives "...cross-reference errors:\n" followed by each error on its
        // own line ending ".\n".
        if (errors.isEmpty()) {
          msg.append("The document was successfully created.");
        } else {
          msg.append("The document was created with the following cross-reference error");
          msg.append(errors.size() > 1 ? "s" : "");
          msg.append(":\n");
        }

        // Include the errors from the XRef mediator
        for (String err : errors)
          msg.append(err).append(".\n");

        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Document Created");
        if (cfile.message != null) {
          tmpl.addObject("message", cfile.message + ". \n" + msg.toString());
        } else {
          tmpl.addObject("message", msg.toString());
        }
        // "success-reload" only when the file was not renamed and no cross-reference issues arose.
        // Otherwise the message must be shown, so "success-message" is used.
        tmpl.addObject("status", cfile.message == null && errors.isEmpty() ? "success-reload" : "success-message");
        tmpl.addObject("uri", turi);
        tmpl.resolve();
      } finally {
        // Close the transaction
        tr.commit();
      }
    } catch (StartTransactionException ex) {
      wreq.sendError(500, "Error starting transaction: " + ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      // Any database failure, including the one re-thrown after file clean-up, rolls back all
      // changes made in this transaction.
      tr.abort();
      wreq.sendError(500, "Unknown error: " + ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Validates contents against an XML Schema and then a Schematron, each chosen either from the
   * bundled PSML resources or from /Common/<format> in the owner's kit. Errors from both are
   * merged into one string. The only call here passes psml as false.
   */
  private ValidationResult validateContents(final String grpOwner, final String contents, final String format,
      final boolean psml) {
    final ValidationResult result = new ValidationResult();
    final Kit kit = KitFactory.getKit(grpOwner == null ? "default" : grpOwner);
    final KitResources resources = new KitResources(kit, new File(Settings.getContextPath()));

    // Validate xml with schema first
    String schemaPath = null;
    if (psml) {
      schemaPath = "ps://com/obvavik/load/psml-portable.xsd";
    } else {
      final File schemaFile = format == null ? null : resources.findFile("/Common/" + format + ".xsd");
      if (schemaFile != null) {
        schemaPath = schemaFile.getAbsolutePath();
      }
    }
    // validated marks only that a schema was found, not that it passed. A null format means no
    // schema lookup.
    if (schemaPath != null) {
      result.validated = true;
      try {
        result.errors = XMLHelpers.validateXmlFileWithSchema(contents, schemaPath, null);
      } catch (final SAXException e) {
        result.errors = "XML error when validating new file with schema: " + e.getMessage();
      } catch (final IOException e) {
        result.errors = "IO error when validating new file with schema: " + e.getMessage();

      }
    }
    // An empty error string from the validator is normalised to null, so callers can test for null
    // alone.
    if (result.errors != null && result.errors.isEmpty()) {
      result.errors = null;
    }

    // Now validate with schematron
    InputStream schematronStream = null;
    if (psml) {
      schematronStream = FragmentEditor.class.getResourceAsStream("/com/obvavik/load/psml-portable.sch");
    } else {
      final File schematronFile = format == null ? null : resources
          .findFile("/Common/" + format + ".sch");
      if (schematronFile != null) {
        try {
          schematronStream = new FileInputStream(schematronFile);
        } catch (FileNotFoundException ex) {
          result.errors = "Schematron not found: " + ex.getMessage();
        }
      }
    }

    // Schematron errors are appended to schema errors with ", ". The stream is closed in every
    // case, and a close failure replaces the error text.
    if (schematronStream != null) {
      result.validated = true;
      String err = null;
      try {
        err = XMLHelpers.validateXmlFileWithSchematron(contents, schematronStream);
      } catch (final TransformerException e) {
        result.errors = "XML error when validating new file with schematron: " + e.getMessage();
      } catch (final IOException e) {
        result.errors = "IO error when validating new file with schematron: " + e.getMessage();
      } finally {
        if (schematronStream != null) {
          try {
            schematronStream.close();
          } catch (final IOException ex) {
            result.errors = "IO error when closing schematron stream: " + ex.getMessage();
          }
        }
      }

      if (err != null) {
        // append this error to any schema errors.
        result.errors = result.errors == null ? err : result.errors + ", " + err;
      }
    }

    if (result.errors != null && result.errors.isEmpty()) {
      result.errors = null;
    }
    return result;
  }

  /**
   * Creates folder URIs for each ancestor of path below dadPath, deepest first. For example, path
   * "/d/a/b/x.psml" with dadPath "/d" checks "/d/a/b" and then "/d/a", and stops at "/d". Existing
   * folders are not added to the returned list.
   */
  private static Collection<URI> ensureFolderURIsExist(Database db, final Transaction tr, final String scheme,
      final String host, final Integer port, final String path, final String dadPath) throws DatabaseException {
    Collection<URI> created = new ArrayList<URI>();
    String newPath = path.replaceAll("/[^/]*$", "");
    while (!newPath.equals(dadPath)) {
      URI existing = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, newPath);
      if (existing == null) {
        existing = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, tr, scheme, host, port, newPath,
            null, null, null, "folder", true);
        created.add(existing);
      }
      newPath = newPath.replaceAll("/[^/]*$", "");
      // Stops once no slash remains (for example, "/ps" becomes ""). This ends the walk when path
      // does not lie under dadPath.
      if (newPath.indexOf('/') == -1) {
        break;
      }
    }
    return created;
  }

  private DestinationDetails computeDestination(Long uriid, Long guriid, String folder, Group grp, Database db)
      throws QueryFailedException, GetCollectionException {
    if (folder != null) {
      return new DestinationDetails(GroupURIRule.getDefaultGroupURI(grp));
    }
    if (uriid != null) {
      URI dadUri = DatabaseQuery.getURIById(db, uriid);
      // Same parent-path rule as doGet: "/ps/acme/docs/report.psml" is resolved to
      // "/ps/acme/docs".
      if (!"folder".equals(dadUri.getType())) {
        String thePath = dadUri.getPath();
        thePath = thePath.substring(0, thePath.lastIndexOf('/'));
        URI tempUri = DatabaseQuery.getURIBySchemeHostPortPath(db, dadUri.getScheme(), dadUri.getHost().getName(),
            dadUri.getPort(), thePath);
        if (tempUri != null)
          return new DestinationDetails(tempUri);
        GroupURI dadGUri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, dadUri.getScheme(), dadUri.getHost()
            .getName(), dadUri.getPort(), thePath + "/*");
        if (dadGUri != null)
          return new DestinationDetails(dadGUri);
        dadUri = null;
      }
      if (dadUri != null) {
        return new DestinationDetails(dadUri);
      }
    }
    if (guriid != null) {
      GroupURI dadGUri = DatabaseQuery.getGroupURIById(db, guriid);
      if (dadGUri != null) {
        return new DestinationDetails(dadGUri);
      }
    }
    // With neither set, hasAccess returns false and getPath returns null, which doPost reports as
    // "Destination Not Found".
    return new DestinationDetails();
  }

  /**
   * Creates the new file under the destination's real path, renders the selected template into it,
   * and validates the result. It returns the repository path, behaviour, title and content for
   * doPost. Every failure is reported through a CreatedFile error, and the file is deleted when
   * one was already created.
   */
  private CreatedFile createStandardURI(final String templateName, final Group grp, String filename,
      String folder, final String title, String documentid, final String author, final String description,
      final DestinationDetails destination, final HttpServletRequest req) throws IOException {
    String real_path = URIRule.getRealPath(Settings.getContextPath(), destination.getPath());
    CreatedFile cf = new CreatedFile();
    String doc_prefix = null;
    // Save the original filename. If the options is to prefix the docID, the
    // filename is here without the prefix.
    String orig_filename = filename;

    // Extract the template name
    String[] templatesDetails;
    try {
      templatesDetails = loadTemplateDetails(templateName, grp.getOwnerDirectory());
    } catch (SAXException ex) {
      return new CreatedFile("Error loading template details: " + ex.getMessage(), 500);
    } catch (ParserConfigurationException ex) {
      return new CreatedFile("Error loading template details: " + ex.getMessage(), 500);
    } catch (FactoryConfigurationError ex) {
      return new CreatedFile("Error loading template details: " + ex.getMessage(), 500);
    }
    // Indexes follow loadTemplateDetails' array order: 0 template, 1 extension, 2 folder relative
    // to the template directory, 4 number, 5 numberPrefix, 6 prefixTitle, 7 prefixAsDocid. Index 3
    // is not read.
    String template = templatesDetails[0];
    String file_ext = templatesDetails[1];
    String template_folder = templatesDetails[2];
    // check if need to number the doc
    boolean useNumbering = "true".equals(templatesDetails[4]);
    String numberPrefix = templatesDetails[5];
    boolean prefix_title = !"false".equals(templatesDetails[6]);
    boolean prefix_as_docid = "true".equals(templatesDetails[7]);
    // Clean up the filename
    filename = RuleUtils.replaceNonFilenameChars(orig_filename);
    if (!filename.equals(orig_filename)) {
      cf.message = "The file was renamed because of unsupported characters: \n" + orig_filename + '.' + file_ext
          + " --> " + filename + '.' + file_ext;
    }
    filename += '.' + file_ext;
    // Check the destination path
    if (folder != null) {
      folder = RuleUtils.replaceNonFolderCharsKeepSlashes(folder);
    }
    // The optional folder is sanitised but keeps its slashes, so it can name nested subdirectories
    // under the destination.
    cf.file = new File(folder != null ? new File(real_path, folder) : new File(real_path), filename);
    // Number the file if required
    if (useNumbering) {
      // Numbering applies only when a folder was given. Without one, the plain file name is kept
      // and no document prefix exists.
      if (folder != null) {
        // calculate the number for this file
        cf.file = RuleUtils.computeNumberedFile(real_path, folder, filename, numberPrefix);
        // look for the dash after the number prefix
        int i = numberPrefix == null ? 0 : numberPrefix.length();
        // the document prefix is the file name up to that dash
        doc_prefix = cf.file.getName().substring(0, cf.file.getName().indexOf('-', i));
        if (prefix_as_docid) {
          documentid = doc_prefix;
        }
      }
    }
    cf.documentid = documentid;
    File dir = cf.file.getParentFile();
    // Missing parent directories are created. A failure is reported relative to the document path.
    if (!dir.exists()) {
      if (!dir.mkdirs())
        return new CreatedFile("Failed to create parent directory: " + Files.path(new File(Settings.getDocumentPath()), dir), 500);
    }
    if (!dir.isDirectory()) {
      return new CreatedFile("Parent is not a directory: " + Files.path(new File(Settings.getDocumentPath()), dir), 500);
    }
    // Refuse to overwrite a file
    if (cf.file.exists()) {
      // An existing file is never overwritten. The rename notice, if any, is kept in the error
      // text.
      return new CreatedFile((cf.message != null ? cf.message + " \nand it already exists. \n"
          + "Please click on Back and enter a new Filename." : "Please click on Back and enter a new Filename."), -1);
    }

    // Remains set when createNewFile returns false, meaning the file appeared between the exists
    // check and creation.
    String error = "File creation failed";
    try {
      // The canonical file resolves ".." segments in the folder before the file is created and
      // before its relative path is computed.
      cf.file = cf.file.getCanonicalFile();
      if (cf.file.createNewFile()) {
        error = null;
      }
    } catch (IOException ioe) {
      if (cf.file != null && cf.file.exists()) {
        cf.file.delete();
      }
      if (ioe.getMessage() != null) {
        error = ioe.getMessage();
      }
    }
    if (error != null) {
      return new CreatedFile(error + ".\nPlease click on Back and correct the details.", -1);
    }

    // Compute the path by comparing the directories
    String relativePath = Files.path(new File(real_path), cf.file);
    // Files.path may return a leading separator, which would otherwise produce a double slash in
    // the repository path.
    if (relativePath.charAt(0) == File.separatorChar) {
      relativePath = relativePath.substring(1);
    }
    // Separators become '/', and the path is URL-encoded with any encoded slash restored. For
    // example, "reports/summary.psml" under destination "/ps/acme/docs" gives
    // "/ps/acme/docs/reports/summary.psml".
    cf.path = destination.getPath() + '/'
        + URLCoder.encode(relativePath.replace(File.separatorChar, '/')).replaceAll("%2F", "/");

    StringWriter contents_writer = new StringWriter();

    // check the site-specific transforms first.
    XTemplateDoc pdoc = new XTemplateDoc(template_folder + '/' + template);
    // The loader writes into contents_writer, so the rendered document is captured in memory
    // before being saved to the file.
    XTemplateLoader loader = new SiteXTemplateLoader(new PrintWriter(contents_writer), grp.getOwnerDirectory(),
        grp.getSiteFormat());
    Object t = null;
    try {
      t = loader.getTemplateDoc(pdoc);
    } catch (XTemplateException ex) {
      // Only a stylesheet configuration error aborts creation. Other template errors are logged,
      // and the fallback template is tried.
      if (ex.getCause() != null && ex.getCause() instanceof TransformerConfigurationException) {
        return new CreatedFile("Invalid New Document stylesheet: \n" + ex.getMessage(), 500);
      }
      LOGGER.error("Unable to process xtemplate", ex);
    }

    //  if it does not exist in the groups custom directory
    if (t == null) {
      // Falls back to the same stylesheet name under InsertSiteXLink when the format folder has
      // none.
      pdoc = new XTemplateDoc("InsertSiteXLink/" + template);
    }

    try {
      // The date and the "Auto" seeding value are passed as template objects, next to the
      // request's XSL parameters.
      String dc_date = ISO8601.today();
      XTemplate xtmpl = new XTemplate(loader);
      xtmpl.addXslParameters(req);
      xtmpl.addObject("title", title);
      xtmpl.addObject("prefix", doc_prefix);
      xtmpl.addObject("prefixTitle", prefix_title);
      xtmpl.addObject("creator", author);
      xtmpl.addObject("description", description);
      xtmpl.addObject("documentid", documentid);
      xtmpl.addObject("date", dc_date);
      xtmpl.addObject("seeding", "Auto");
      xtmpl.addObject("group", grp);
      xtmpl.resolve(pdoc);
    } catch (XTemplateException ex) {
      // The file already exists but is still empty, so it is removed.
      cf.file.delete();
      return new CreatedFile("File creation failed: " + ex.getMessage(), 500);
    } finally {
      contents_writer.close();
    }

    // The same rendered text is written to disk as UTF-8 and kept as bytes for the cross-reference
    // step in doPost.
    PrintWriter filewriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(cf.file), "utf-8"));
    try {
      filewriter.write(contents_writer.toString());
    } finally {
      filewriter.close();
    }

    String contents = contents_writer.toString();
    cf.content = contents.getBytes("UTF-8");
    Map<String, String> atts = URIRule.loadStylesheetProcessingInstruction(cf.content);
    String format = atts.get("format");
    // The behaviour joins format, config and css from the stylesheet processing instruction. For
    // example, format "psml" and config "x" with no css give "psml-x-". Without a format, the
    // behaviour stays null.
    if (format != null) {
      cf.behavior = format + "-" + (atts.containsKey("config") ? atts.get("config") : "") + "-"
          + (atts.containsKey("css") ? atts.get("css") : "");
    }

    // test if the new file is valid - use schema and schematron
    ValidationResult result = validateContents(grp.getOwnerDirectory(), contents, format, false);
    // A missing schema and schematron only produce a warning; the document is still accepted.
    if (!result.validated) {
      LOGGER.warn("new file could not be validated because no schema/schematron was found.");
    }
    // if there are errors in the validation show the errors and remove the file.
    if (result.errors != null) {
      // An invalid document is removed, and the errors are shown as a user-correctable message.
      cf.file.delete();
      return new CreatedFile("The document could not be created as it is not valid: \n" + result.errors, -1);
    }

    // Compute title
    cf.title = title;
    // With no title given, a title is derived only when the file was renamed: the original name
    // plus the extension, optionally as "DOC0012-name.ext". If the name was unchanged, the title
    // stays null.
    if (cf.title == null) {
      if (!filename.equals(orig_filename + '.' + file_ext)) {
        cf.title = orig_filename + "." + file_ext;
        if (doc_prefix != null && prefix_title) {
          cf.title = doc_prefix + "-" + cf.title;
        }
      }
    } else if (doc_prefix != null && prefix_title) {
      // A supplied title is prefixed in the form "DOC0012: title" when numbering produced a prefix
      // and prefixTitle isn't "false".
      cf.title = doc_prefix + ": " + cf.title;
    }
    return cf;
  }

  /**
   * Renders the shared message page with an error status and a Close link.
   */
  private void sendError(final HttpServletRequest req, final HttpServletResponse res, final String title,
      final String message) throws IOException {
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", title);
      tmpl.addObject("status", "error");
      tmpl.addObject("message", message);
      tmpl.addObject("link", "javascript:psClose()");
      tmpl.addObject("linkLabel", "Close");
      tmpl.resolve(Settings.messagePage);
    } catch (XTemplateException e) {
      // If the page itself fails, the standard servlet error attributes are set and a plain 500 is
      // sent instead.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", this.getServletName());
      req.setAttribute("javax.servlet.error.exception", e);
      res.sendError(500, "Error resolving template: " + e.getMessage());
    }
  }

  /**
   * Quote a value as an XPath string literal.
   */
  private static String xpathLiteral(final String value) {
    // Uses single quotes when possible, then double quotes. A value containing both becomes a
    // concat: a'b"c gives concat('a', "'", 'b"c').
    if (value.indexOf('\'') == -1) return "'" + value + "'";
    if (value.indexOf('"') == -1) return "\"" + value + "\"";
    return "concat('" + value.replace("'", "', \"'\", '") + "')";
  }

  /**
   * Reads the settings of the menu item named templateName from the first newDocConfig.xml that
   * defines a non-empty template for it. Lookup uses the owner-before-default order of
   * getStandardConfigs. The values are returned as an eight-element array in a fixed order.
   */
  private String[] loadTemplateDetails(final String templateName, final String ownerDirectory) throws IOException,
      SAXException, ParserConfigurationException, FactoryConfigurationError {
    // Find standard config files
    List<File> configFormats = getStandardConfigs(ownerDirectory);

    // Find the template from them.
    String template = null;
    String extension = null;
    String templateFolder = null;
    String folder = null;
    String number = null;
    String numberPrefix = null;
    String prefixAsDocid = null;
    String prefixTitle = null;

    // Quoting the name lets menu item names containing quotes be matched inside the XPath
    // predicate.
    String name = xpathLiteral(templateName);
    Iterator<File> configFiles = configFormats.iterator();
    // The other values are overwritten on each file read. Once a template is found, they come from
    // that same file.
    while (configFiles.hasNext() && template == null) {
      File configFile = configFiles.next();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External general and parameter entities are turned off before parsing, so entity
      // references to outside resources are not resolved.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = factory.newDocumentBuilder().parse(configFile);
      template = XMLHelpers.evalXPath(doc, "/root/templateMenu/item[name = " + name + "]/template");
      extension = XMLHelpers.evalXPath(doc, "/root/templateMenu/item[name = " + name + "]/extension");
      number = XMLHelpers.evalXPath(doc, "/root/templateMenu/item[name = " + name + "]/number");
      numberPrefix = XMLHelpers.evalXPath(doc, "/root/templateMenu/item[name = " + name + "]/numberPrefix");
      folder = XMLHelpers.evalXPath(doc, "/root/templateMenu/item[name = " + name + "]/folder");
      prefixTitle = XMLHelpers.evalXPath(doc, "/root/templateMenu/item[name = " + name + "]/prefixTitle");
      prefixAsDocid = XMLHelpers.evalXPath(doc, "/root/templateMenu/item[name = " + name + "]/prefixAsDocid");

      // evalXPath results are compared with "", so an item without a template counts as not found
      // and the search continues.
      if ("".equals(template)) {
        template = null;
      }
      // Taken from every file read, so when nothing matches it names the directory of the last
      // config examined.
      templateFolder = configFile.getParentFile().getAbsolutePath();
    }

    // make the folder relative to the template directory
    if (templateFolder != null) {
      // Strips the webapp template path and then the first directory (owner or "default"). For
      // example, ".../WEB-INF/template/default/format-a/NewDocument" becomes
      // "format-a/NewDocument". This relies on getRealPath("/") ending with a separator.
      String templatePath = getServletContext().getRealPath("/") + "WEB-INF" + File.separator + "template";
      templateFolder = templateFolder.substring(templatePath.length() + 1);
      templateFolder = templateFolder.substring(templateFolder.indexOf(File.separator) + 1);
    }
    // Return the template details
    return new String[] { template, extension, templateFolder, folder, number, numberPrefix, prefixTitle, prefixAsDocid };
  }

  /**
   * Return information about this servlet.
   *
   * @return information about this servlet.
   */
  @Override
  public String getServletInfo() {
    return "Create a new document.";
  }

}
