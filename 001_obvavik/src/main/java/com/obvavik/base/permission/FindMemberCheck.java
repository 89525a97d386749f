package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Grants access to those who may look members up: administrators and the managers of a group.
 */
public final class FindMemberCheck extends PermissionCheck {

  public FindMemberCheck() {
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (perm.getAdminSystem()) return true;
    try {
      return MemberRule.isManager(db, perm.getMemberId());
    } catch (DatabaseException ex) {
      // Access is denied if the memberships cannot be read.
      return false;
    }
  }

}
