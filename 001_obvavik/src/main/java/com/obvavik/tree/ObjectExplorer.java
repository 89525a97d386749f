package com.obvavik.tree;

import com.obvavik.PublicAPI;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI(layout=PublicAPI.Support.SUPPORTED)
public final class ObjectExplorer extends HttpServlet {

  /**
   * As required by Java
   */
  private static final long serialVersionUID = -5233738115387204741L;

  /**
   * The default maximum number of objects.
   */
  private static final int DEFAULT_TREE_MAX_OBJECT = 100;

  /**
   * Delegates to the GET handler.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    doGet(req, resp);
  }

  /**
   * The doGet method of the ObjectExplorer servlet.
   * 
   * The method obtains a <code>Database</code> connection using
   * <code>WebRequest.getDatabase(res)</code> and opens a new <code>Transaction</code>.
   * 
   * If one of the object parameters (group, group URI, URI, XLink or member) is defined,
   * the corresponding object is loaded and its view permission is checked.
   * 
   * If the parameter <code>collection</code> is defined, the corresponding collection
   * is loaded using the request predicates and the default predicates.
   * 
   * The result, or the error, is then sent to the XTemplate.
   */
  @Override
  protected void doGet(final HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    // Character set and cache settings ----------------------------------------------------------
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    res.setHeader("Cache-Control", "no-store");
    res.setDateHeader("Expires", 0);

    // Database Connection and transaction -------------------------------------------------------
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = null;

    try {
      tr = new Transaction(db);
      tr.begin();

      // Was a specific archive option selected? -------------------------------------------------
      checkForArchive(db, req);

      // Get the object and collection name from the parameters.
      String groupid      = req.getParameter("groupid");
      String groupname    = req.getParameter("groupname");
      String guriid       = req.getParameter("guriid");
      String guripath     = req.getParameter("guripath");
      String uripath      = req.getParameter("uripath");
      String uriid        = req.getParameter("uriid");
      String xlinkid      = req.getParameter("xlinkid");
      String memberid     = req.getParameter("memberid");
      String collectionType = req.getParameter("collection");
      // retrieve permissions
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException e) {
        throw new ServletException("Failed to load permissions", e);
      }

      // Error code in case the some parameters are invalid
      PermissionCheck pcheck = null;
      Object o = null;
      Collection<? extends DBObject> collection = null;
      String node_name = null;
      String error_message = null;
      int http_error_code = -1;

      // Load the object ----------------------------------------------------------------------------
      if (groupid != null) {
        try {
          Long id = Long.parseLong(groupid);
          Group group = DatabaseQuery.getGroupById(db, id);
          pcheck = new ViewGroupCheck(group);
          if (group == null) {
            error_message = "Group not found with id "+id;
            http_error_code = HttpServletResponse.SC_NOT_FOUND;
          }
          o = group;
          node_name = "group";
        } catch (NumberFormatException e) {
          error_message = "Invalid groupid parameter: "+groupid;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }
      
      } else if (groupname != null) {
        Group group = DatabaseQuery.getGroupByName(db, groupname);
        pcheck = new ViewGroupCheck(group);
        if (group == null) {
          error_message = "Group not found with name "+groupname;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }
        o = group;
        node_name = "group";

      } else if (guriid != null) {
        try {
          Long id = Long.parseLong(guriid);
          GroupURI groupuri = DatabaseQuery.getGroupURIById(db, id);
          pcheck = new ViewURICheck(groupuri);
          if (groupuri == null) {
            error_message = "GroupURI not found with id "+id;
            http_error_code = HttpServletResponse.SC_NOT_FOUND;
          }
          o = groupuri;
          node_name = "groupuri";
        } catch (NumberFormatException e) {
          error_message = "Invalid guriid parameter: "+guriid;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }
      } else if (guripath != null) {
        String scheme = req.getParameter("gurischeme");
        if (scheme == null) {
          scheme = Settings.getDocumentScheme();
        }
        String guriport = req.getParameter("guriport");
        try {
          Integer port = Settings.getDocumentPort();
          if (guriport != null) {
            port = Integer.parseInt(guriport);
          }
          String host = HostRule.resolveAlias(db, req.getServerName());
          GroupURI groupuri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, guripath);
          pcheck = new ViewURICheck(groupuri);
          if (groupuri == null) {
            error_message = "GroupURI not found with path "+guripath+" and port "+port;
            http_error_code = HttpServletResponse.SC_NOT_FOUND;
          }
          o = groupuri;
          node_name = "groupuri";
        } catch (NumberFormatException e) {
          error_message = "Invalid guriport parameter: "+guriport;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }
        
      } else if (uriid != null) {
        try {
          Long id = Long.parseLong(uriid);
          URI uri = DatabaseQuery.getURIById(db, id);
          pcheck = new ViewURICheck(uri);
          
          // Try to use the urigroupname parameter to fetch the group and thus
          // create a view restricted by a group
          String uri_group_name = req.getParameter("urigroupname");
          if (uri_group_name != null) {
            Group uri_group = DatabaseQuery.getGroupByName(db, uri_group_name);
            if (uri_group != null) {
              pcheck = new ViewURICheck(uri_group, uri);
            }
          }
          if (uri == null) {
            error_message = "URI not found with id "+id;
            http_error_code = HttpServletResponse.SC_NOT_FOUND;
          }
          o = uri;
          node_name = "uri";
        } catch (NumberFormatException e) {
          error_message = "Invalid uriid parameter: "+uriid;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }
      } else if (uripath != null) {
        String scheme = req.getParameter("urischeme");
        if (scheme == null) {
          scheme = Settings.getDocumentScheme();
        }
        String uriport = req.getParameter("uriport");
        try {
          Integer port = Settings.getDocumentPort();
          if (uriport != null) {
            port = Integer.parseInt(uriport);
          }
          String host = HostRule.resolveAlias(db, req.getServerName());
          URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, uripath);
          pcheck = new ViewURICheck(uri);
          o = uri;
          node_name = "uri";
          if (uri == null) {
            error_message = "URI not found with scheme "+scheme+", path "+uripath+" and port "+port;
            http_error_code = HttpServletResponse.SC_NOT_FOUND;
          }
        } catch (NumberFormatException e) {
          error_message = "Invalid uriport parameter: "+uriport;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }
        
      } else if (xlinkid != null) {
        try {

          Long id = Long.parseLong(xlinkid);
          XLink xlink = DatabaseQuery.getXLinkById(db, id);
          if (xlink != null) {
            Locator loc = LocatorRule.getLocatorByXLink(db, xlink);
            pcheck = new ViewXLinkCheck(loc == null ? null : URIRule.getURIByLocator(db, loc), xlink);
          }
          if (xlink == null) {
            error_message = "XLink not found with id "+id;
            http_error_code = HttpServletResponse.SC_NOT_FOUND;
          }
          o = xlink;
          node_name = "xlink";
        } catch (NumberFormatException e) {
          error_message = "Invalid xlinkid parameter: "+xlinkid;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }
      } else if (memberid != null) {
        try {
          Long id = Long.parseLong(memberid);
          Member member = DatabaseQuery.getMemberById(db, id);
          o = member;
          node_name = "member";
          // Only allow loading member if part of a valid group
          if (member != null) {
            
            if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
              tr.abort();
              return;
            }
            
            String memberUsername = member.getUsername() == null ? member.getEmail() : member.getUsername();
            
            // Always allow access to our own correspondent member object...
            boolean hasAccess = perm.getUsername() != null && perm.getUsername().equals(memberUsername);

            // Always allow if system administrator
            if (!hasAccess) {
              hasAccess = perm.getAdminSystem();
            }

            // ... otherwise see if the member is part of a group we have access to
            if (!hasAccess) {
              Predicate pred = Predicates.predicateMemberForGroupRegistered(db);
              for (Iterator<MemberForGroup> i = member.getGroupsForMemberCol(pred).iterator(); i.hasNext();) {
                MemberForGroup mfg = i.next();
                Group group = mfg.getGroup();
                if (perm.getDisplayGroups().contains(group.getName())) {
                  if (PermissionManager.check(req, db, perm, new ViewMembersCheck(group))) {
                    hasAccess = true;
                    break;
                  }
                }
              }
            }
            
            if (!hasAccess) {
              perm.setResponse(res);
              try {
                perm.displayAccessDenied(null, null);
              } catch (XTemplateException e) {
                throw new ServletException("Failed to display access denied response", e);
              }
              tr.abort();
              return;
            }
            
          } else {
            error_message = "Member not found with id "+id;
            http_error_code = HttpServletResponse.SC_NOT_FOUND;
          }
          
        } catch (NumberFormatException e) {
          error_message = "Invalid memberid parameter: "+memberid;
          http_error_code = HttpServletResponse.SC_NOT_FOUND;
        }

      } else if (collectionType != null) {
        // ignore the collection parameter for now and simply use the type directly
        // or with the simple predicate marker
        node_name = collectionType.indexOf('[') == -1 ? collectionType :
          collectionType.substring(0, collectionType.indexOf('['));
        pcheck = new AuthenticatedInternalCheck();
        
      } else {
        http_error_code = HttpServletResponse.SC_BAD_REQUEST;
        error_message = "No valid ID or collection parameter provided.";
      }
      
      // Nothing matches
      if (o == null  && collectionType == null && error_message == null) {
        http_error_code = HttpServletResponse.SC_NOT_FOUND;
        error_message = "No object could be loaded (probably due to an invalid ID or path parameter).";
      }

      // Check permissions
      if (error_message == null && pcheck != null) {
        if (!PermissionManager.check(req, res, db, perm, pcheck)) {
          tr.abort();
          return;
        }
      }

      
      // Load all constant predicates...
      List<Predicate> predicates;
      try {
        predicates = loadPredicates(req, db);
      } catch (IllegalAccessException e) {
        throw new ServletException("Failed to load predicates because of an illegal access", e);
      } catch (InvocationTargetException e) {
        throw new ServletException("Failed to load predicates because of a reflection error", e);
      }
      
      
      if (collectionType != null) {
        try {

          // 1. Try to get the collection type
          Class<? extends DBObject> cl = null;
          String fieldname = null;
          if ("groups".equals(collectionType) || collectionType.startsWith("groups[")) {
            fieldname = "groups";
            cl = Group.class;         
          } else if ("xlinks".equals(collectionType) || collectionType.startsWith("xlinks[")) {
            fieldname = "XLinksForMember";
            cl = XLink.class;
            
          } else if ("members".equals(collectionType) || collectionType.startsWith("members[")) {
            fieldname = "members";
            cl = Member.class;
            
          } else if ("hosts".equals(collectionType) || collectionType.startsWith("hosts[")) {
            fieldname = "hosts";
            cl = Host.class;
            
          } else if ("uris".equals(collectionType) || collectionType.startsWith("uris[")) {
            fieldname = "uris";
            cl = URI.class;
            
          } else if ("groupuris".equals(collectionType) || collectionType.startsWith("groupuris[")) {
            fieldname = "groupuris";
            cl = GroupURI.class;

          // OTHER COLLECTION
          } else {
            http_error_code = HttpServletResponse.SC_BAD_REQUEST;
            error_message = "Collection \""+collectionType+"\" is not supported.";
          }
          
          // Get the corresponding collection using the predicates and default predicates if defined
          if (cl != null) collection = loadCollection(collectionType, cl, fieldname, req, db, perm, predicates);
          
        } catch (DatabaseException ex) {
          http_error_code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
          error_message = "Error while loading the collection: "+ex.getMessage()+".";
        }

      // Otherwise just set the node name
      } else if (o != null){
        node_name = o.getClass().getSimpleName().toLowerCase();
      }

      // Get the custom xpath expression
      String xpath = req.getParameter("xpath");

      // Add default predicate to custom expression if and only if the getAll parameter was not
      // set to true.
      if (error_message == null && !checkForGetAll(db, perm, req)) {
        xpath = addDefaultPredicates(xpath, predicates, req, db, perm.getDisplayGroups());
      }

      // Now send everything to the XTemplate
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.setIncludeEmail(checkForGetEmails(db, perm, req));
      if (error_message != null) {
        tmpl.addObject("status", "error");
        tmpl.addObject("message", error_message);
        res.setStatus(http_error_code);
      } else {
        tmpl.addObject("status", "success");
        if (collection != null)
          tmpl.addObject(node_name, collection.iterator(), xpath, predicates.toArray(), true);
        else
          tmpl.addObject(node_name, o, xpath, predicates.toArray(), true);
      }
      tmpl.addObject("treemaxobjects", new Integer(getTreeMaxObjects(req)));

      // Resolve the template and finalise transaction
      tmpl.resolve();
      tr.commit();

    } catch (DatabaseException ex) {
      if (tr != null)
        tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      // Handle database errors
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load object from Database: "+ex.getMessage());
    } finally {
      db.close();
    }
  }

  /**
   * Stores the archive display option in the session and updates the user details
   * when the "archivedGroups" parameter changes it.
   * 
   * @param db  The database connection.
   * @param req The HTTP request.
   */
  private void checkForArchive(Database db, HttpServletRequest req) {
    // Was the "archivedGroups" parameter set?
    if (req.getParameter("archivedGroups") != null) {
      String new_val = "true".equals(req.getParameter("archivedGroups")) ? "show" : "hide";
      WebTransaction wtr = new WebTransaction(req.getSession(), "GroupExplorer", false);
      String old_val = (String)wtr.get("archive");
      if (old_val == null || !old_val.equals(new_val)) {
        wtr.add("archive", new_val);
        SecurityUtils.updateUserDetails(db, req);
      }
    }
  }

  /**
   * Checks whether all objects were requested and the user is a system administrator.
   * 
   * @param db   The database connection.
   * @param perm The Permission object.
   * @param req  The HTTP request.
   * 
   * @return the result of the check.
   */
  private boolean checkForGetAll(Database db, Permissions perm, HttpServletRequest req) {
    boolean getAll = "true".equals(req.getParameter("getAll"));
    if (!getAll) return false;

    // The request to get ALL objects (ignore any predicate) can only be by a admin of the system!
    return PermissionManager.check(req, db, perm, new AdminSystemCheck());
  }

  /**
   * Checks whether emails were requested and the user is a system administrator.
   * 
   * @param db   The database connection.
   * @param perm The Permission object.
   * @param req  The HTTP request.
   * 
   * @return the result of the check.
   */
  private boolean checkForGetEmails(Database db, Permissions perm, HttpServletRequest req) {
    final boolean getEmails = "true".equals(req.getParameter("getEmails"));
    if (!getEmails) return false;
    // The request to get Emails indication only be by a admin of the system!
    return PermissionManager.check(req, db, perm, new AdminSystemCheck());
  }

  /**
   * Returns the maximum number of objects to get for a collection.
   * 
   * @param req The HTTP request
   * @return The maximum number of elements.
   */
  private static int getTreeMaxObjects(HttpServletRequest req) {
    String treemaxobjects = req.getParameter("treeMaxObjects");
    if (treemaxobjects == null) treemaxobjects = GlobalSettings.get("treeMaxObjects", "100");
    try {
      return Integer.parseInt(treemaxobjects);
    } catch (NumberFormatException e) {
      return GlobalSettings.get("treeMaxObjects", DEFAULT_TREE_MAX_OBJECT);
    }
  }

  /**
   * Loads a collection using the specific type and predicates.
   * 
   * This method will also check for default predicates.
   * 
   * @param collectionType   The type of collection to load.
   * @param cl               The class of these collection (for the query method).
   * @param fieldname        The name of the field to search on (for the default predicate).
   * @param req              The HTTP request
   * @param db               The database connection.
   * @param perm             The Permission object.
   * @param predicates       The list of predicates
   * 
   * @return The corresponding collection
   * 
   * @throws QueryFailedException if the query failed
   */
  private Collection<? extends DBObject> loadCollection(String collectionType, Class<? extends DBObject> cl,
                                      String fieldname, HttpServletRequest req, Database db,
                                      Permissions perm, List<Predicate> predicates)
    throws QueryFailedException {
    if (collectionType == null) return null;
    
    // Iterate over predicates
    Predicate pred = null;
    while (collectionType.indexOf("[$") != -1) {
      try {
        String indexStr = collectionType.substring(collectionType.indexOf("[$") + 2,
            collectionType.indexOf(']'));
        int index = Integer.parseInt(indexStr);
        if (pred == null)
          pred = new Predicate(db);
        pred.addPredicate(predicates.get(index - 1));
        collectionType = collectionType.substring(collectionType.indexOf(']') + 1);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Invalid predicate definition (" + ex.getMessage() + ")");
      }
    }

    // Add default predicate - if "getAll" is not set
    if (!checkForGetAll(db, perm, req)) {
      Predicate defaultPred = getDefaultPredicate(fieldname, req, db, perm.getDisplayGroups());
      if (pred == null)
        pred = defaultPred;
      else
        pred.addPredicate(defaultPred);
    }

    // If path is empty - still need a predicate for the limits
    if (pred == null) {
      pred = new Predicate(db);
    }
    pred.setPaging(1, getTreeMaxObjects(req));

    // Compute query
    return DatabaseQuery.getCollection(db, cl, pred);
  }

  /**
   * Loads all the constant predicates for tree exploration
   * 
   * @param req The HTTP request.
   * @param db  The database connection.
   * @return a list of predicates
   * @throws IllegalAccessException if a predicate method cannot be accessed
   * @throws InvocationTargetException if a predicate method fails
   */
  private static List<Predicate> loadPredicates(HttpServletRequest req, Database db)
    throws IllegalAccessException, InvocationTargetException {
    List<Predicate> predicates = new ArrayList<Predicate>();
    int i = 1;
    String predicate;
    Method[] methods = null;

    // Iterate over predicate - if any exists
    while ((predicate = req.getParameter("predicate" + i + "Name")) != null) {
      List<String[]> predicateParameters = new ArrayList<String[]>();
      // Iterate to get parameter list
      for (int j = 1; true; j++) {
        String[] reqParam = req.getParameterValues("predicate" + i + "Param" + j);
        if (reqParam == null) {
          break;
        } else {
          predicateParameters.add(reqParam);
        }
      }

      // Find corresponding method if not already defined
      if (methods == null) {
        methods = Predicates.class.getMethods();
      }
      Method predicateMethod = null;
      for (int j = 0; predicateMethod == null && j < methods.length; j++) {
        if (methods[j].getName().equals("predicate" + predicate)
            && methods[j].getParameterTypes().length == predicateParameters.size() + 1) {
          predicateMethod = methods[j];
        }
      }
      if (predicateMethod == null) {
        throw new IllegalArgumentException("Invalid predicate method ("+ predicate
          +") with " + predicateParameters.size() + " parameters");
      }

      // Build parameters array
      Class<?> paramClasses[] = predicateMethod.getParameterTypes();
      Object[] params = new Object[paramClasses.length];
      params[0] = db;
      int j = 1;
      for (Iterator<String[]> iter = predicateParameters.iterator(); iter.hasNext(); j++) {
        String[] reqParam = iter.next();
        if (paramClasses[j].equals(String.class)) {
          params[j] = reqParam[0];
        } else if (paramClasses[j].equals(String[].class)) {
          params[j] = reqParam;
        } else if (paramClasses[j].equals(Long.class)) {
          params[j] = Long.parseLong(reqParam[0]);
        } else if (paramClasses[j].equals(Collection.class)) {
          params[j] = Arrays.asList(reqParam);
        } else if (paramClasses[j].equals(int.class)) {
          params[j] = Integer.parseInt(reqParam[0]);
        } else if (paramClasses[j].equals(boolean.class)) {
          params[j] = Boolean.valueOf(reqParam[0]);
        } else if (paramClasses[j].equals(Boolean.class)) {
          params[j] = Boolean.valueOf(reqParam[0]);
        } else {
          try {
            params[j] = paramClasses[j].cast(reqParam[0]);
          } catch (ClassCastException ce) {
            throw new IllegalArgumentException("Invalid parameter number " + j + " for predicate "
                + predicate + ": cannot cast to a " + paramClasses[j]);
          }
        }
      }

      // Execute method to create predicate
      Predicate predicateObject = (Predicate) predicateMethod.invoke(null, params);
      predicateObject.setPaging(1, getTreeMaxObjects(req));
      predicates.add(predicateObject);
      i++;
    }
    return predicates;
  }

  /**
   * Adds default predicates to custom predicates. When creating default predicates, it also creates
   * predicate chains which may be reused if the same nodes is used more than once in xpath
   * expression.
   * 
   * @param xpath         The custom xpath expression.
   * @param predicates    The list of predicates, to which new predicates are added.
   * @param req           The HTTP request.
   * @param db            The database connection.
   * @param displayGroups The groups the member can display.
   * @return the new xpath expression containing the new predicates.
   */
  private static String addDefaultPredicates(String xpath, List<Predicate> predicates,
      HttpServletRequest req, Database db, Collection<String> displayGroups) {
    if (xpath == null)
      return "";

    String newXpath = "";
    String[] subXpaths = xpath.split("\\|");
    Map<String, Long> defaultPredicates = new HashMap<String, Long>();
    Map<String, Long> createdPredicates = new HashMap<String, Long>();
    for (int j = 0; j < subXpaths.length; j++) {
      String[] items = Strings.split(subXpaths[j].trim(), '/');
      for (int i = 0; i < items.length; i++) {
        String item = items[i];
        int predicateIndex = item.indexOf("[$");
        if (predicateIndex == -1) {
          Predicate pred = getDefaultPredicate(item, req, db, displayGroups);
          if (pred != null) {
            if (defaultPredicates.containsKey(item)) {
              newXpath += item + "[$" + defaultPredicates.get(item) + "]";
            } else {
              pred.setPaging(1, getTreeMaxObjects(req));
              predicates.add(pred);
              newXpath += item + "[$" + predicates.size() + "]";
              defaultPredicates.put(item, new Long(predicates.size()));
            }
          } else {
            newXpath += item;
          }
        } else {
          String before = item.substring(0, predicateIndex);
          String after = item.substring(predicateIndex);
          Long index = createdPredicates.get(item);
          if (index == null) {
            Predicate newPred = getDefaultPredicate(before, req, db, displayGroups);
            if (newPred == null) newPred = new Predicate(db);
            
            // Parse user-defined predicate
            while (predicateIndex != -1) {
              int endPredicate = item.indexOf(']', predicateIndex);
              int x = new Integer(item.substring(predicateIndex + 2, endPredicate));
              if (x <= 0 || x > predicates.size())
                throw new IllegalArgumentException("Invalid predicate definition for predicate number "+x);
              newPred.addPredicate(predicates.get(x - 1));
              item = item.substring(0, predicateIndex) + item.substring(endPredicate + 1);
              predicateIndex = item.indexOf("[$");
            }
            predicates.add(newPred);
            createdPredicates.put(before + after, new Long(predicates.size()));
            newXpath += before + "[$" + predicates.size() + "]";
          } else {
            newXpath += before + "[$" + index + "]";
          }
        }
        if (i != items.length - 1) newXpath += "/";
      }
      if (j != subXpaths.length - 1) newXpath += " | ";
    }
    return newXpath;
  }

  
  /**
   * Returns the default predicate for a given node.
   * 
   * @param fieldName    the name of the field as defined in the object template.
   * @param req          the HTTP Request.
   * @param db           the Database.
   * @param displayGroups the groups the member can display.
   * 
   * @return the corresponding default predicate.
   */
  private static Predicate getDefaultPredicate(String fieldName, HttpServletRequest req,
                                               Database db, Collection<String> displayGroups) {

    Predicate pred = null;
    String archived_xlinks = req.getParameter("archive");
    if (archived_xlinks == null)
     archived_xlinks = Cookies.getPSCookieValue(req, "archive", "hide");
    
    // XLink collections
    if ("replies".equalsIgnoreCase(fieldName) ||
        "replyTos".equalsIgnoreCase(fieldName) ||
        "XLinksForMember".equalsIgnoreCase(fieldName) ||
        "XLinksForModifiedBy".equalsIgnoreCase(fieldName) ||
        "XLinksForAssignedTo".equalsIgnoreCase(fieldName) ||
        "XLinksForStatusChangedBy".equalsIgnoreCase(fieldName)) {
      // Get a predicate for groups, including archived XLinks only if they are shown.
      pred = Predicates.predicateXLinkByGroups(db, displayGroups, "show".equals(archived_xlinks));
        
    } else if ("membersForGroup".equalsIgnoreCase(fieldName) ||
               "groupsForMember".equalsIgnoreCase(fieldName)) {
      pred = Predicates.predicateMemberForGroupByGroups(db, displayGroups);

    } else if ("members".equalsIgnoreCase(fieldName)) {
      pred = Predicates.predicateRegisteredMembersByGroups(db, displayGroups);

    } else if ("groupuris".equalsIgnoreCase(fieldName)) {
      pred = Predicates.predicateGroupURIsByGroups(db, displayGroups);
      
    } else if ("uris".equalsIgnoreCase(fieldName)) {
      pred = Predicates.predicateURIsByGroups(db, displayGroups);
      
    } else if ("groups".equalsIgnoreCase(fieldName)) {
      pred = Predicates.predicateGroupsByGroups(db, displayGroups);

    } else if ("groupsForXLink".equalsIgnoreCase(fieldName)) {
      pred = Predicates.predicateGroupsForXLinkByGroups(db, displayGroups);
      
    } else if ("XLinksForLocator".equalsIgnoreCase(fieldName)) {
      pred = Predicates.predicateXLinksForLocatorByGroupsArchived(db, displayGroups, "show".equals(archived_xlinks));
    }
    return pred;
  }
  
}
