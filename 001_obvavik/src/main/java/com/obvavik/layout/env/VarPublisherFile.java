package com.obvavik.layout.env;

import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Instance of publisher file in template system.
 */
public final class VarPublisherFile extends VarURI {

  /**
   * Has the access to the file.
   */
  private boolean hasAccess;

  /**
   * Private constructor, creates a Var instance.
   */
  private VarPublisherFile(String path, String group, String jsid) {
    super(null);
    this.group = group;
    put("docpath", path);
    // computed type based on file extension
    if (path.endsWith(".psml")) {
      put("type", "application/vnd.obvavik.psml+xml");
      put("styleformat", "psml");
    } else {
      put("type", "text/xml");
      put("styleformat", "standard");
    }
  }

  /**
   * @see com.obvavik.layout.env.VarInstance#hasAccess()
   */
  @Override
  public boolean hasAccess() {
    // This is false until newVarPublisherFile has run the permission check.
    return this.hasAccess;
  }

  /**
   * Returns a new VarPublisherFile instance as a Var object.
   * @param path The local path to the publisher file.
   * @param req The request to set the Varinstance state (cookies, session attributes...).
   * @param db The database connection to set the Varinstance state.
   * @param group the document group.
   * @return the corresponding Var object or null if the path is null.
   * @throws InstantiationException if the Instance could not be created.
   */
  public static VarPublisherFile newVarPublisherFile(String path, HttpServletRequest req, Database db,
                                                     String group) throws InstantiationException {
    VarPublisherFile var = null;
    // A null path returns null without touching the session or checking permissions.
    if (path != null) {
      // getSession() creates a new session if the request has none.
      var = new VarPublisherFile(path, group, req.getSession().getId());
      Permissions permissions = new Permissions();
      // Access does not depend on the path. Every file gets the same authenticated internal check,
      // made with a fresh Permissions object.
      var.hasAccess = PermissionManager.check(req, db, permissions, new AuthenticatedInternalCheck());
    }
    return var;
  }
}
