package com.obvavik.base.permission;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * A check of the rights of the current user in a context: a group, a URI or a URI string set by
 * the constructor of the subclass.
 *
 * <p>{@link PermissionManager} fills the permissions for this context, then asks
 * {@link #hasAccess(Database, Permissions)}.
 */
public abstract class PermissionCheck {

  /** The group of the context, may be <code>null</code>. */
  protected Group grp;

  /** The URI of the context, may be <code>null</code>. */
  protected URI uri;

  /** The URL or path of the context, when there is no URI object, may be <code>null</code>. */
  protected String uriString;

  /**
   * @param db   The database
   * @param perm The rights of the user in the context of this check
   * @return whether the user is granted access.
   */
  public abstract boolean hasAccess(Database db, Permissions perm);

  /**
   * @return where an anonymous user who is refused goes to register or log in; <code>null</code>
   *         to answer "401 Unauthorized" instead.
   */
  public String getRegisterURL() {
    return null;
  }

}
