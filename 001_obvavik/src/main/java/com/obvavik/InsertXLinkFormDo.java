package com.obvavik;

import com.obvavik.flint.BatchIndexJob;
import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.upload.UploadHandler;
import com.obvavik.upload.UploadResult;
import com.obvavik.xref.XRefMediator;
import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.customizable.XLinkChanges;
import com.obvavik.db.model.Content;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.permission.AddXLinksCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.ContentRule;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the results from the InsertXLinkForm.
 * This servlet saves the comment and does any other related business
 * needed to insert a XLink.
 *
 * <p>In order to use this servlet, simply call this servlet with all the
 * parameters filled from a form.
 *
 * <p>This servlet accepts one call and parameters must be either
 * "application/x-www-form-urlencoded" or "multipart/form-data".
 *
 * <p>Required parameters:</p>
 *  <ul>
 *    <li>groupName: group of the insertion. If no <code>uri</code>,
 *        <code>url</code> or <code>reply</code> parameter is given, the
 *        comment will be added to the general discussion page of the group.</li>
 *    <li>reply: contains the id of the comment that you reply to. Omit this
 *        parameter if this is not a reply to a comment.</li>
 *    <li>uri: contains the id of the URI in which you will insert the comment.
 *        Do not use the <code>uri</code> or <code>loc</code> parameters if
 *        you use the <code>url</code> parameter. You may use this if you use
 *        the <code>groupName</code> parameter.</li>
 *    <li>url: a URL to which the comment will apply. You may use the
 *        <code>uri</code> and <code>loc</code> parameters instead. You may
 *        use this if you use the <code>groupName</code> parameter.</li>
 *    <li>loc: a 'fragment' within the page to which the comment will apply.
 *        You may use this if you use the <code>groupName</code> parameter.</li>
 *   <li>role: the type of comment, for example Documentation or Comment.</li>
 *   <li>title: a title for the comment. If omitted, the title is taken from
 *       the content.</li>
 *   <li>content: the content of the comment. For binary or XML content, you
 *       must use the file upload (multipart/form-data) mechanism.</li>
 *   <li>contentType: the mime type of the content. Unless it is binary or
 *       XML, leave it blank or use <code>text/plain</code>. If, for instance,
 *       you enter <code>text/html</code>, the content will be rendered in
 *       HTML.</li>
 *   <li>username: if a user is logged on, the user's username. You may
 *       omit this if no user is logged on.</li>
 *    <li>fullName: your user's full name. You may omit this if the user
 *        is logged on.</li>
 *    <li>email: your user's email. You may omit this if the user
 *        is logged on.</li>
 *    <li>page: the name of the page you want to return to, within the same
 *        site.</li>
 * </ul>
 *
 * <p>Optional parameters:</p>
 * <ul>
 *   <li>behavior: the behavior the user wants to send email to. You
 *       usually do not need this.</li>
 *   <li>properties: for the <code>Documentation</code> comment type, there
 *       can be a list of ID=value pairs, separated by commas.</li>
 *   <li>breakLines: if the content does not contain XML or HTML and the
 *       line breaks must be preserved, set it to <code>No</code>. Otherwise,
 *       the paragraphs will be re-formatted.</li>
 *   <li>broadcast: Yes|No, if the user wants to send an e-mail to the other
 *       group members. Defaults to <code>No</code>.</li>
 *   <li>assignTo: the member ID, if the comment is assigned to someone.</li>
 *   <li>status: the status of the comment.</li>
 *   <li>duedate: the due date, if one.</li>
 *</ul>
 *
 *
 * <h3>Uploaded files</h3>
 *
 * <p>If there are file uploaded with this form, the
 * <code>multipart/form-data</code> MIME type must be used. Files are stored
 * in the attachments folder inside the group's folder, if attachments are
 * stored internally.</p>
 *
 *
 * <h3>Returned status codes</h3>
 *
 * <p>The following status codes are returned:</p>
 * <ul>
 *   <li>200, SC_OK: when there is a moderator and the comment has
 *       to be moderated.</li>
 *   <li>201, SC_CREATED: when the comment is accepted by the system.</li>
 *   <li>400, SC_BAD_REQUEST: when a parameter is missing or invalid.</li>
 *   <li>403, SC_FORBIDDEN: when inserting a comment is not allowed.</li>
 *   <li>404, SC_NOT_FOUND: when the group has no general discussion page.</li>
 *   <li>409, SC_CONFLICT: when a file with the same name already exists.</li>
 *   <li>500, SC_INTERNAL_SERVER_ERROR: when an unexpected exception occur
 *       (e.g. database error).</li>
 *   <li>502, SC_BAD_GATEWAY: when the comment notification could not be
 *       processed.</li>
 * </ul>
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class InsertXLinkFormDo extends HttpServlet {

  /**
   * As per requirement for the Serializable interface.
   */
  private static final long serialVersionUID = 4048791264885224244L;

  /**
   * Just use the default logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(InsertXLinkFormDo.class);

// servlet methods ================================================================================

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    WebRequest wrq = new WebRequest(req, res);
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    try {
      if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
        multipart(req, res);
      } else {
        // Get all parameters
        Long     uriId                   = wrq.getLongParameter("uri", false);
        String   url                     = req.getParameter("url");
        String   loc_frag                = req.getParameter("loc");
        Long     replyToId               = wrq.getLongParameter("reply", false);
        String   group_name              = req.getParameter("groupName");
        String   role                    = req.getParameter("role");
        String   title                   = req.getParameter("title");
        String   content                 = req.getParameter("content");
        String   content_type            = wrq.getParameter("contentType", "text/plain");
        String   username                = req.getParameter("username");
        String   password                = req.getParameter("password");
        String   full_name               = req.getParameter("fullName");
        String   email                   = req.getParameter("email");
        String   page                    = req.getParameter("page");
        boolean  broadcast               = "Yes".equalsIgnoreCase(req.getParameter("broadcast"));
        boolean  broadcast_all           = "Yes".equalsIgnoreCase(req.getParameter("broadcastAll"));
        boolean  broadcast_app           = "Yes".equalsIgnoreCase(req.getParameter("broadcastApprovers"));
        String[] grps                    = req.getParameterValues("groups");
        String[] labels                  = req.getParameterValues("labels");
        String   behavior                = req.getParameter("behavior");
        String   properties              = req.getParameter("properties");
        String   break_lines             = req.getParameter("breakLines");
        String   status                  = req.getParameter("status");
        String   assign_to               = req.getParameter("assignTo");
        String   priority                = req.getParameter("priority");
        String   duedate                 = req.getParameter("duedate");
        String[] attach_urls             = req.getParameterValues("attachmentUrls");
        String   new_attach_name         = req.getParameter("newAttachmentName");
        String   new_attach_template     = req.getParameter("newAttachmentTemplate");
        String   new_attach_folder       = req.getParameter("newAttachmentFolder");
        boolean  new_attach_number       = "Yes".equalsIgnoreCase(req.getParameter("newAttachmentNumber"));
        String   new_attach_prefix       = req.getParameter("newAttachmentPrefix");

        if ("".equals(new_attach_name)) new_attach_name = null;
        if ("".equals(new_attach_template)) new_attach_template = null;
        if ("".equals(new_attach_folder)) new_attach_folder = null;
        if (new_attach_prefix == null) new_attach_prefix = "";

        Map<String, Object> params = new HashMap<String, Object>();
        if (loc_frag != null) params.put("loc", loc_frag);
        if (url != null) params.put("url", url);
        if (uriId  != null) params.put("uri", uriId+"");
        if (replyToId  != null) params.put("reply", replyToId.toString());
        if (role != null) params.put("role", role);
        if (title != null) params.put("title", title);
        if (content != null) params.put("content", content);
        params.put("contentType", content_type);
        if (username != null) params.put("username", username);
        if (password != null) params.put("password", password);
        if (full_name != null) params.put("fullName", full_name);
        if (email != null) params.put("email", email);
        if (page != null) params.put("page", page);
        if (broadcast) params.put("broadcast", "Yes");
        if (broadcast_all) params.put("broadcastAll", "Yes");
        if (broadcast_app) params.put("broadcastApprovers", "Yes");
        if (grps != null) params.put("groups", grps);
        if (labels != null) params.put("labels", labels);
        if (behavior != null) params.put("behavior", behavior);
        if (properties != null) params.put("properties", properties);
        if (break_lines != null) params.put("breakLines", break_lines);
        if (status != null) params.put("status", status);
        if (assign_to != null) params.put("assignTo", assign_to);
        if (priority != null) params.put("priority", priority);
        if (duedate != null) params.put("duedate", duedate);
        if (attach_urls != null) params.put("attachmentUrls", attach_urls);
        if (new_attach_name != null) params.put("newAttachmentName", new_attach_name);
        if (new_attach_template != null) params.put("newAttachmentTemplate", new_attach_template);
        if (new_attach_folder != null) params.put("newAttachmentFolder", new_attach_folder);
        if (new_attach_number) params.put("newAttachmentNumber", "Yes");
        params.put("newAttachmentPrefix", new_attach_prefix);
        doit(req, res, null, params, null, group_name);
      }
    } catch (Exception ex) {
      wrq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              "Unexpected error: "+ex.getMessage());
    }
  }

  public void multipart(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String group_name = req.getParameter("groupName");

    if (group_name == null) {
      sendMessage(req, res, 400, "Group name missing", "error",
              "The group name parameter is missing.");
      return;
    }

    String   attach_path = null;
    if ("internal".equals(GlobalSettings.get("attachmentDir")))
    {
      attach_path = group_name.replace('-', File.separatorChar)+File.separatorChar;

      String subdir = GlobalSettings.get("attachmentSubDir");
      if (subdir != null) attach_path += subdir+File.separator;

      Calendar now = Calendar.getInstance();
      now.setTimeInMillis(System.currentTimeMillis());
      int month = now.get(Calendar.MONTH)+1;
      attach_path += now.get(Calendar.YEAR)+File.separator+((month < 10)? "0" : "")+month
        +File.separator;

      if (!isWithin(new File(Settings.getDocumentPath()),
          new File(Settings.getDocumentPath()+File.separator+attach_path))) {
        sendMessage(req, res, 400, "Group name invalid", "error",
                "The group name parameter is invalid.");
        return;
      }

      UploadResult result = null;
      try {
        result = UploadHandler.uploadFiles(
          Settings.getDocumentPath()+File.separator+attach_path, req, null, true, null);
      } catch (Exception ex) {
        req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
        req.setAttribute("javax.servlet.error.servlet_name", getServletConfig().getServletName());
        req.setAttribute("javax.servlet.error.exception", ex);
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unkown error: "+ex.getMessage());
        return;
      }

      if (result.hasOverwriteError()) {
        sendMessage(req, res, HttpServletResponse.SC_CONFLICT, "File already exists",
          "error", "A file with the same name already exists.");
        return;
      }

      // In case the fail option was specified and a validation error occur
      if ("fail".equals(req.getParameter("validate_option")) && result.hasValidationErrors()) {
        Iterator<String> fns = result.getFilesWithValidationError();
        if (fns.hasNext()) {
          String filename = fns.next();
          String error = result.getValidationErrors(filename);
          sendMessage(req, res, HttpServletResponse.SC_BAD_REQUEST, "Validation error", "error",
            "The following error occured when validating file "+filename+": \n\n"+error);
          return;
        }
      }

      doit(req, res, result, result.getParameters(), attach_path, group_name);
    } else {
      // Attachments are not allowed
      res.setContentType("text/html");
      sendMessage(req, res, 400, "Attachment error", "error",
        "Attachments not allowed because: attachmentDir="+GlobalSettings.get("attachmentDir")+
        " and Group="+group_name);
    }
  }

  public void doit(HttpServletRequest request, HttpServletResponse res, UploadResult result,
      Map<String, Object> params, String attachment_path, String group_name) throws IOException {
    String   loc_frag                = (String)params.get("loc");
    String   url                     = (String)params.get("url");
    Long     uri_id                  = ((String)params.get("uri") !=null &&
                                        ! "".equals((String)params.get("uri")))
                                           ? Long.valueOf((String)params.get("uri"))
                                           : null;
    Long     reply_to_id             = (String)params.get("reply") !=null &&
                                       !"".equals((String)params.get("reply"))
                                          ? Long.valueOf((String)params.get("reply"))
                                          : null;
    String   role                    = (String)params.get("role");
    String   title                   = (String)params.get("title");
    String   content                 = (String)params.get("content");
    String   content_type            = (String)params.get("contentType");
    if (content_type == null || "".equals(content_type)) {
      content_type = "text/plain";
    }
    String   username                = (String)params.get("username");
    String   full_name               = (String)params.get("fullName");
    String   email                   = (String)params.get("email");
    boolean  broadcast               = "Yes".equalsIgnoreCase((String)params.get("broadcast"));
    boolean  broadcast_all           = "Yes".equalsIgnoreCase((String)params.get("broadcastAll"));
    boolean  broadcast_app           = "Yes".equalsIgnoreCase((String)params.get("broadcastApprovers"));
    Object   grpsObj                 = params.get("groups");
    String[] grps                    = null;
    if (grpsObj instanceof String) {
      grps = Strings.split((String)grpsObj, ',');
    } else if (grpsObj instanceof String[]) {
      grps = (String[])grpsObj;
      if (grps.length == 1) {
        grps = Strings.split(grps[0], ',');
      }
    }
    Object   labelsObj               = params.get("labels");
    String[] labels                 = null;
    if (labelsObj instanceof String) {
      labels = new String[] { (String)labelsObj };
    } else if (labelsObj instanceof String[]) {
      labels = (String[])labelsObj;
    }
    String   properties              = (String)params.get("properties");
    String   break_lines             = (String)params.get("breakLines");
    String   status                  = (String)params.get("status");
    String   duedate                 = (String)params.get("duedate");
    String   assign_to               = (String)params.get("assignTo");
    Long     assign_to_id            = (assign_to != null && !"".equals(assign_to)) ?
                                        new Long((String)params.get("assignTo")) : null;
    String   priority                = (String)params.get("priority");
    Object   attachUrlsObj           = params.get("attachmentUrls");
    String[] attach_urls             = null;
    if (attachUrlsObj instanceof String) {
      attach_urls = new String[] {(String)attachUrlsObj };
    } else if (attachUrlsObj instanceof String[]) {
      attach_urls = (String[])attachUrlsObj;
    }
    String   new_attach_name         = (String)params.get("newAttachmentName");
    String   new_attach_template     = (String)params.get("newAttachmentTemplate");
    String   new_attach_folder       = (String)params.get("newAttachmentFolder");
    boolean  new_attach_number       = "Yes".equalsIgnoreCase((String)params.get("newAttachmentNumber"));
    String   new_attach_prefix       = (String)params.get("newAttachmentPrefix");

    if ("".equals(new_attach_name)) new_attach_name = null;
    if ("".equals(new_attach_template)) new_attach_template = null;
    if ("".equals(new_attach_folder)) new_attach_folder = null;
    if (new_attach_prefix == null) new_attach_prefix = "";

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    // Beginning transaction
    Transaction tr = new Transaction(db);

    try {
      // Begin transaction
      tr.begin();

      Group group = null;
      if (group_name != null) {
        group = DatabaseQuery.getGroupByName(db, group_name);
        if (group == null) throw new DatabaseException("Group not found: "+group_name);
      }

      if (group_name != null && uri_id == null && url == null && reply_to_id == null) {
        URI uri = URIRule.getURIForGeneralDiscussion(db, tr, group);
        if (uri == null) {
          // Message
          res.setContentType("text/html");
          sendMessage(request, res, HttpServletResponse.SC_NOT_FOUND,
            "No General Discussion Page", "not-found",
            "Sorry, you cannot send a comment to this group as it has no general discussion page.");
          tr.abort();
          return;
        }
        uri_id = uri.getId();
        loc_frag = "default";
      }

      // Checking that the required parameters are filled in
      if ((reply_to_id == null && (uri_id == null || loc_frag == null) && url == null)) {
        sendMessage(request, res, HttpServletResponse.SC_BAD_REQUEST,
          "Parameter missing", "error",
          "Parameter missing: reply_to_id="+reply_to_id+", uri_id="+uri_id+
          ", url="+url+", loc_frag="+loc_frag);
        tr.abort();
        return;
      }

      URI uri = null;
      if (url != null) {
        try {
          // Convert the url to a URL object
          URL urlo = RuleUtils.URLEncodeNormalize(url);
          uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(
                        db, tr, urlo, null, null, null, null, null);
          if (uri == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
              "The following URL does not match a GroupURI: "+url);
            tr.abort();
            return;
          }
          uri_id = uri.getId();
          loc_frag = (urlo.getRef() != null) ? urlo.getRef() : "default";
        } catch (MalformedURLException ex) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST,
            "The following URL is not valid: "+url);
          tr.abort();
          return;
        }
      } else {
        uri = URIRule.getContainingURI(db, uri_id, reply_to_id, null);
      }

      // Check permission
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(request, res, db, perm, new AddXLinksCheck(group, uri))) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        tr.abort();
        return;
      }

      boolean isWorkflow = false;
      String thread_status = null;
      String thread_priority = null;
      Member thread_assignedto = null;
      Date thread_duedate = null;

      if (reply_to_id != null) {
        XLink replyTo = DatabaseQuery.getXLinkById(db, reply_to_id);
        if (replyTo != null) {
          XLink threadroot = XLinkRule.getThreadRoot(replyTo);
          String replyRole = replyTo.getContentRole();
          if ("Documentation".equals(replyRole) || "Documentation-Note".equals(replyRole)) {
            role = "Documentation-Note";
          } else if ("Workflow".equals(threadroot.getContentRole()) ||
              "Documentation-Release".equals(threadroot.getContentRole())) {
            isWorkflow = true;
          }
          Collection<XLink> replies = DatabaseQuery.getRepliesByStatusNotNull(db, threadroot);
          XLink lastone = threadroot;
          for (XLink rep : replies)
            lastone = rep;
          if (lastone != null) {
            thread_status = lastone.getStatus();
            thread_assignedto = lastone.getAssignedTo();
            thread_priority = lastone.getPriority();
            thread_duedate = lastone.getDueDate();
          }
        }
      }

      if ((reply_to_id == null && (uri_id == null || loc_frag == null || "".equals(loc_frag))) ||
        ("".equals(role) || role == null) || ("".equals(title) && !URIRule.isPDF(uri)) ||
        "".equals(content) || grps == null || (new_attach_name != null &&
        (new_attach_template == null || new_attach_folder == null))) {
        sendMessage(request, res, HttpServletResponse.SC_BAD_REQUEST,
          "Some Details Not Specified", "parameter-missing",
          "Please click on Back and make sure all details are filled in.");
        tr.abort();
        return;
      }

      // Use the content for the title
      if (title == null || "".equals(title.trim())) {
        title = ContentRule.getTitleFromContent(content);
      }
      if (title == null || "".equals(title.trim())) title = "No Title";

      // Check if user exists
      Member mem = null;
      String login = perm.getUsername();
      if (login != null) {
        username = login;
        mem = DatabaseQuery.getMemberByUsername(db, username);
        if (mem == null) throw new DatabaseException("Member not found: "+username);
      } else if (perm.getExternalUserId() != null) {
        // do nothing
      } else {
        // Validating email
        if (email != null && !"".equals(email)) {
          if (!EmailUtilities.isAddress(email)) {
            sendMessage(request, res, HttpServletResponse.SC_BAD_REQUEST,
              "Email address invalid", "parameter-invalid",
              "Your email address is invalid. Please click on Back and correct it.");
            tr.abort();
            return;
          }
          mem = DatabaseQuery.getMemberByEmail(db, email);
          if (mem != null) {
            sendMessage(request, res, HttpServletResponse.SC_BAD_REQUEST,
              "Login required", "access-denied",
              "To use this e-mail address you will need to Login. "+
              "Copy your message first so that you don't lose it.");
            tr.abort();
            return;
          }

        }
        if ((full_name == null || "".equals(full_name)) && perm.getExternalUserFullName() == null) {
          sendMessage(request, res, HttpServletResponse.SC_BAD_REQUEST,
            "Name required", "parameter-missing",
            "Please click on Back and enter your Name.");
          tr.abort();
          return;
        }
      }

      Member assign_mem = null;
      if (assign_to_id != null) {
        assign_mem = DatabaseQuery.getMemberById(db, assign_to_id);
        if (assign_mem == null) throw new DatabaseException("Assign To member Id: "+assign_to_id+" not found.");
      }

      // Check for moderation
      MemberForGroup mod_mfg = null;
      boolean accepted = perm.getSetGroups();
      Collection<Group> grpc = null;

      // First get groups so we can check moderation
      grpc = GroupRule.getGroupsByNames(db, perm.getAddGroups());

      if (!perm.getSetGroups()) {
        // Must check all the groups for moderators
        Iterator<Group> grpi = grpc.iterator();
        while (grpi.hasNext()) {
          Group grp = grpi.next();
          MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
          if (mod != null) {
            // One moderator is enough
            mod_mfg = mod;
            break;
          }
        }
      } else if (grps != null) {
        for (String grpName : grps) {
          Group  grp  = DatabaseQuery.getGroupByName(db, grpName);
          if (grp == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid group name: "+grpName);
            tr.abort();
            return;
          }
          MemberForGroup mod  = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
          String         flags = grp.getFlags();
          if (mod != null && !mod.getMember().equals(mem) && flags != null && flags.indexOf('g') != -1 && !role.startsWith("Documentation-")) {
            mod_mfg = mod;
            break;
          }
        }
      }

      accepted = (mod_mfg == null);
      XLinkChanges xl_change = CustomFactory.getXLinkChanges(uri, request);

      // Creating the comment
      XLink xl = XLink.create(db);
      xl.setAccepted(accepted);
      xl.setModeratorOnly(false);
      xl.setContentTitle(title);
      if (mem != null) {
        xl.setMember(mem);
      } else {
        if (perm.getExternalUserId() != null) {
          xl.setExternalUserId(perm.getExternalUserId());
        }
        if (perm.getExternalUserFullName() != null) {
          xl.setAuthorName(perm.getExternalUserFullName());
        } else {
          xl.setAuthorName(full_name);
        }
        if (perm.getExternalUserEmail() != null) {
          xl.setAuthorEmail(perm.getExternalUserEmail());
        } else {
          xl.setAuthorEmail(!"".equals(email) && email != null? email : "No Email");
        }
      }
      Date creationDate = new Date();
      xl.setDate(creationDate);
      // If status is not set in the form, used the value from the
      // parent thread.
      if (status == null) status = thread_status;
      xl.setStatus(status);
      if (duedate == null) {
        xl.setDueDate(thread_duedate);
      } else {
        xl.setDueDate(computeDueDate(duedate, Cookies.getTimezone(request.getCookies())));
      }
      if (priority == null) priority = thread_priority;
      xl.setPriority(priority);
      boolean isPublic = false;
      String change_type = (status != null && !"".equals(status)) ? "status-added" : "added";

      // If its an external memebr, the group restriction does not apply
      if (URIRule.isExternal(uri)) {
        grpc = MemberRule.removeNonMemberGroups(GroupRule.getGroupsByNames(
            db, Arrays.asList(grps)), perm.getUserDetails().flags());
      } else {
        grpc = MemberRule.removeOtherGroups(grpc, Arrays.asList(grps));
      }
      isPublic = XLinkRule.addGroups(db, xl, grpc);

      // Uses the values from the parent thread if not set
      if (assign_to == null) assign_mem = thread_assignedto;
      if (assign_mem != null) {
        xl.setAssignedTo(assign_mem);
        xl.setAssignedDate(new Date());
        change_type = "status-added";
      }

      if (!accepted) {
        xl.setAssignedTo(mod_mfg.getMember());
        xl.setAssignedDate(new Date());
      }

      Content cont = Content.create(db);
      cont.setType(content_type);
      if ("No".equals(break_lines)) {
        cont.setData(content);
      } else {
        cont.setData(ContentRule.formatText(content));
      }
      xl.addContents(cont);

      // Managing documents that need to be attached
      File   doc_file = null;
      File   doc_dir = null;
      String doc_prefix = null;
      String doc_filename = null;
      String base_path = null;

      Group mgrp = XLinkRule.getMainGroup(db, grps);

      // Preparing data storage for attachments
      if (new_attach_name != null && perm.getSetGroups()) {
        base_path = Settings.getDocumentPath() + File.separator +
                    mgrp.getName().replace('-', File.separatorChar);
        String doc_path = File.separatorChar +
                          RuleUtils.replaceNonFolderChars(new_attach_folder) +
                          File.separator;
        doc_dir = new File(base_path + doc_path);

        // Check if directory exists
        if (!doc_dir.exists() && !doc_dir.mkdirs())
            throw new DatabaseException("Directory "+base_path+doc_path+" could not be created.");
        doc_filename = new_attach_name;
        if (new_attach_number) {
          // Let's find a filename that doesn't already exist
          doc_prefix = new_attach_prefix+"001";
          doc_filename = doc_prefix+"-"+new_attach_name;
          for (int j = 2; j < 1000000000; j++) {
            doc_file = new File(base_path+doc_path+doc_filename);
            if (!doc_file.exists()) break;
            DecimalFormat df = new DecimalFormat("000");
            doc_prefix = new_attach_prefix+df.format(j);
            doc_filename = doc_prefix+"-"+new_attach_name;
          }
        } else {
          doc_file = new File(base_path+doc_path+doc_filename);
          if (isWithin(new File(base_path), doc_file) && doc_file.exists()) {
            try {
              sendMessage(request, res, HttpServletResponse.SC_CONFLICT,
                "File already exists", "error",
                "Please click on Back and enter a new Filename.");
            } finally {
              tr.abort();
            }
            return;
          }
        }
        if (doc_file == null || !isWithin(new File(base_path), doc_file)) {
          try {
            sendMessage(request, res, HttpServletResponse.SC_BAD_REQUEST,
              "Filename invalid", "parameter-invalid",
              "Please click on Back and enter a valid Filename.");
          } finally {
            tr.abort();
          }
          return;
        }
      }

      Map<String, List<String>> props = RuleUtils.propertiesToMap(properties);
      // If a docid is needed, set the prefix as docid
      if (doc_prefix != null) props.put("docid", Collections.singletonList(doc_prefix));
      // If labels are specified, add them
      if (labels != null) {
        props.put("label", Arrays.asList(labels));
      }
      xl.setProperties(RuleUtils.mapToProperties(props));
      if (new_attach_name != null && perm.getSetGroups()) {
        // Attachment is for documention and must be created
        XTemplateDoc tdoc = new XTemplateDoc("InsertXLink/"+RuleUtils.replaceNonFilenameChars(new_attach_template));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter doc = new PrintWriter( new OutputStreamWriter(bos, "utf-8") );
        Map<String, String> attributes = null;
        try {
          String dc_date = ISO8601.today();
          XTemplate xtmpl = new XTemplate(new SiteXTemplateLoader(doc,db, uri));
          xtmpl.addObject("title", title);
          xtmpl.addObject("prefix", doc_prefix);
          xtmpl.addObject("creator", mem.getFirstName() + " "+mem.getSurname());
          xtmpl.addObject("description", content);
          xtmpl.addObject("date", dc_date);
          xtmpl.addObject("group", mgrp);
          xtmpl.resolve(tdoc);
          FileOutputStream fos = new FileOutputStream(doc_file);
          fos.write(bos.toByteArray());
          fos.close();
          attributes = URIRule.loadStylesheetProcessingInstruction(
                  bos.toByteArray());
        } catch (Exception ex) {
          doc.close();
          if (doc_file != null) doc_file.delete();
          throw new Exception(ex);
        }
        doc.close();

        // Add the document to the DB!

        // First create the URI
        doc_filename = URLCoder.encode(doc_filename);
        String relativePath = doc_file.getCanonicalPath().substring(new File(base_path).getCanonicalPath().length());
        if (relativePath.charAt(0) == File.separatorChar)
          relativePath = relativePath.substring(1);
        relativePath = URLCoder.encode(relativePath.replace(File.separatorChar, '/')).replaceAll("%2F","/");

        String grp_path = TemplateConstants.get("sitePrefix")+"/"+mgrp.getName().replace('-','/');
        String uri_path = grp_path+"/"+relativePath;
        URI auri = URIRule.createURIForSchemeHostPortPathUserTitle(
                db, tr, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri_path,
                (doc_prefix == null) ? title : doc_prefix+": "+title, true);
        if (auri == null) {
            if (!doc_file.delete()) doc_file.deleteOnExit();
            throw new DatabaseException("Path "+uri_path+" not found in GroupURIs.");
        }
        URIRule.addURIHistoryXLink(uri, mem, db);

        // Update URI with the style and the type
        if (attributes != null) {
          // First the style
          if (attributes.containsKey("format")) {
            String behavior = attributes.get("format")+"-"+
              (attributes.containsKey("config") ? attributes.get("config") : "")+"-"+
              (attributes.containsKey("css") ? attributes.get("css") : "");
            auri.setBehavior(behavior);
          }
        }
        // second the type
        String ext = doc_filename.substring(doc_filename.lastIndexOf('.') + 1);
          auri.setType(Settings.get("mime", ext, "application/octet-stream"));
        tr.commitAndStart();
        Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
        PSRequester psreq = new PSRequester("Adding comment "+uri.getDecodedPath());
        IndexMaster.getInstance().indexUrgent(db, auri, groups.iterator(), psreq);
        // For folder URIs, they need to be added to all the folders that do not already exist!
        Collection<URI> created = ensureFolderURIsExist(db, tr, uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri_path, grp_path);
        for (URI theuri : created) {
          IndexMaster.getInstance().indexUrgent(db, theuri, groups.iterator(), psreq);
        }
        LocatorRule.addXLinkToLocator(db, xl, auri, "default", "page-link", "file-attachment", (doc_prefix == null) ? title : doc_prefix+": "+title);
        role = "File Attachment";
      }

      BatchIndexJob batch = new BatchIndexJob("Attachments to comment "+xl.getId());

      // Adding already existing URIs
      if (attach_urls != null && attach_urls.length != 0) {
        for (String attachUrl : attach_urls) {
          String aurl = attachUrl;
          if (!"".equals(aurl)) {
            try {
              // Convert the url to a URL object
              URL urlo = RuleUtils.URLEncodeNormalize(aurl);
              URI auri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(
                      db, null, urlo, null, null, null, null, null);
              if (auri == null) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "The following URL does not match a GroupURI: "+aurl);
                tr.abort();
                return;
              }
              String frag = (urlo.getRef() != null) ? urlo.getRef() : "default";
              LocatorRule.addXLinkToLocator(db, xl, auri, frag, "page-link", "file-attachment", null);
              tr.commitAndStart();
              batch.index(db, auri, DatabaseQuery.getGroupsByURIIdCol(db, auri.getId()).iterator());
            } catch (MalformedURLException ex) {
              res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                      "The following URL is not valid: "+aurl);
              tr.abort();
              return;
            }
          }
        }
        // Note that it can contain new files too

        //set the ContentRole to "File Attachment"
        role = "File Attachment";
      }

      if (url != null)
        // Add current URI if a URL was specified.
        batch.index(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()).iterator());

      StringBuilder val_msg = new StringBuilder();
      // New attachments specified
      if (attachment_path != null) {
        // Add uris that <em>do not exist</em> to the database
        String dir = TemplateConstants.get("sitePrefix")+"/"+
          // file separator is given by Apache so always use '/'
          attachment_path.replace(File.separatorChar, '/');
        if (dir.endsWith("/")) {
          dir = dir.substring(0, dir.length()-1);
        }
        Map<String, URI> uris = URIRule.createURIsForSchemeHostPortFolderPathParams(
                db, tr, uri.getScheme(), uri.getHost().getName(), uri.getPort(), dir, params, mem);
        if (!uris.isEmpty()) {

          ensureFolderURIsExist(db, tr, uri.getScheme(), uri.getHost().getName(), uri.getPort(),
              dir+"/", TemplateConstants.get("sitePrefix")+"/"+group_name.replace('-', '/'));

          // Set the role to 'file attachment'
          role = "File Attachment";
          // Note that they might already be in the db if used file exists
          if (!"no".equals(request.getParameter("index"))) {
            tr.commitAndStart();
            for (URI auri : uris.values()) {
              Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, auri.getId());
              batch.index(db, auri, groups.iterator());
            }
          }

          List<String> errors = new ArrayList<String>();
          if (!"no".equals(result.getParameter("create_xrefs"))) {

            // If new documents with cross-reference files are created,
            // create them
            try {
              for (URI auri : uris.values()) {
                // Only for XML documents
                String[] fn = URIRule.getFilename(auri);
                if (!".xml".equals(fn[1])) continue;
                XRefMediator mediator = new XRefMediator(mgrp, auri, mem, null, creationDate, db);
                mediator.setCreateEdit(true);
                mediator.setFailOnFirstError(false);
                try {
                    // Retrieving content of new file and passing it to Mediator
                    Group grp = URIRule.getDefaultGroupForURI(db, auri.getId());
                    if (grp == null) grp = DatabaseQuery.getGroupByName(db, group_name);
                    if (grp == null) {
                      continue;
                    }

                    DocumentContentResolver resolver = new DocumentContentResolver(auri.getId(), grp.getName());
                    mediator.mediateNewDocument(resolver.getContent(db));

                    List<String> suberrors = mediator.getErrorsAndWarnings();
                    if (!suberrors.isEmpty()) {
                      errors.add("Cross-reference creation error"+((suberrors.size() > 1) ? "s" : "")
                          +" for file "+fn[0]+fn[1]+":");
                    }
                    errors.addAll(suberrors);
                } catch (Exception e) {
                    LOGGER.error("Cross-reference creation error", e);
                    errors.add(e.getMessage());
                }
              }
            } catch (Exception ue) {
              LOGGER.error("Cross-reference creation error", ue);
              val_msg.append("\n\nThere was an error when creating cross-references: ")
                .append(ue.getMessage()).append(".");
            }
          }
          if (!errors.isEmpty()) val_msg.append('\n');
          while (!errors.isEmpty()) {
            val_msg.append(errors.remove(0)).append('\n');
          }

          // If some validation errors were necountered
          if (!"no".equals(request.getParameter("validate")) && result.hasValidationErrors()) {
            Iterator<String> fns = result.getFilesWithValidationError();
            while (fns.hasNext()) {
              String filename = fns.next();
              String error = result.getValidationErrors(filename);
              val_msg.append("\nFor file ").append(filename.substring(filename.replace('\\','/').lastIndexOf('/')+1)).append(":\n")
                     .append(error).append('\n');
            }
          }

          // Linking the new URIs to the XLink
          Iterator<URI> urii = uris.values().iterator();

          while (urii.hasNext()) {
            URI auri = urii.next();

            // If the user title is set, use it for the link link
            // otherwise just use the filename
            String a_title = auri.getUserTitle();
            if (a_title == null) {
              a_title = URLCoder.decode(auri.getPath());
              int i = a_title.lastIndexOf('/');
              if (i != -1 && !a_title.endsWith("/")) a_title = a_title.substring(i+1);
            }
            LocatorRule.addXLinkToLocator(db, xl, auri, "default", "page-link",
              "file-attachment", a_title);
          }
        }
      }
      batch.complete(db);
      xl.setContentRole((isWorkflow)? "Workflow" : role);
      xl = xl.insert(db);
      XLinkRule.addXLink(db, xl, uri, loc_frag, reply_to_id);

      if ("Comment".equals(xl.getContentRole()) || "File Attachment".equals(xl.getContentRole())) {
        if (accepted) {
          tr.commitAndStart();
          IndexMaster.getInstance().indexUrgent(db, xl, XLinkRule.getGroups(xl).iterator(),
		              new PSRequester("New comment "+xl.getId()));
        }
        // else: We don't index the comment that is not accepted!
      } else if ("Documentation-Note".equals(xl.getContentRole()) || isWorkflow) {
        uri.setLastModified(new Date());
        tr.commitAndStart();
        IndexMaster.getInstance().indexUrgent(db, uri, XLinkRule.getGroups(xl).iterator(),
          new PSRequester(((isWorkflow)? "New wortkflow " : "New edit note ")+xl.getId()));
      }

      // Send notification
      String error_title = null;
      String error_message = null;
      String success_message = "Your comment has been inserted.";
      try {
        String approve = broadcast_app ? "-approve" : "";
        if (!accepted)
        {
          xl_change.addXLinkChange(xl, "moderated");
        } else {
          if (!broadcast && perm.getSetGroups()) // Site editor
          {
            xl_change.addXLinkChange(xl, change_type+"-silent"+approve);
          }
          else if (broadcast_all && perm.getSetGroups()) // Site editor
                {
            xl_change.addXLinkChange(xl, change_type+"-broadcast-all"+approve);
          }
          else
          {
            xl_change.addXLinkChange(xl, change_type+"-broadcast"+approve);
          }
        }
        try {
          xl_change.process(db);
          if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
            LOGGER.warn("Comment could not be submitted! XLinkChanges Status: {} Message: {}",
                    xl_change.getStatus(), xl_change.getStatusMessage());
            error_title = "Comment could not be submitted";
            error_message = RuleUtils.defaultValue(xl_change.getStatusMessage(), "An error occured");
          } else if (xl_change.getStatusMessage() != null) {
            success_message += " "+xl_change.getStatusMessage();
          }
        } catch (Exception ex) {
          LOGGER.error("Comment could not be submitted", ex);
          if (ex instanceof MessagingException) throw new MessagingException(ex.getMessage());
          error_title = "Comment could not be submitted";
          error_message = RuleUtils.defaultValue(ex.getMessage(), "An error occured");
        }
        if (error_title != null) {
          xl_change.rollback(db);
          tr.commit(true);
        }
      } catch (MessagingException ex) {
        if (!accepted) {
          error_title = "Comment could not be submitted";
          error_message =
            "Please copy the contents of this page and send it to the system administrator "+
            "of this web site.\n\n"+
            "Error: "+ex.getMessage();
        } else {
          error_title = "Comment could not be emailed";
          error_message =
            "Your comment has been inserted, however it could not be emailed to other group members. "+
            "Please copy the contents of this page and send it to the system administrator "+
            "of this web site.\n\n"+
            "Error: "+ex.getMessage();
        }
      }

      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(request, res));
        if (error_title != null) {
          res.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
          tmpl.addObject("title", error_title);
          tmpl.addObject("status", "error");
          tmpl.addObject("message", error_message);
        } else if (accepted) {
          res.setStatus(HttpServletResponse.SC_CREATED);
          if (xl.getId() != null) {
            res.setHeader("X-PSXLinkID",xl.getId().toString());
          }
          tmpl.addObject("title", "Comment Inserted");

          // For site editor we must index the parent document right away
          // We don't do this for the general admin documents
          if ("status-added".equals(change_type) && !uri.getPath().startsWith(TemplateConstants.get("servletPrefix")+"/com.obvavik.general")) {
            tr.commitAndStart();
            IndexMaster.getInstance().index(db, uri, GroupRule.getGroupsByNames(db, Arrays.asList(grps)).iterator(),
              new PSRequester("Adding comment to document "+uri.getDecodedPath()));
          }

          String rename_msg = (result != null) ? result.getRenamedFilesMessage() : null;

          if (reply_to_id == null || (!broadcast && perm.getSetGroups())) {
            if (val_msg.length() <= 0 && (rename_msg == null || rename_msg.length() <= 0)) {
              tmpl.addObject("status", "success-reload");
            } else {
              tmpl.addObject("status", "success-message");
            }
          } else {
            if (isPublic) {
              success_message += "\n\n"+
                "NOTE: This comment was also emailed to all contributors to this thread "+
                "including non group members.";
              tmpl.addObject("status", "success-message");
            } else if (val_msg.length() <= 0 && (rename_msg == null || rename_msg.length() <= 0)) {
              tmpl.addObject("status", "success-reload");
            } else {
              tmpl.addObject("status", "success-message");
            }
          }
          if (val_msg.length() > 0) {
            success_message += "\n\nValidation errors:"+val_msg.toString();
          }
          if (rename_msg != null && rename_msg.length() > 0) {
            success_message += "\n\nThe following files were renamed because of unsupported characters:\n"+
              rename_msg;
          }
          tmpl.addObject("message", success_message);
        } else {
          tmpl.addObject("title", "Comment Submitted to Moderator");
          tmpl.addObject("status", "success-moderated");
          String message = "Your comment has been submitted to the moderator of this page. "+
            "If it is accepted by the moderator it will be inserted into the page.";
          if (val_msg.length() > 0) {
            message += "\n\nValidation errors:"+val_msg.toString();
          }
          tmpl.addObject("message", message);
        }
        tmpl.addObject("link", "javascript:psClose()");
        tmpl.addObject("linkLabel", "Close");
        tmpl.addObject("xlinkid", xl.getId());
        tmpl.resolve(Settings.messagePage);
      } finally {
        tr.commit();
      }
    } catch (StartTransactionException ex) {
        WebRequest.sendError(request, res, ex, getServletConfig());
        return;
    } catch (Exception ex) {
        tr.abort();
        WebRequest.sendError(request, res, ex, getServletConfig());
        return;
    } finally {
      db.close();
      db = null;
    }
  }

  private static boolean isWithin(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.equals(basePath) || path.startsWith(prefix);
  }

  private static Collection<URI> ensureFolderURIsExist(Database db, Transaction tr, String scheme, String host, Integer port,
      String path, String dadPath) throws DatabaseException {
    // For folder URIs, they need to be added to all the folders that do not already exist!
    Collection<URI> created = new ArrayList<URI>();
    String newPath = path.replaceAll("/[^/]*$","");
    while (!newPath.equals(dadPath)) {
      URI existing = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, newPath);
      if (existing == null) {
        existing = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(
                db, tr, scheme, host, port, newPath, null, null, null, "folder", true);
          created.add(existing);
      }
      newPath = newPath.replaceAll("/[^/]*$","");
      if (newPath.indexOf('/') == -1) {
        break;
      }
    }
    return created;
  }

  /**
   * Parses the due date using the given timezone offset.
   *
   * @return the due date or <code>null</code> if it could not be parsed.
   */
  private static Date computeDueDate(String duedate, int offset) {
    Date dd = null;
    try {
      dd = XLinkRule.parseDueDate(duedate, offset);
    } catch (ParseException ex) {
      dd = null;
    }
    return dd;
  }

  private void sendMessage(HttpServletRequest req, HttpServletResponse res,
                            int code, String title, String status, String msg)
                            throws IOException {
    try {
      res.setStatus(code);
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", title);
      tmpl.addObject("status", status);
      tmpl.addObject("message", msg);
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve(Settings.messagePage);
    } catch (RuntimeException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
    }
  }

  public String getServletInfo() {
    return "Processes insert comment form.";
  }

}
