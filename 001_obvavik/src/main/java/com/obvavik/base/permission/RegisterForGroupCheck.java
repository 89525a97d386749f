package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to register a member in a group: to those who may edit the group, and to the member itself when the group is open to registration (public, moderated or confirmed registration: flags 'p', 'r' or 'c'), not archived, and not the administrators' group.
 */
public final class RegisterForGroupCheck extends PermissionCheck {

  /** The member. */
  private final Member member;

  /**
   * @param m The member
   * @param g The group
   */
  public RegisterForGroupCheck(Member m, Group g) {
    this.member = m;
    this.grp = g;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (perm.getEditGroup()) return true;
    if (this.member == null || this.grp == null || perm.getMemberId() == null || !perm.getMemberId().equals(this.member.getId()))
      return false;
    if (MemberRule.ADMIN_GROUP.equals(this.grp.getName())) return false;
    String flags = this.grp.getFlags() != null ? this.grp.getFlags() : "";
    return flags.indexOf('d') == -1 && (flags.indexOf('p') != -1 || flags.indexOf('r') != -1 || flags.indexOf('c') != -1);
  }

}
