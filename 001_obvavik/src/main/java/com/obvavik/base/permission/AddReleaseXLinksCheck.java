/*
 * Decides whether a user may add release XLinks, optionally limited to a list of document
 * statuses. hasAccess first requires the add-release permission and grants access at once when no
 * statuses were given. Otherwise it loads the group's properties and picks one status property
 * according to the user's highest permission. Access is granted only if every requested status
 * appears in that property's comma-separated value.
 */
package com.obvavik.base.permission;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class AddReleaseXLinksCheck extends PermissionCheck {
  /** All the statuses that the document created by the XLink should allow. */
  private final List<String> statuses;

  @Deprecated
  public AddReleaseXLinksCheck(URI u) {
    this.uri = u;
    statuses = new ArrayList<String>();
  }

  public AddReleaseXLinksCheck(Group g, URI u) {
    this.grp = g;
    this.uri = u;
    statuses = new ArrayList<String>();
  }

  public AddReleaseXLinksCheck(Group g, URI u, List<String> thestatuses) {
    this.grp = g;
    this.uri = u;
    statuses = new ArrayList<String>();
    if (thestatuses != null)
      statuses.addAll(thestatuses);
  }

  @Override
  public boolean hasAccess(Database dbc, Permissions perm) {
    if (!perm.getAddReleaseXLinks())
      return false;
    else if (statuses.isEmpty())
      return true;
    Properties groupProperties;
    try {
      // If the group properties fail to load, access is denied instead of an exception being
      // thrown.
      groupProperties = GroupProperties.get(dbc, this.grp);
    } catch (QueryFailedException e) {
      return false;
    } catch (IOException e) {
      return false;
    }
    // The first true flag wins, in this order: approve-all, edit-all, set-groups, and otherwise
    // reviewer.
    String propertyName = perm.getApproveAllXLinks() ? "documentStatusApprover"
        : perm.getEditAllXLinks() ? "documentStatusManager" : perm.getSetGroups() ? "documentStatusContributor"
            : "documentStatusReviewer";
    // the statuses this group allows
    String propertyValue = groupProperties.getProperty(propertyName, "");
    // A missing property gives an empty string, which splits into one empty entry, so any
    // non-empty requested status is refused.
    List<String> allowedStatuses = Arrays.asList(propertyValue.split(","));
    for (String s : this.statuses)
      if (!allowedStatuses.contains(s))
        return false;
    return true;
  }

}
