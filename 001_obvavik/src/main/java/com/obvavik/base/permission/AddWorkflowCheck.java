package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.util.List;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may set the workflow of a document: the editors of the group, when their role allows each status asked for (see AddReleaseXLinksCheck).
 */
public final class AddWorkflowCheck extends PermissionCheck {

  /** The statuses, may be <code>null</code>. */
  private final List<String> statuses;

  /**
   * @param g The group
   * @param u The document
   */
  public AddWorkflowCheck(Group g, URI u) {
    this(g, u, null);
  }

  /**
   * @param g  The group
   * @param u  The document
   * @param st The statuses the workflow sets
   */
  public AddWorkflowCheck(Group g, URI u, List<String> st) {
    this.grp = g;
    this.uri = u;
    this.statuses = st;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getAddEditXLinks() && new AddReleaseXLinksCheck(this.grp, this.uri, this.statuses).hasAccess(db, perm);
  }

}
