/*
 * Handles the insert/edit form post that saves an edit, a draft or a new version of one fragment
 * of a document, stored as an XLink on that fragment's locator, and then reports the outcome on a
 * message page or returns to the edit form. The service method reads the request parameters and
 * checks the template names, group, containing URI and permissions. It then checks for a newer
 * concurrent edit and may load the content from the document resolver or from an earlier XLink.
 * The content may be passed through Tidy and an XSL template, then checked against a schema and a
 * Schematron schema. After that the method either forwards to the edit form or saves the XLink and
 * an optional reply, processes the change notifications and may reindex the document. One database
 * transaction carries all of this, and each exit path commits or aborts it before the database is
 * closed. validate performs the schema check, and staysInFolder screens the template names
 * supplied in the request.
 */
package com.obvavik;

import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;
import com.schematron.ant.SchematronResult;
import com.schematron.ant.Validator;
import com.schematron.ant.ValidatorFactory;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.customizable.XLinkChanges;
import com.obvavik.db.model.Content;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.Predicates;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.document.XMLContentResolver;
import com.obvavik.base.util.LabelUtils;
import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.ContentRule;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.ValidationErrorHandler;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Servlet to obtain content (the editing version) from the original fragment. 
 * This is also where edits and edit-comments are modified and re-saved into the 
 * database.
 */
