/*
 * Renders the form for adding a new XLink to the URI given by "uri" within the content group named
 * "group". Most request parameters are passed through to the InsertXLink stylesheet. When no
 * "content" parameter arrives, the timestamp, content and labels are restored from the
 * "InsertXLink" session transaction instead. Inside one database transaction, service validates
 * the group and URI and checks AddEditXLinksCheck. It then finds the member's draft at the
 * locator, gathers the URI's groups and contributors, and calls addURIConfigFile to attach
 * configuration files from the style owner's kit. addURIConfigFile searches for a file named after
 * the URI's configuration and falls back to "default" and the legacy "blank" names. Failures
 * become a 500 response, and the handle is closed in finally.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.Predicates;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.base.web.XTemplateNode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a form for inserting an Edit XLink.
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class InsertEditXLinkForm extends HttpServlet {

	// constants ///////////////////////////////////////////////////////////////////////////////
	
  private static final long serialVersionUID = 5126363685039606265L;

	/**
   * slf4j logger
   */
	private static final Logger LOGGER = LoggerFactory.getLogger(InsertEditXLinkForm.class);

	// class attributes ////////////////////////////////////////////////////////////////////////////

	private static XTemplateDoc tdoc = new XTemplateDoc("InsertXLink/InsertXLinkForm.xsl");

	// methods /////////////////////////////////////////////////////////////////////////////////

	@Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		// set the character encoding
		if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

		String loc_frag     = req.getParameter("loc");          // optional  the locator fragment
		// A non-numeric "uri" throws before the try, outside the handlers; a missing one leaves
		// null, which is passed to getURIById.
		Long uri_id         = req.getParameter("uri") != null ? Long.valueOf(req.getParameter("uri")) : null; // the uri id
		String group_name   = req.getParameter("group");        // mandatory gives the content group to which this thread is created.
		String role         = req.getParameter("role");         // optional  gives the role which will be given to this new comment.
		String title        = req.getParameter("title");        // optional  a title for the new thread
		String content      = req.getParameter("content");      // optional  gives the new comment text.
		String broadcast    = req.getParameter("broadcast");    // optional  passed on to the UI
		String behavior     = req.getParameter("behavior");     // optional  a behavior attribute passed on to the UI
		String timestamp    = req.getParameter("timestamp");    // optional  the date of this reply
		String content_type = req.getParameter("contentType");  // optional  the content type of this reply
		String properties   = req.getParameter("properties");   // optional  indicate to the UI the properties that need to be included by default.
		String status       = req.getParameter("status");       // optional  a status to set on the comment.
		String priority     = req.getParameter("priority");     // optional  a priority to set on the comment.
		String[] labels     = req.getParameterValues("labels"); // optional  labels to set on the comment. 
		// An empty locator fragment is treated the same as an absent one.
		if ("".equals(loc_frag)) loc_frag = null;

		// without submitted content, restore the values stored in the session transaction
		HttpSession session = req.getSession(true);
		// When restoring, the session values replace any timestamp and labels sent with the
		// request, even if they were supplied.
		if (content == null) {
			WebTransaction wtr = new WebTransaction(session, "InsertXLink", false);
			timestamp = (String) wtr.get("loadContentTimestamp");
			content = (String) wtr.get("content"); 
			labels = (String[]) wtr.get("labels"); 
			wtr.close();
		}
		String thread_role = null; // always null
		
		// Get a handle to the database
		Database db = WebRequest.getDatabase(res);
		if (db == null) return;

		// start the transaction
		Transaction tr = new Transaction(db);
		
		try {
			
			// begin the transaction
			tr.begin();

			Group content_group = DatabaseQuery.getGroupByName(db, group_name);
			// Invalid group or URI ids throw DatabaseException, which the generic catch reports as
			// a 500 with this message.
			if (content_group == null) throw new DatabaseException("Invalid group: group="+group_name);
			
			URI uri = DatabaseQuery.getURIById(db, uri_id);
			if (uri == null) throw new DatabaseException("Invalid uri: uri="+uri_id);
			
			// get permissions from customizable
			Permissions perm = CustomFactory.getPermissions();
			
			// On denial the transaction is aborted and the response is left to the check.
			if (!PermissionManager.check(req, res, db, perm, new AddEditXLinksCheck(content_group, uri))) {
				
				tr.abort();
				return;
			}
	
			String username = perm.getUsername();
			Member mem = null;
			if (username != null) mem = DatabaseQuery.getMemberByUsername(db, username);

			Collection<Group> uri_grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
			// The URI's groups without the public group feed the group list and the default set of
			// edit groups.
			uri_grpc = GroupRule.removePublicGroup(uri_grpc);

			XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, db, uri));
			if (title != null) tmpl.addObject("title", title);
			tmpl.addObject("role", role);
			// The XML branch covers types such as "application/xml" or "image/svg+xml".
			// Double-escaped entities are reduced one level, for example "&amp;amp;" becomes
			// "&amp;". The node is added with makeSafe off so the markup goes in as is. Other
			// content types are added as a plain object.
			if (content_type != null && (content_type.endsWith("/xml") || content_type.endsWith("+xml"))) {
				
				// unescape the double-escaped "&amp;" and "&lt;"
				if (content != null) content = content.replaceAll("&amp;amp;", "&amp;").replaceAll("&amp;lt;", "&lt;");
				
				XTemplateNode cont_node = new XTemplateNode();
				cont_node.setObject(content);
				cont_node.setMakeSafe(false);
				tmpl.addObject("content", cont_node);
			} else {
				
				tmpl.addObject("content", content);
			}
			
			// Drafts belong to a member: an anonymous user has none
			if (!"default".equals(loc_frag) && mem != null) {
				
				// The locator is fetched or created for the fragment, including a null one, inside
				// the transaction that is committed at the end.
				Locator loc = LocatorRule.getOrCreateLocator(db, uri, loc_frag);
				// look for a matching draft
				Iterator<XLink> xls = DatabaseQuery.getXLinksByDraftGroupLocatorMember(db, content_group.getId(),
						loc.getId(), mem.getId(), false);
				// Only the first matching draft is reported.
				if (xls.hasNext()) {
					
					XLink draft = xls.next();
					tmpl.addObject("draftmembername", draft.getMember().getFirstName()+" "+draft.getMember().getSurname());
					// The member's name is read before detachCopy; the draft date comes from the
					// detached copy.
					draft = db.getPersistenceManager().detachCopy(draft);
					tmpl.addObject("draftdate", draft.getDate());
				}
			}
			
			// add parameters with the prefix "xsl-" to the stylesheet
			Enumeration<String> parame = req.getParameterNames();
			// Each parameter whose name starts with "xsl-" becomes a stylesheet parameter, keeping
			// the prefix, for example "xsl-mode".
			while (parame.hasMoreElements()) {
				
				String pname = parame.nextElement();
				if (pname.startsWith("xsl-")) {
					
					String pvalue = req.getParameter(pname);
					tmpl.addParameter(pname, pvalue);
				}
			}
			
			tmpl.addObject("broadcast", broadcast);
			tmpl.addObject("behavior", behavior);
			tmpl.addObject("querystring", req.getQueryString());
			tmpl.addObject("locFrag", loc_frag);
			tmpl.addObject("mem", mem);
			if (mem != null) tmpl.addObject("memberemail", mem.getEmail());
			tmpl.addObject("timestamp", timestamp);
			// The three predicates fill $1 to $3 in the path: the "default" locator, its links
			// with documentation roles, and replies with the same roles.
			tmpl.addObject("uri", uri, "XLink/AssignedTo | Locators[$1]/XLinksForLocator[$2]/XLink/Replies[$3]", new Object[] {
					Predicates.predicateLocatorFragment(db, "default"),
					Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] {"Documentation-Release", "Documentation-Version"}),
					Predicates.predicateXLinksByContentRole(db, new String[] {"Documentation-Release", "Documentation-Version"}, null) }, true);
			tmpl.addObject("permissions", perm);
			// The user counts as internal whenever SecurityUtils finds a username in the request.
			tmpl.addObject("internalUser", Boolean.valueOf(SecurityUtils.getUsername(req) != null));
			tmpl.addObject("uriType", URIRule.getContentType(uri));
			tmpl.addObject("uriGroups", uri_grpc.iterator());
			Collection<Group> editGroups = uri_grpc;
		  Group defaultGroup = URIRule.getDefaultGroupForURI(db, uri_id);
		  // A default group whose "shareDocumentEdits" property is "false", or unset, limits the
		  // edit groups and assignable contributors to that group alone; otherwise all non-public
		  // URI groups are used.
		  if (defaultGroup != null
          && "false".equals(GroupProperties.get(db, defaultGroup).getProperty("shareDocumentEdits", "false")) ) {
		    
	      editGroups = Collections.singleton(defaultGroup);
		  }
			tmpl.addObject("editGroups", editGroups.iterator());
			tmpl.addObject("contentType", content_type);
			tmpl.addObject("uriString", URIRule.getURIString(uri));
			tmpl.addObject("styleOwner", URIRule.getStyleOwner(db, uri));
			tmpl.addObject("properties", properties);
			tmpl.addObject("assignMembers", MemberRule.getContributorsForGroups(db, editGroups).iterator());
			tmpl.addObject("threadRole", thread_role);
			tmpl.addObject("status", status);
			tmpl.addObject("priority", priority);
			if (labels != null) tmpl.addObject("labels", Arrays.asList(labels).iterator());
			tmpl.addObject("sourcetitle", req.getParameter("sourcetitle"));
			
			// The perspective picks the kit and falls back to "standard" when the attribute is
			// absent.
			String perspective = (String) req.getAttribute("com.obvavik.layout.ps-perspective");
	    // get the uri config (if required).
	    String[] beh = URIRule.getBehavior(uri);
	    // beh[0] is the format and beh[1] the configuration name; a null or literal "null" name
	    // becomes "default".
	    String format = beh != null ? beh[0] : null;
	    String config = beh != null ? beh[1] : null;
	    if (config == null || "null".equals(config)) config = "default";

	    // find the kit resources for the style owner and add the config files
	    String styleOwner = URIRule.getStyleOwner(db, uri);
	    // The style owner falls back first to the "customFolder" template constant, then to
	    // "default".
	    if (styleOwner == null) styleOwner = TemplateConstants.get("customFolder");
	    if (styleOwner == null) styleOwner = "default";
	    Kit kit = KitFactory.getKit(styleOwner, perspective != null ? perspective : "standard");
	    File webapp = new File(getServletConfig().getServletContext().getRealPath("/"));
	    KitResources resources = new KitResources(kit, webapp);
	    addURIConfigFile(tmpl, resources, format, config, "Config.xml");
	    addURIConfigFile(tmpl, resources, format, config, "SecTemplates.xml");
	    addURIConfigFile(tmpl, resources, format, config, "Schematron.sch");
	    // JSSchematron.json is added only when JSSchematron.sch was found and added.
	    if (addURIConfigFile(tmpl, resources, format, config, "JSSchematron.sch")) {
	      addURIConfigFile(tmpl, resources, format, config, "JSSchematron.json");
	    }
	    addURIConfigFile(tmpl, resources, format, config, "EditorConfig.json");

			tmpl.resolve(tdoc);
			
	    tr.commit();

    } catch (StartTransactionException ex) {
      
      // No abort is issued here; the error attributes mirror the generic catch below.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", this.getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start a transaction: " + ex.getMessage());
      
    } catch (Exception ex) {

      // roll back the changes
    	tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", this.getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());

		} finally {
			
			// close the database
			db.close();
			db = null;
		}

	}

  /**
   * Looks for "Document/<config><suffix>" in the kit for the format. For the "default"
   * configuration a missing file triggers a search for the "blank" name, and a found blank file is
   * renamed on disk to the default name. For any other configuration a missing file falls back to
   * "Document/default<suffix>". Returns RuleUtils.addConfigFile's result, or false when no
   * existing file is found.
   */
  private boolean addURIConfigFile(XTemplate tmpl, KitResources resources, String format, String config, String configFileSuffix) throws DatabaseException {
    File configFile = resources.findFile("Document/"+config+configFileSuffix, format);
    if (configFile == null && "default".equals(config)) {
      // legacy support for 'blank'
      configFile = resources.findFile("Document/blank"+configFileSuffix, format);
      if (configFile != null && configFile.exists()) {
        // A failed rename is only logged; the request goes on.
        if (!configFile.renameTo(new File(configFile.getParent(), "default"+configFileSuffix))) {
          LOGGER.warn("Failed to rename legacy config file Document/blank{} to Document/default{}", configFileSuffix, configFileSuffix);
        }
      }
    }
    if (!"default".equals(config) && (configFile == null || !configFile.exists())) {
      configFile = resources.findFile("Document/default"+configFileSuffix, format);
    }
    if (configFile != null && configFile.exists()) {
      // The node name is the suffix before its last dot in lower case, and the node type is what
      // follows it: "SecTemplates.xml" gives "sectemplates" and "xml", and "EditorConfig.json"
      // gives "editorconfig" and "json".
      String nodename = configFileSuffix.substring(0, configFileSuffix.lastIndexOf('.')).toLowerCase();
      String nodetype = configFileSuffix.substring(nodename.length()+1);
      return RuleUtils.addConfigFile(tmpl, configFile, nodename, nodetype);
    }
    return false;
  }

	/**
	 * Returns a short description of the servlet.
	 *
	 * @return a short description of the servlet.
	 */
	public String getServletInfo() {
		
		return "Displays a form for inserting an Edit XLink.";
	}

} // end class InsertEditXLinkForm.java
