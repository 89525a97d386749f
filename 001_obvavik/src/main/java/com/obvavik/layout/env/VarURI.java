package com.obvavik.layout.env;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.URIs;

import javax.servlet.http.HttpServletRequest;

/**
 * A layout variable for a document (URI): its ID, path, URL, type, title and whether the user may
 * view it.
 */
public class VarURI extends VarInstance {

  /**
   * The name of the group the document is looked up in.
   */
  protected String group;

  /**
   * Whether the user may view the document.
   */
  private boolean _hasAccess;

  /**
   * @param uri The document (<code>null</code> for a subclass that sets its values itself).
   */
  protected VarURI(URI uri) {
    if (uri != null) {
      put("id", String.valueOf(uri.getId()));
      put("docpath", uri.getPath());
      put("url", GroupURIs.truncatePath(URIs.getURIString(uri)));
      put("external", Boolean.valueOf(URIs.isExternal(uri)));
      put("title", uri.getDisplayTitle());
      put("type", uri.getType());
      put("styleformat", "application/vnd.obvavik.psml+xml".equals(uri.getType()) ? "psml" : "standard");
    }
  }

  /**
   * @return <code>true</code> if the user may view the document.
   */
  public boolean hasAccess() {
    return this._hasAccess;
  }

  /**
   * Creates the variable for a document, checking whether the user may view it.
   *
   * @param uri   The document.
   * @param db    The database.
   * @param req   The HTTP request of the user.
   * @param group The name of the group the document is looked up in.
   *
   * @return the variable or <code>null</code> if the document is <code>null</code>.
   *
   * @throws InstantiationException if the variable cannot be made.
   */
  public static VarURI newVarURI(URI uri, Database db, HttpServletRequest req, String group) throws InstantiationException {
    if (uri == null) return null;
    VarURI var = new VarURI(uri);
    var.group = group;
    var._hasAccess = PermissionManager.check(req, db, new Permissions(), new ViewURICheck(uri));
    return var;
  }

  @Override
  public String toString() {
    return "[URI:" + get("id") + "]";
  }

}
