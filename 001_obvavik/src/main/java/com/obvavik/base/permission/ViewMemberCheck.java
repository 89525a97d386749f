package com.obvavik.base.permission;

import com.obvavik.db.model.Member;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to the member itself and to administrators; with a second check, that check must grant access too (in its own context).
 */
public final class ViewMemberCheck extends PermissionCheck {

  /** The member. */
  private final Member member;

  /** The other check, may be <code>null</code>. */
  private final PermissionCheck also;

  /**
   * @param m The member
   */
  public ViewMemberCheck(Member m) {
    this(m, null);
  }

  /**
   * @param m     The member
   * @param check The other check to pass
   */
  public ViewMemberCheck(Member m, PermissionCheck check) {
    this.member = m;
    this.also = check;
    if (check != null) {
      this.grp = check.grp;
      this.uri = check.uri;
      this.uriString = check.uriString;
    }
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    boolean self = this.member != null && perm.getMemberId() != null && perm.getMemberId().equals(this.member.getId());
    if (!self && !perm.getAdminSystem()) return false;
    return this.also == null || this.also.hasAccess(db, perm);
  }

}
