package com.obvavik.base.permission;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.rule.AdminRule;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;

public final class ViewCustomURICheck extends PermissionCheck {

  /**
   * The request used to check the server name.
   */
  private HttpServletRequest req = null;

  public ViewCustomURICheck(URI u, HttpServletRequest r) {
    this.uri = u;
    this.req = r;
  }

  @Deprecated
  public ViewCustomURICheck(String uri, HttpServletRequest r) {
    this.uriString = uri;
    this.req = r;
  }

  @Override
  public boolean hasAccess(Database dbc, Permissions perm) {
    // The server-name check runs first. If it fails, access is denied whatever the permissions
    // allow.
    if (!AdminRule.checkServerName(dbc, this.req))
      return false;
    return perm.getViewURI();
  }

  @Override
  public String getRegisterURL() {
    // Reads this.uri, which only the URI constructor sets. The String constructor sets uriString
    // instead, which is used when uri is absent.
    return TemplateConstants.get("sitePrefix") + "/page/~/preferences/register?uri="
        + (this.uri != null ? this.uri.getId() : this.uriString);
  }
}
