package com.obvavik.xref;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Servlet that return information on XRefs recursively (that is,
 * loading XRefs of child nodes, up to a maximum level),
 * in order to graph them
 *
 * @deprecated
 */
@Deprecated
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class XRefLoaderServlet extends HttpServlet {

  /**
   * To satisfy the Java serialization mechanism.
   */
  private static final long serialVersionUID = -9080953326545087062L;

  /**
   * Default page size for the starting URI only. Deeper levels are queried with -1 instead.
   */
  private static final int MAX_NB_RESULTS = 1000;


	/**
	 * Constructor
	 */
	public XRefLoaderServlet() {
		super();
	}

	@Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The encoding must be set before the first parameter is read, or parameters would be
		// decoded with the container default.
		if (req.getCharacterEncoding() == null)
			req.setCharacterEncoding("UTF-8");

		WebRequest wr = new WebRequest(req, resp);
		Long uriid = wr.getLongParameter("uri", false);
		String uripath = wr.getParameter("path");
		// Either the id or the path is required. When both are given, the id wins.
		if (uriid == null && uripath == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "One of uri or path parameters is needed.");
			return;
		}
		Integer uriport = wr.getIntParameter("port", false, null);
		String urihost = wr.getParameter("host");
    String includeTypes = wr.getParameter("includeTypes");
    String loadReverse = wr.getParameter("loadReverse");
    String release = wr.getParameter("ps-release");

    // Page defaults to 1 and must be at least 1. Pagesize is not range-checked.
    int page = wr.getIntParameter("page", false, 1);
    int pagesize = wr.getIntParameter("pagesize", false, MAX_NB_RESULTS);

    if (page < 1) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
          "Parameter page must be larger than 0");
      return;
    }

		Database db = wr.getDatabase();
		if (db == null) return;
		Transaction tr = new Transaction(db);
		try {
			tr.begin();
			URI uri = null;
			if (uriid != null) uri = DatabaseQuery.getURIById(db, uriid);
			else {
				// Lookup by path. The host defaults to the request's server name and an alias is
				// replaced by its master host. Port and scheme come from settings, and the path is
				// URL-encoded to match the stored form.
				if (urihost == null) urihost = req.getServerName();
				// take the master host in case the host is an alias
				urihost = HostRule.resolveAlias(db, urihost);
				if (uriport == null) uriport = Settings.getDocumentPort();
				String scheme = Settings.getDocumentScheme();
				uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, urihost, uriport, RuleUtils.URLEncodeFilepath(uripath));
			}

			if (uri == null) {
				if (uriid != null) {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URI ID "+uriid);
				} else resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URI Path "+uripath);
				tr.abort();
				return;
			}
			Permissions perm = new Permissions();
			// If the view check fails, the transaction is aborted and no XML is written.
			if (PermissionManager.check(req, resp, db, perm, new ViewURICheck(uri)) == false) {
				tr.abort();
				return;
			}

			// A missing or non-numeric depth becomes 1, since parseInt(null) also throws
			// NumberFormatException. Values above 20 become 20. With 0 or less, only the starting
			// URI's xrefs are listed.
			int maxLevel = 1;
			try {
				maxLevel = Integer.parseInt(req.getParameter("depth"));
			} catch (NumberFormatException ex) {
				// allow one more level by default
				maxLevel = 1;
			}
			// allow 20 levels maximum!
			if (maxLevel > 20) maxLevel = 20;

			boolean loadReverseXrefs = "true".equalsIgnoreCase(loadReverse);

			// Each URI is loaded and written once, keyed by id. Iteration order is not insertion
			// order, so the order of uri elements is not defined.
			Map<Long, URIObject> loaded = new ConcurrentHashMap<Long, URIObject>();
			StringWriter writer = new StringWriter();
      XMLWriter xmlwriter = new XMLWriterImpl(writer);
			xmlwriter.openElement("uris");
			// Lets the client find the starting node among the unordered uri elements.
			xmlwriter.attribute("main-uri", ""+uri.getId());

			List<String> types = includeTypes == null ? null : Arrays.asList(Strings.split(includeTypes, ','));

      // Only the starting URI uses the request's page and pagesize.
      loadURIs(req, perm, xmlwriter, uri, release, db, maxLevel, 0, loaded, loadReverseXrefs, types, page, pagesize);

			for (URIObject uo : loaded.values()) {
				outputURItoXML(xmlwriter, uo);
			}

			xmlwriter.closeElement();

			// The whole document is buffered, so a database error raised earlier can still send an
			// error status instead of partial XML.
			String xml = writer.toString();
			resp.setCharacterEncoding("utf-8");
			resp.setContentType("text/xml;charset=utf-8");
			resp.setDateHeader("Expires", 0);
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Pragma", "no-cache");
			PrintWriter pw = resp.getWriter();
			pw.print(xml);
			pw.close();

			// Committed only after the response has been written.
			tr.commit();
		} catch (StartTransactionException ex) {
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", getServletName());
			req.setAttribute("javax.servlet.error.exception", ex);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not start transcation: "+ex.getMessage());
			return;
		} catch (DatabaseException ex) {
			tr.abort();
			req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
			req.setAttribute("javax.servlet.error.servlet_name", getServletName());
			req.setAttribute("javax.servlet.error.exception", ex);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database error: "+ex.getMessage());
			return;
		} finally {
			db.close();
			db = null;
		}
	}

	/**
	 * Depth-first walk starting at level 0. A URI is expanded only while its level is below
	 * maxLevel; URIs at maxLevel are listed with their xrefs but not followed. With depth 1, the
	 * start URI is expanded and its direct neighbours are listed without expansion.
	 */
	private void loadURIs(HttpServletRequest req, Permissions perm, XMLWriter xmlwriter,
	                         URI uri, String release, Database db,
	                         int maxLevel, int currentLevel, Map<Long, URIObject> loaded,
	                         boolean loadReverse, List<String> types,
	                         int page, int pagesize)
      throws QueryFailedException, IOException, DatabaseException {
		List<URI> urisToLoad = new ArrayList<URI>();
		int newlevel = currentLevel + 1;
		// Three cases: a new URI is queried; a stored but unexpanded URI is expanded if the level
		// now allows; an expanded URI reuses its earlier child list.
		URIObject uo = loaded.get(uri.getId());

		// if the object is not loaded yet
		if (uo == null) {
			// program queries to load xrefs to display
      Collection<XLinkOrXRef> xoxs = loadXRefs(uri, release, loadReverse, db, perm, page, pagesize);

			uo = new URIObject();
			uo.uri = uri;
			uo.xrefs = new ArrayList<XRef>();
			// determine if the object should be loaded in this level
			boolean shouldLoad = currentLevel < maxLevel;
			uo.processed = shouldLoad;
			if (loadReverse)
          uo.reverseXrefs = new ArrayList<XRef>();
			for (XLinkOrXRef xox : xoxs) {
				XRef xr = xox.createXRef(uri);
				if (xr == null) continue;
				URI target = xr.getTargetURI();
				if (target == null) continue;
				// A link whose target is this URI counts as reverse when it is flagged reverse or
				// is a self-link. A self-link also passes the forward test below and lands in both
				// lists.
				if (uri.getId().equals(target.getId()) && (xr.getReverseLink() == true || uri.getId().equals(xr.getSourceURI().getId()))) {
				  // insert into reverse xrefs
					if (uo.reverseXrefs != null) {
						uo.reverseXrefs.add(xr);
						// determine whether URIs to be inserted into the
						// list of URIs to be loaded later
						if (shouldLoad
						    // check if the XRef's type should be included or not
						    && (types == null || types.contains(xr.getType()))
						    // check if the URI is already loaded
						    && !loaded.containsKey(xr.getSourceURI().getId())
						    // the target must not be the same as the source URI
						    && !uri.getId().equals(xr.getSourceURI().getId())) {
              // preserve URIs to be loaded
              urisToLoad.add(xr.getSourceURI());
	          }
					}
				}
				// Forward xrefs are those whose source is this URI. The continue statements below
				// only skip queuing the target; the xref is still kept.
				if (uri.getId().equals(xr.getSourceURI().getId())) {
					uo.xrefs.add(xr);
					// determine whether URIs to be inserted into the
					// list of URIs to be loaded later
          if (shouldLoad) {
            // check if the XRef's type should be included or not
            if (types != null && !types.contains(xr.getType())) continue;
            // check if the URI is already loaded
            if (loaded.containsKey(xr.getTargetURI().getId())) continue;
            // the target must not be the same as the source URI
            if (uri.getId().equals(target.getId())) continue;
            // preserve URIs to be loaded
            urisToLoad.add(target);
          }
				}
			}
			loaded.put(uri.getId(), uo);
		} else if (uo.processed == false && currentLevel < maxLevel) {
			uo.processed = true;
			if (uo.xrefs != null) {
				for (XRef xr : uo.xrefs) {
					if ((types == null || types.contains(xr.getType())) && loaded.containsKey(xr.getTargetURI().getId()) == false) urisToLoad.add(xr.getTargetURI());
				}
			}
			if (uo.reverseXrefs != null && loadReverse == true) {
				for (XRef xr : uo.reverseXrefs) {
					if ((types == null || types.contains(xr.getType())) && loaded.containsKey(xr.getSourceURI().getId()) == false) urisToLoad.add(xr.getSourceURI());
				}
			}
		} else {
			// Walking the earlier child list again lets children stored unexpanded be expanded now
			// if the level allows.
			urisToLoad = uo.urisToLoad;
		}
		uo.urisToLoad = urisToLoad;

		// load all child xrefs
		for (URI u : urisToLoad) {
			// check before loading the URI that the user has view permission on it
  		// if he does not process it, otherwise the user could do an out of permission load
			// now, if you start the graph from top, the user is not supposed to go out of his permission
			// Nota: this is an expensive check!
			if (PermissionManager.check(req, db, perm, new ViewURICheck(u)) == false) continue;
			// check recursively
			loadURIs(req, perm, xmlwriter, u, release, db, maxLevel, newlevel, loaded, loadReverse, types, -1, -1);
		}
	}

	/**
	 * Writes the given uri, xref and reverse xref information to a xml writer
	 */
	private static void outputURItoXML(XMLWriter xml, URIObject uo) throws IOException {
		xml.openElement("uri");
		xml.element("id", uo.uri.getId().toString());
		xml.element("type", uo.uri.getType());
		xml.element("scheme", uo.uri.getScheme());
		xml.element("host", uo.uri.getHost().getName());
		xml.element("port", uo.uri.getPort().toString());
		xml.element("path", uo.uri.getPath());
		xml.element("decodedpath", uo.uri.getDecodedPath());
		if (uo.uri.getUserTitle() != null) {
			xml.element("usertitle", uo.uri.getUserTitle());
			xml.element("displaytitle", uo.uri.getUserTitle());
		} else {
			// With no user title, the display title is the two filename parts joined, taken from
			// the decoded path.
			String[] filename = URIRule.getFilename(URLCoder.decode(uo.uri.getPath()));
			xml.element("displaytitle", filename[0]+filename[1]);
		}
		if (uo.uri.getBehavior() != null) xml.element("behavior", uo.uri.getBehavior());
		if (uo.uri.getDocID() != null) xml.element("documentid", uo.uri.getDocID());
		String labels = uo.uri.getLabels();
		if (labels != null) xml.element("labels", labels);
		if (uo.uri.getStatus() != null) xml.element("status", uo.uri.getStatus());

		if (uo.xrefs != null && uo.xrefs.isEmpty() == false) {
			xml.openElement("xrefs");
			for (XRef xr : uo.xrefs) xr.xRefToPSML(xml);
			xml.closeElement();
		}
		if (uo.reverseXrefs != null && uo.reverseXrefs.isEmpty() == false) {
			xml.openElement("reversexrefs");
			for (XRef xr : uo.reverseXrefs) xr.reverseXRefToPSML(xml);
			xml.closeElement();
		}
		xml.closeElement();
	}

	/**
	 * Loads the xrefs of a uri in its edit group
	 *
	 * @param uri
	 *          The uri
	 * @param release
	 *          The release, if any
	 * @param loadReverse
	 *          Whether reverse xrefs are loaded as well
	 * @param db
	 *          The database
	 * @param perm
	 *          The permissions
	 * @param page
	 *          The page of results
	 * @param pagesize
	 *          The number of results per page
	 * @return the resulting list of xrefs
	 *
	 * @throws QueryFailedException if a database error occurs when performing
	 *           the query
	 * @throws DatabaseException if a general database error occurs
	 */
	private static Collection<XLinkOrXRef> loadXRefs(URI uri, String release,
	                                                  boolean loadReverse, Database db, Permissions perm,
	                                                  int page, int pagesize)
      throws QueryFailedException, DatabaseException {
		// An empty list is returned when the group lookup fails, no edit group is found, or the
		// release content cannot be read.
		Collection<XLinkOrXRef> xrefs = new ArrayList<XLinkOrXRef>();
		Group defaultgroup;
		try {
			defaultgroup = URIRule.getGroupForURI(db, uri.getId(), perm);
			// get the real edit group for projects
			defaultgroup = GroupRule.getEditGroup(db, defaultgroup, uri);
		} catch (DatabaseException e1) {
			return xrefs;
		}
		if (defaultgroup == null) return xrefs;
		// Without a valid release, the current xlinks come from the database with paging. With a
		// release, xrefs are parsed from that release's content without paging.
		Long version = XLinkRule.getValidRelease(db, uri, null, release);
		if (version == null) {
			Collection<XLink> xls = DatabaseQuery.getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(db, uri,
		             defaultgroup, null, null, true, loadReverse, page, pagesize);
			for (XLink xl : xls)
				xrefs.add(new XLinkOrXRef(xl));
			return xrefs;
		} else {
			// get the uri specific content of the release
			DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), defaultgroup.getName());
			resolver.setReleaseId(version);
			// load the xrefs from the content
			XRefMediator mediator = new XRefMediator(defaultgroup, uri, null, null, db);
			try {
				mediator.loadXRefsFromContent(resolver.getContent(db), null);
			} catch (XRefException ex) {
				return xrefs;
			} catch (URIException ex) {
				return xrefs;
			}
			for (XRef xref : mediator.getXrefsList())
				xrefs.add(new XLinkOrXRef(xref));
		}
		return xrefs;
	}

	// =========================================================================================

	private static class URIObject {
		private URI uri = null;
		private boolean processed = false;
		private List<XRef> xrefs = null;
		private List<XRef> reverseXrefs = null;
		private List<URI> urisToLoad = null;
	}

	/**
	 * Holds either a stored xlink or an XRef parsed from release content. Only the xlink form is
	 * filtered, and its XRef is built lazily and cached.
	 */
	private static class XLinkOrXRef {
		private XLink xl = null;
		private XRef xr = null;

		public XLinkOrXRef(XLink x) {
		  xl = x;
		}

		public XLinkOrXRef(XRef x) {
		  xr = x;
		}

		public final XRef createXRef(URI startURI) {
		  if (xr != null) return xr;
		  XRef xref = new XRef(xl);
		  // Keeps xlinks whose source is the start URI, or that are reverse links. Others yield
		  // null and are skipped by the caller.
		  if (startURI.equals(xref.getSourceURI()) == false && xref.getReverseLink() == false) return null;
		  xr = xref;
		  return xr;
		}
	}

}