@PublicAPI(layout = PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class InsertEditXLink extends HttpServlet {

  private static final long serialVersionUID = 4048791264885224245L;

  /**
   * Receives the debug dumps of the content and the validation failures; validate reports through
   * the servlet's own log method instead.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(InsertEditXLink.class);

  /**
   * Creates the servlet
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // No per-servlet setup is done; all working state is local to each call of service.
    super.init(config);
  }

  /**
   * Handles form input.
   */
  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Using UTF-8 for the minimum requirement
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // Servlet API 2.2 has no setCharacterEncoding, so the call is skipped when the global
      // setting names that version. Otherwise parameters are decoded as UTF-8 unless the client
      // declared an encoding, and this must happen before the first getParameter call.
      req.setCharacterEncoding("UTF-8");
    }
    // get the parameters
    String locFragment = req.getParameter("loc");
    // An absent or empty value gives null, which the transaction block rejects. A non-numeric
    // value throws NumberFormatException here, before that block is entered.
    Long uriId = req.getParameter("uri") != null && !"".equals(req.getParameter("uri"))? Long.valueOf(req.getParameter("uri")) : null;
    String role = req.getParameter("role");
    String title = req.getParameter("title");
    String content = req.getParameter("content");
    // Milliseconds since the epoch at which the form loaded the content; when absent or empty, the
    // newer-edit check below is skipped.
    Long timestamp = req.getParameter("timestamp") != null && !"".equals(req.getParameter("timestamp")) ? new Long(req.getParameter("timestamp")) : null;
    // Each broadcast flag is true only for a case-insensitive "Yes"; any other value or a missing
    // parameter gives false. Together they pick the notification suffix for the reply.
    boolean broadcast = "Yes".equalsIgnoreCase(req.getParameter("broadcast"));
    boolean broadcastAll = "Yes".equalsIgnoreCase(req.getParameter("broadcastAll"));
    boolean broadcastApprovers = "Yes".equalsIgnoreCase(req.getParameter("broadcastApprovers"));
    String groupName = req.getParameter("group");
    // The groups may be null only with edit behavior, as the missing-details check enforces; the
    // names are later used to select the groups to reindex.
    String []groups = req.getParameterValues("groups");
    String behavior = req.getParameter("behavior");
    // Behavior "edit" returns to the edit form and stores the content as the original, "draft"
    // keeps a per-member draft, and any other value is a standard submission that mediates xrefs,
    // retires older versions and reindexes.
    boolean editBehavior = "edit".equals(behavior);
    boolean draftBehavior = "draft".equals(behavior);
    String contentType = req.getParameter("contentType");
    if (contentType == null || "".equals(contentType)) {
      // The default type matters later: types not ending in "xml" are unescaped after loading and
      // skip both xref mediation and the well-formedness check.
      contentType = "text/plain";
    }
    String contentXsl = req.getParameter("contentXsl");
    String contentXml = req.getParameter("contentXml");
    boolean contentTidy = "Yes".equalsIgnoreCase(req.getParameter("contentTidy"));
    String contentSchema = req.getParameter("contentSchema");
    String contentSchematron = req.getParameter("contentSchematron");
    String contentNamespace = req.getParameter("contentNamespace");
    // Computed from the submitted or defaulted type, before the PSML override further down can
    // change contentType. For example, "text/plain" gives false even when contentXRef is absent.
    boolean contentXref = !"No".equalsIgnoreCase(req.getParameter("contentXRef")) && contentType.endsWith("xml");
    String properties = req.getParameter("properties");
    String []labels = req.getParameterValues("labels");
    String status = req.getParameter("status");
    String replyContent = req.getParameter("replyContent");
    String []replyLabels = req.getParameterValues("replylabels");
    
    // Only plain "text/xml" submissions are unescaped here. For example, "&amp;amp;lt;" is not
    // reduced, because each replacement runs once.
    if ("text/xml".equals(contentType) && content != null) {
      // undo double encoding of ampersands and less-than signs
      content = content.replaceAll("&amp;amp;", "&amp;").replaceAll("&amp;lt;", "&lt;");
    }

    // The session is created if missing because the WebTransaction named "InsertXLink" stores the
    // content, timestamp and labels that are passed to the edit form on a forward.
    HttpSession session = req.getSession(true);
    WebTransaction wtr = new WebTransaction(session, "InsertXLink", false);
    Database db = WebRequest.getDatabase(res);
    if (db == null) return; // if null then there was an error
    
    // After begin, every return path either commits or aborts tr, and the outer finally closes db
    // on every path.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // get the data
      if (uriId == null || locFragment == null) {
        // Thrown as DatabaseException so that the general catch below aborts the transaction and
        // sends the error page.
        throw new DatabaseException("Parameter missing: uri="+uriId+", loc="+locFragment);
      }
      // The three names are appended to template folder paths such as "InsertXLink/Schema/", so
      // any name with a ".." segment is refused before it is used.
      if (!staysInFolder(contentXsl) || !staysInFolder(contentSchema) || !staysInFolder(contentSchematron)) {
        throw new DatabaseException("Invalid template path: contentXsl="+contentXsl+", contentSchema="+contentSchema+", contentSchematron="+contentSchematron);
      }
      Group contentGroup = DatabaseQuery.getGroupByName(db, groupName);
      if (contentGroup == null) {
        throw new DatabaseException("Invalid group: group="+groupName);
      }
      // Resolves the submitted id to its containing URI; no match is reported as an invalid uri.
      URI realuri = URIRule.getContainingURI(db, uriId, null, null);
      if (realuri == null) {
        throw new DatabaseException("Invalid uri: uri="+uriId);
      }
      final URI uri = realuri; // a version of uri that will not be replaced
      // Only URIs whose behavior starts with "standard-" are edited here; others get a message
      // asking for a refresh. The finally aborts the transaction even if rendering the page
      // throws.
      if (uri.getBehavior() == null || !uri.getBehavior().startsWith("standard-")) {
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Invalid Format");
          tmpl.addObject("status", "validation-error");
          tmpl.addObject("message", "This document has been converted to PSML. Please refresh the page to continue.");
          tmpl.resolve(Settings.messagePage);
        } finally {
          tr.abort();
        }
        return;
      }
      // Fetches the locator for the fragment, creating one when the fragment has none yet.
      Locator loc = LocatorRule.getOrCreateLocator(db, uri, locFragment);
      Permissions perm = CustomFactory.getPermissions();
      
      // When the check fails, the servlet aborts and returns without writing a page of its own.
      if (!PermissionManager.check(req, res, db, perm, new AddEditXLinksCheck(contentGroup, uri))) {
        tr.abort();
        return;
      }
      
      // For PSML URIs the type is forced to the PSML media type, which also ends in "xml", so the
      // later XML-only branches still apply.
      if (URIRule.isPSML(uri))
        contentType = "application/vnd.obvavik.psml+xml";

      LocatorForXLink lfx;      
      // if it is edit or the original is newer then cancel
      if (timestamp != null && !draftBehavior) {
        Date thedate = new Date(timestamp.longValue());
        Iterator<LocatorForXLink> xlinks = loc.getXLinksForLocator(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLike(db, contentGroup.getId(), "Documentation-Draft", false, new String[] {"Documentation"}));
        while (xlinks.hasNext()) {
          lfx = xlinks.next();
          // Date.after is strict, so an XLink dated exactly at the timestamp does not count as
          // newer.
          if (lfx.getXLink().getDate().after(thedate)) {
            try {
              XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
              tmpl.addObject("title", "Updated Content");
              tmpl.addObject("status", "updated-content");
              tmpl.addObject("message", "This content has been recently updated by another user. Please click on Refresh to update the document with the latest changes before making your edit.");
              tmpl.addObject("link", "javascript:window.opener.location.reload();window.close();");
              tmpl.addObject("linkLabel", "Refresh");
              tmpl.resolve(Settings.messagePage);
            } catch (Exception ex) {
              WebRequest.sendError(req, res, ex, getServletConfig());
            }
            // Commits rather than aborts, so a locator created above is kept even though no
            // content is saved.
            tr.commit();
            return;
          }
        }
      }

      // Set only when the resolver returns empty content; with edit behavior it forces the return
      // to the edit form.
      boolean newFragment = false;  // flag for new blank fragment

      // get current date
      long loadContentTimestamp = new Date().getTime();

      // generate content
      if (content == null && "true".equals(req.getParameter("loadContent"))) {
        long performanceTimer = System.currentTimeMillis();
        XMLContentResolver resolver = new XMLContentResolver(db, uri, contentGroup.getName());
        resolver.setFragment(locFragment);
        // The current user's draft content is included, so editing continues from their own
        // unsaved draft.
        resolver.includeDraftContent(perm.getUsername());
        resolver.setUnresolvedXRefs(true);
        if ("true".equals(req.getParameter("loadTransclusion"))) {
          // Getting transclusion status and original document url
          resolver.setTransclude(perm.getUserDetails());
        }
        InputStream stream = resolver.getContent();
        // convert the stream to a string
        content = IOUtils.toString(stream, "UTF-8");
        // remove the original xml pi if it exists to make the parsing easier later on
        content = content.replaceAll("<\\?xml(.*?)\\>", "");
        // if it is zero length assume a blank string and use " "
        if (content.length() == 0) {
          newFragment = true;
          // A blank fragment becomes "<body />" only for "text/xml"; every other type, PSML
          // included, becomes a single space so that the later empty-content check does not reject
          // it.
          if ("text/xml".equals(contentType))
            content = "<body />";
          else
            content = " "; 
        }
        // Non-XML content is unescaped with "&amp;" last, so "&amp;lt;" becomes "&lt;" and not
        // "<".
        if (!contentType.endsWith("xml")) {
          content = content.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
        }
        tr.begin();
        // Records how long loading took on the request for performance reporting; the other stages
        // are timed the same way.
        PerformanceUtils.setDataProcessPerformanceTime(req, "Content Loading", System.currentTimeMillis() - performanceTimer);
      } else if (content == null && req.getParameter("loadXLinkContent") != null) {
        // if content is null take the content from a previous XLink on the fragment somewhere
        // i.e. load a previous edit
        XLink xl = DatabaseQuery.getXLinkById(db, Long.valueOf(req.getParameter("loadXLinkContent")));
        if (xl != null) {
          // Takes the type and data from the XLink's first content record, replacing the defaulted
          // or submitted content type.
          Content savedContent = (Content) xl.getContents().next();
          content = savedContent.getData();
          contentType = savedContent.getType();
          // load existing xref attributes if unset
          if (Strings.isEmpty(title)) title = xl.getContentTitle();
          if (Strings.isEmpty(properties)) properties = xl.getProperties();
        }
      }
      // Keeps the content from before Tidy and the transform, so that both versions can be logged
      // when validation fails.
      String originalContent = content;
      if (contentXsl != null && !"".equals(contentXsl)) {
        long performanceTimer = System.currentTimeMillis();
        LOGGER.debug("content={}", content);
        // Tidy rewrites loose HTML as XHTML, so that the XSL template receives well-formed XML.
        if (contentTidy) {
          // generate a valid xml document with tidy
          Tidy tidy = new Tidy();
          tidy.setQuiet(true);
          tidy.setShowWarnings(false);
          tidy.setXHTML(true);
          // A wrap length of 0 stops Tidy inserting line breaks into the text.
          tidy.setWraplen(0);

          // remove the xml pi
          content = content.replaceAll("<\\?xml(.*?)\\>", "");
          tidy.setOutputEncoding("utf-8");
          // Numeric entities keep the output parseable as plain XML, which has no HTML named
          // entities such as &nbsp;.
          tidy.setNumEntities(true);
          tidy.setXmlOut(true);
          tidy.setDocType(null);
          if (LOGGER.isDebugEnabled()) tidy.setErrout(new PrintWriter(new StringWriter()));
          StringWriter buffer = new StringWriter();
          tidy.parse(new StringReader(content), buffer);
          content = buffer.toString();
          // remove the doctype
          content = content.replaceAll("<\\!DOCTYPE(.*?)\\>\n?", "");
          if (LOGGER.isDebugEnabled()) {
            System.out.print(content);
            LOGGER.debug("contentXml={}", contentXml);      
          }
        }
        // The template is looked up under "InsertXLink/", and its name has already passed
        // staysInFolder.
        XTemplateDoc contentTemplateDoc = new XTemplateDoc("InsertXLink/" + contentXsl);
        String uriFolder = URIRule.getURIString(uri);
        // keep everything up to and including the last '/'
        int slashIndex = uriFolder.lastIndexOf('/');
        if (slashIndex != -1) {
          // Keeps the folder part of the URI with its trailing slash, e.g.
          // "/docs/guide/intro.html" becomes "/docs/guide/"; a path with no slash is kept whole.
          uriFolder = uriFolder.substring(0, slashIndex + 1);
        }
        StringWriter csout = new StringWriter();
        PrintWriter writer = new PrintWriter(csout);
        try {
          // This loader writes the transform output into csout instead of the response, and that
          // output replaces content once the writer is closed.
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(writer, db, uri));
          tmpl.addParameter("urifolder", uriFolder);
          tmpl.addParameter("fragment", locFragment);
          tmpl.addParameter("siteprefix", TemplateConstants.get("sitePrefix"));
          // add all xsl-* params to template
          for (Enumeration<String> e = req.getParameterNames() ; e.hasMoreElements() ;) {
            String pname = e.nextElement();
            // Parameters are passed on under their full names, prefix included, so
            // "xsl-mode=compact" arrives as the template parameter "xsl-mode".
            if (pname.startsWith("xsl-")) {
              String pvalue = req.getParameter(pname);
              tmpl.addParameter(pname, pvalue);
            }
          }
          // The extra XML is parsed into a DOM and only its root element is given to the template
          // as "contentXml"; XML that is not well formed throws and ends in the general catch.
          if (contentXml != null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            // do not resolve external entities from the request
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(contentXml)));
            tmpl.addParameter("contentXml", doc.getDocumentElement());
            doc.getDocumentElement().hasChildNodes();
          }
          // The possibly tidied content is the transform's input document.
          tmpl.resolve(contentTemplateDoc, new StringReader(content));
        } finally {
          writer.close();
          csout.close();
        }
        content = csout.toString();
        PerformanceUtils.setDataProcessPerformanceTime(req, "Content Transform", System.currentTimeMillis() - performanceTimer);
      }
      if (LOGGER.isDebugEnabled()) {
        System.out.println("content="+content);
      }

      // An empty string means no errors were found; errors from the schema check and the
      // Schematron check are concatenated.
      String validationErrors = "";
      // A named schema gives full schema validation. Otherwise XML types without an XSL transform
      // and not in the hidden role get a well-formedness parse only, so plain text is never
      // parsed.
      if (contentSchema != null && !"".equals(contentSchema) && content != null) {
        validationErrors = validate(req, res, db, uri, content, contentSchema, contentNamespace);
      } else if (content != null && contentType.endsWith("xml") && (contentXsl == null || "".equals(contentXsl)) && !"Documentation-Hidden".equals(role)) {
        validationErrors = validate(req, res, db, uri, content, null, null);
      }
      // The Schematron schema is looked up under "Document/" first, and under
      // "InsertXLink/Schematron/" when that lookup throws or gives null.
      if (contentSchematron != null && !"".equals(contentSchematron) && content != null) {
        // Do Schematron validation
        long performanceTimer = System.currentTimeMillis();
        SiteXTemplateLoader loader = new SiteXTemplateLoader(null, res, db, uri);
        String schemaPath;
        try {
          schemaPath = loader.getTemplatePath("Document/" + contentSchematron);
        } catch (Exception e) {
          schemaPath = null;
        }
        if (schemaPath == null) {
          schemaPath = loader.getTemplatePath("InsertXLink/Schematron/" + contentSchematron);
        }
        File schema = new File(schemaPath); 
        // Create new Validator from schematron schema and validate
        ValidatorFactory validatorFactory = new ValidatorFactory();
        Validator validator = validatorFactory.newValidator(new StreamSource(schema));     
        // Validates the final, transformed content string; failures are appended with a
        // "Schematron Validation: " prefix.
        SchematronResult result = validator.validate(new StreamSource(new StringReader(content)));         
        if (!result.isValid()) { 
            validationErrors += "Schematron Validation: " + result.getFailedMessage(); 
        }
        PerformanceUtils.setDataProcessPerformanceTime(req, "Content Schematron Validation", System.currentTimeMillis() - performanceTimer);
      }
      // On any validation error the user sees the messages and the transaction is aborted. The
      // errors and both versions of the content are logged for diagnosis.
      if (!"".equals(validationErrors)) {
        try {
          // send xml to template
          // if there is an exception, this is likely to be an invalid character
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Invalid Format");
          tmpl.addObject("status", "validation-error");
          tmpl.addObject("message", "The format of the text has been modified in a way that is not valid because: \n\n" + validationErrors);
          tmpl.resolve(Settings.messagePage);
        } finally {
          tr.abort();
        }
        LOGGER.error(validationErrors);
        LOGGER.error("-----------------");
        LOGGER.error(originalContent);
        LOGGER.error("-----------------");
        LOGGER.error(content);
        return;
      } else if (uriId == null || locFragment == null || "".equals(role) || 
                 ("".equals(title) && !URIRule.isPDF(uri)) || "".equals(content) || 
                 (groups == null && !editBehavior)) {
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Some Details Not Specified");
          tmpl.addObject("status", "missing-parameter");
          tmpl.addObject("message", "Please make sure all details are filled in.");
          tmpl.addObject("link", "javascript:history.back()");
          tmpl.addObject("linkLabel", "Back");
          tmpl.resolve(Settings.messagePage);
        } catch (Exception ex) {
          WebRequest.sendError(req, res, ex, getServletConfig());
        }
        tr.commit();
        return;
      }

      // An anonymous user leaves mem null, which later turns off the draft lookup. A login with no
      // member record fails the request.
      Member mem = null;
      String login = perm.getUsername();
      if (login != null) {
        mem = DatabaseQuery.getMemberByUsername(db, login);
        if (mem == null) {
          throw new DatabaseException("Member not found: " + login);
        }
      }
      // check if there is an existing edit (it must be matching the behavior)
      if (editBehavior) {
        long performanceTimer = System.currentTimeMillis();
        // look to see if there is an existing edit
        // check for both original and non-original fragments
        lfx = null;
        String []tempLabels = null;
        Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByContentrolesDescending(db, new String[] {"Documentation", "Documentation-Original"}));
        while (lfxi.hasNext()) {
          lfx = lfxi.next();
          XLink xl = lfx.getXLink();
          // check if it is a draft version and if so is it by the same user
          if ("Documentation-Draft".equals(xl.getStatus()) && mem != null && mem.equals(xl.getMember()) || !"Documentation-Draft".equals(xl.getStatus())) {
            // also get the labels
            tempLabels = LabelUtils.getLabels(xl);
            break;
          }
        }
        PerformanceUtils.setDataProcessPerformanceTime(req, "Existing Documentation", System.currentTimeMillis() - performanceTimer);
        // tempLabels is assigned only on a match, and newFragment only for blank content. Either
        // one sends the user back to the edit form and nothing is saved.
        if (tempLabels != null || newFragment) {
          // go back to the edit form with the current content
          wtr.add("content", content);
          wtr.add("loadContentTimestamp", String.valueOf(loadContentTimestamp));
          if (tempLabels != null)
            wtr.add("labels", tempLabels);
          tr.commit();
          // Forwarded after the commit, so the form sees the committed state and can read the
          // content stored in the WebTransaction.
          req.getRequestDispatcher("/servlet/com.obvavik.InsertEditXLinkForm").forward(req, res);
          return;
        }
      }
      if (title == null || "".equals(title)) {
        // if no title then just use "Document Change" (PDF URIs do not have titles on the page)
        title = "Document Change";
      }
      // Users who may set groups get their change inserted directly; everyone else gets the
      // moderation message at the end.
      boolean accepted = perm.getSetGroups();
      XLinkChanges xlChange = null;
      // One date is shared by the xref mediator and the new XLink, so the mediation records and
      // the edit carry the same creation time.
      Date creationDate = new Date();
      // now create an xrefmediator to handle mediation
      if (contentXref && !editBehavior && !draftBehavior) {
        // if standard edit then mediate the content to set broadcast and report "fix later" list
        long performanceTimer = System.currentTimeMillis();
        xlChange = CustomFactory.getXLinkChanges(uri, req);
        XRefMediator mediator = new XRefMediator(contentGroup, uri, mem, xlChange, creationDate, db);
        mediator.setCreateEdit(false);
        try {
          String contentToMediate = content;
          // A hidden fragment is mediated as an empty body, so its xrefs are handled as if the
          // fragment had none.
          if ("Documentation-Hidden".equals(role)) {
            // empty the content for hidden fragments
            contentToMediate = "<body />";
          }
          mediator.mediateFragment(new ByteArrayInputStream(contentToMediate.getBytes("UTF-8")), loc);
        } catch (XRefException ex) {
          LOGGER.error("Unable to process xrefs", ex);
        }
        PerformanceUtils.setDataProcessPerformanceTime(req, "XRef Handling", System.currentTimeMillis() - performanceTimer);
      }

      // create the changes if not created yet
      if (xlChange == null) xlChange = CustomFactory.getXLinkChanges(uri, req);
      
      // update the old xlinks if there is a transition to documentation, deleted, or hidden
      // unless it is an edit
      if (("Documentation".equals(role) || 
          "Documentation-Deleted".equals(role) || 
          "Documentation-Hidden".equals(role)) && !editBehavior && !draftBehavior) {
        long performanceTimer = System.currentTimeMillis();
        // go get all the xlinks on this fragment except drafts or old
        Iterator<LocatorForXLink> nonOldLinks = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByGroupContentrolesAndNotStatuses(db, contentGroup.getId(), 
            new String[] {"Documentation", "Documentation-Original", "Documentation-Hidden", "Documentation-Deleted"}, 
            new String[] {"Documentation-Draft", "Documentation-Old"}));
        while (nonOldLinks.hasNext()) {
          XLink xl = nonOldLinks.next().getXLink();
          xl.setStatus("Documentation-Old");
        }
        PerformanceUtils.setDataProcessPerformanceTime(req, "Update Old XLinks status", System.currentTimeMillis() - performanceTimer);
      }
      
      // look for an existing draft edit by this member and update it instead of creating a new edit
      long performanceTimer = System.currentTimeMillis();
      // Only a known member can own a draft; just the first draft returned is considered.
      Iterator<XLink> xltemps = mem == null ? null : DatabaseQuery.getXLinksByDraftGroupLocatorMember(db, contentGroup.getId(), loc.getId(), mem.getId(), true);
      XLink xl;
      XLink xltemp = xltemps != null && xltemps.hasNext() ? xltemps.next() : null;
      // The draft is updated in place only for a draft save. In any other mode, a draft found for
      // this member is deleted and a new XLink is created, so submitting replaces the member's
      // draft.
      if (xltemp != null && "Documentation-Draft".equals(xltemp.getStatus()) && draftBehavior) {
        // this is an update of an existing draft
        xl = xltemp;
        XLinkRule.updateEditXLink(xl, uri, title, role, 
                "Documentation-Draft", groups, 
                properties, labels, content, contentType, db, tr);
      } else {
        // this is creation of a new draft document
        // delete the existing one
        if (xltemp != null) {
          XLinkRule.deleteXLink(db, xltemp);
        }
        // Edit saves always store the title "Document Original" and role "Documentation-Original".
        // Draft saves store the status Documentation-Draft, and any other save stores the
        // submitted status, which may be null.
        xl = XLinkRule.createEditXLink(uri, 
                locFragment, 
                editBehavior ? "Document Original" : title, 
                editBehavior ? "Documentation-Original" : role, 
                draftBehavior ? "Documentation-Draft" : status,
                editBehavior,
                contentGroup, 
                properties, 
                labels, 
                content, 
                contentType, 
                creationDate, 
                mem, 
                perm, 
                db);
      }

      // create a reply
      String changeType = status != null && !"".equals(status) ? "status-added" : "added";
      XLink reply = null;
      // A reply note is created when reply text or reply labels were sent; labels alone give a
      // reply with an empty text/plain content record.
      if ((replyContent != null && !"".equals(replyContent)) || replyLabels != null) {
        reply = XLink.create(db);
        reply.setContentRole("Documentation-Note");
        reply.setContentTitle(req.getParameter("replyTitle"));
        reply.setAccepted(true);
        reply.setModeratorOnly(false);
        reply.setMember(mem);
        reply.setDate(new Date());
        // The reply copies the properties and groups of the saved XLink, so it has the same
        // visibility.
        reply.setProperties(xl.getProperties());
        
        // add the same groups that the original xl has
        XLinkRule.addGroups(db, reply, XLinkRule.getGroups(xl));
        
        // set the reply labels
        LabelUtils.setLabels(reply, replyLabels);
        
        Content replyContentRecord = Content.create(db);
        replyContentRecord.setType("text/plain");
        if (replyContent != null && !"".equals(replyContent)) {
          replyContentRecord.setData(ContentRule.formatText(replyContent));
        }
        reply.addContents(replyContentRecord);
        // insert returns the stored record, which replaces the local reference before it is
        // attached as a reply.
        reply = reply.insert(db);
        
        xl.addReplies(reply);
      }
      PerformanceUtils.setDataProcessPerformanceTime(req, "XLink Creation", System.currentTimeMillis() - performanceTimer);
      // The XLink and reply are committed before notifications are processed, so a notification
      // failure cannot undo the save through the transaction; the rollback below handles that
      // case.
      tr.commit(true);
      
      String errorTitle = null, errorMessage = null;

      performanceTimer = System.currentTimeMillis();
      try {
        // For example, with a status submitted, broadcast off, set-groups permission and approvers
        // on, the reply is queued as "status-added-silent-approve".
        String approve = broadcastApprovers ? "-approve" : "";
        if (reply != null) {
          // if broadcast then send to all
          if (!broadcast && perm.getSetGroups()) {
            xlChange.addXLinkChange(reply, changeType + "-silent" + approve);
          } else if (broadcastAll && perm.getSetGroups()) {
            xlChange.addXLinkChange(reply, changeType + "-broadcast-all" + approve);
          } else {
            xlChange.addXLinkChange(reply, changeType + "-broadcast" + approve);
          }
        }
        // The saved XLink itself is always queued as a silent change with no approver suffix.
        xlChange.addXLinkChange(xl, changeType + "-silent");
  
        // process the changes
        try {
          xlChange.process(db);
          // A status other than SUCCESS is reported with its message, or with "An error occured"
          // when there is no message.
          if (xlChange.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
            LOGGER.warn("Comment could not be submitted, XLinkChanges Status: {} Message: {}", xlChange.getStatus(), xlChange.getStatusMessage());
            errorTitle = "Comment could not be submitted";
            errorMessage = RuleUtils.defaultValue(xlChange.getStatusMessage(), "An error occured");
          }
        } catch (Exception ex) {
          LOGGER.error("Comment could not be submitted", ex);
          // Email failures are thrown again so that the outer catch shows the email-specific
          // message; any other failure becomes an error page here.
          if (ex instanceof MessagingException)
            throw new MessagingException(ex.getMessage());
          errorTitle = "Comment could not be submitted";
          errorMessage = RuleUtils.defaultValue(ex.getMessage(), "An error occured");
        }
        if (errorTitle != null) {
          // if there were errors when submitting then roll back the xlink changes already committed
          xlChange.rollback(db);
          tr.commit(true);
        }
      } catch (MessagingException ex) {
        // if an email error then display a warning
        if (!accepted) {
          errorTitle = "Comment could not be submitted";
          errorMessage = "Please copy the contents of this page and send it to the system administrator of this web site.\n\nError: " + ex.getMessage();
        } else {
          errorTitle = "Comment could not be emailed";
          errorMessage = "Your comment has been inserted, however it could not be emailed to other group members. Please copy the contents of this page and send it to the system administrator of this web site.\n\nError: " + ex.getMessage();
        }
      }
      PerformanceUtils.setDataProcessPerformanceTime(req, "XLink Change Process", System.currentTimeMillis() - performanceTimer);
      
      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        // A notification error replaces the success or moderation message but keeps the Close link
        // and the XLink id.
        if (errorTitle != null) {
          tmpl.addObject("title", errorTitle);
          tmpl.addObject("status", "error");
          tmpl.addObject("message", errorMessage);
        } else if (accepted) { // display success message
          // when editing go back to the edit form
          if ((editBehavior && !"Documentation-Deleted".equals(role))) {
            wtr.add("content", content);
            wtr.add("loadContentTimestamp", String.valueOf(loadContentTimestamp));
            tr.commit();
            req.getRequestDispatcher("/servlet/com.obvavik.InsertEditXLinkForm").forward(req, res);
            return;
          }
          // if not doing edit or draft updates, then need to reindex
          if (!editBehavior && !draftBehavior) {
            performanceTimer = System.currentTimeMillis();
            uri.setLastModified(new Date());
            // The modification date is committed before indexing starts, and a new transaction is
            // opened for the steps that follow.
            tr.commitAndStart();
            // then index
            IndexMaster.getInstance().indexUrgent(db, uri, GroupRule.getGroupsByNames(db, Arrays.asList(groups)).iterator(), new PSRequester("Editing document " + uri.getDecodedPath()));
            PerformanceUtils.setDataProcessPerformanceTime(req, "Document Indexing", System.currentTimeMillis() - performanceTimer);
          }
          tmpl.addObject("title", "Comment Inserted");
          String message = "Please Reload or Refresh the original page to see the new comment.";
          // documentation roles ask for a reload
          if (role != null && role.startsWith("Documentation")) 
            tmpl.addObject("status", "success-reload");
          else
            tmpl.addObject("status", "success");
          tmpl.addObject("message", message);
        } else { // display moderated message
          tmpl.addObject("title", "Comment Submitted to Moderator");
          tmpl.addObject("status", "success-moderated");
          tmpl.addObject("message", "Your comment has been submitted to the moderator of this page. If it is accepted by the moderator it will be inserted into the page.");
        }
        tmpl.addObject("link", "javascript:psClose()");
        tmpl.addObject("linkLabel", "Close");
        // Passed to the template so that the page can refer to the saved XLink.
        tmpl.addObject("xlinkid", xl.getId());
        tmpl.resolve(Settings.messagePage);
      } finally {
        tr.commit();
      }
      wtr.close();
    } catch (StartTransactionException ex) {
      // A transaction that failed to start is not aborted; the error is only reported.
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (Exception ex) {
      // Any other failure before a commit discards the whole transaction's work before the error
      // page is sent.
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());
    } finally {
      // Runs on every path, including the early returns and the forwards.
      db.close();
      db = null;
    }
  }

  /**
   * Validate content against a schema.
   * 
   * @param req              the HttpServletRequest
   * @param res              the HttpServletResponse
   * @param db               the Obvavik database
   * @param uri              the URI used to locate the schema
   * @param content          the content to validate   
   * @param contentSchema    the schema filename
   * @param contentNamespace the namespace of the schema, may be null
   * @return                 the string containing the error message(s)
   */
  private String validate(HttpServletRequest req, HttpServletResponse res, Database db, URI uri, String content, String contentSchema, String contentNamespace) {
    // validate the content
    long performanceTimer = System.currentTimeMillis();
    try {
      // Creates the SAX reader from the named parser class; the property and feature names set
      // below are Xerces names, so the reader has to accept them.
      XMLReader reader = XMLReaderFactory.createXMLReader("com.topologi.xerces.parsers.SAXParser");
      // Collects the parser's non-fatal errors rather than stopping at the first one; they are
      // returned as one string after the parse.
      ValidationErrorHandler handler = new ValidationErrorHandler();
      reader.setErrorHandler(handler);
      // do not resolve external entities from the submitted content
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
      if (contentSchema != null) {
        // Validation is turned on only when a schema is named; without one the parse checks
        // well-formedness only.
        reader.setFeature("http://xml.org/sax/features/validation", true);
        
        // locate the schema file
        SiteXTemplateLoader loader = new SiteXTemplateLoader(null, res, db, uri);
        // The schema is looked up under "InsertXLink/Schema/", and its name has already passed
        // staysInFolder.
        String schemaPath = loader.getTemplatePath("InsertXLink/Schema/" + contentSchema);
        File schema = new File(schemaPath); 
        if (schema.exists()) {
          // An existing file is given to the parser as a file URL, with any remaining spaces
          // written as %20; a path with no file behind it is used as it stands.
          schemaPath = schema.toURI().toURL().toString().replaceAll(" ", "%20"); 
        }
        
        if (contentNamespace != null) {
          // With a namespace, the property takes a "namespace location" pair separated by a space,
          // e.g. "urn:x /schemas/a.xsd"; without one, the schema applies to elements in no
          // namespace.
          reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", contentNamespace + " " + schemaPath);
        } else {
          reader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaPath);
        }
        
        // Enables W3C XML Schema validation with full checking of the schema itself, in addition
        // to document validation.
        reader.setFeature("http://apache.org/xml/features/validation/schema", true);
        reader.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
      }

      // perform the validation
      reader.parse(new InputSource(new StringReader(content)));
      // Returns whatever the handler collected; the caller treats an empty string as valid.
      return handler.getErrors();

    } catch (SAXParseException e) {
      log("Invalid Edit Content: " + e.getMessage(), e);
      return e.getMessage();
    } catch (Exception e) {
      log("Failed to validate content: " + e.getMessage(), e);
      // Any other failure, such as a missing schema or a feature the parser does not support, is
      // also returned as an error string, so the edit is rejected rather than saved.
      return "Failed to validate content: " + e.getMessage();
    } finally {
      // The time is recorded in finally, so failed validations are timed as well.
      PerformanceUtils.setDataProcessPerformanceTime(req, "Content Schema Validation", System.currentTimeMillis() - performanceTimer);
    }
  }

  /**
   * Indicates whether the specified relative name stays within the folder it is resolved against.
   *
   * @param name the relative file name, may be null
   * @return <code>true</code> if the name contains no parent folder segment
   */
  private static boolean staysInFolder(String name) {
    // A missing name is accepted, because the callers check for null or empty names before they
    // use one.
    if (name == null) return true;
    // Splits on both slash and backslash and trims each part. For example, "Schema/../x.xsd" and "
    // .. \\x" are refused, while "a..b.xsd" is accepted because ".." is not a whole segment.
    for (String part : name.split("[/\\\\]")) {
      if ("..".equals(part.trim())) return false;
    }
    return true;
  }

  //------------------------------------------------------------------------------------------
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getServletInfo() {
    // Fixed description returned to the servlet container.
    return "Processes insert comment form.";
  }

}
