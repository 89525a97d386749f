package com.obvavik.base.permission;

import com.obvavik.db.model.Member;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to the groups of a member to the member itself and to administrators.
 */
public final class ViewMemberGroupsCheck extends PermissionCheck {

  /** The member. */
  private final Member member;

  /**
   * @param m The member
   */
  public ViewMemberGroupsCheck(Member m) {
    this.member = m;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (perm.getAdminSystem()) return true;
    return this.member != null && perm.getMemberId() != null && perm.getMemberId().equals(this.member.getId());
  }

}
