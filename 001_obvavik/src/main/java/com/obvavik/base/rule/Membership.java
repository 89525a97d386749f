package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The membership of a member in a group, directly or through subgroups.
 */
public final class Membership {

  /** The direct membership. */
  private final MemberForGroup mfg;

  /** The group. */
  private final Group group;

  /** The names of the subgroups through which the member belongs to the group. */
  private final List<String> subgroups = new ArrayList<String>();

  /**
   * @param mfg   The membership of the member in the group or in one of its subgroups
   * @param group The group
   */
  Membership(MemberForGroup mfg, Group group) {
    this.mfg = mfg;
    this.group = group;
  }

  /**
   * @param name The name of a subgroup through which the member belongs to the group
   */
  void addSubgroup(String name) {
    if (!this.subgroups.contains(name)) this.subgroups.add(name);
  }

  /**
   * @param other A membership whose subgroups this one also goes through
   */
  void addSubgroups(Membership other) {
    for (String s : other.subgroups) addSubgroup(s);
  }

  /** @return the group. */
  public Group getGroup() {
    return this.group;
  }

  /** @return the member. */
  public Member getMember() {
    return this.mfg.getMember();
  }

  /** @return the ID of the direct membership. */
  public Long getMemberForGroupID() {
    return this.mfg.getId();
  }

  /** @return whether the email of the member is shown to the group. */
  public boolean getListed() {
    return Boolean.TRUE.equals(this.mfg.getListed());
  }

  /** @return the notification ("None" when not set). */
  public String getNotification() {
    return this.mfg.getNotification() != null ? this.mfg.getNotification() : Notification.NONE.type();
  }

  /** @return the role. */
  public Role getRole() {
    return Role.forAttribute(MemberForGroupRule.getRole(this.mfg).attribute());
  }

  /** @return the status: "normal", "invited" or "deleted". */
  public String getStatus() {
    return MemberForGroupRule.getStatus(this.mfg).toString();
  }

  /** @return whether the member was removed from the group. */
  public boolean isDeleted() {
    return MemberForGroupRule.isDeletedMember(this.mfg);
  }

  /** @return the details of the member for the group. */
  public MemberGroupDetails getMemberGroupDetails() {
    return this.mfg.getMemberGroupDetails();
  }

  /** @return the comma-separated names of the subgroups, <code>null</code> if a direct membership. */
  public String getSubgroupsAsString() {
    return this.subgroups.isEmpty() ? null : String.join(",", this.subgroups);
  }

}
