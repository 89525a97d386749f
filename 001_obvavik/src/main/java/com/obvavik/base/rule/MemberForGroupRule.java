package com.obvavik.base.rule;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.Role;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rules on memberships: their role and status, registering and deregistering.
 *
 * <p>The editor flags of a membership hold its state: 'd' deregistered (or waiting), 'n' invited,
 * 's' waiting for the moderator to accept a self-registration, 'm' waiting for the member to
 * confirm; and the role letters 'e' (editor) and 'a' (approver). A moderator has a moderator
 * record.
 */
public final class MemberForGroupRule {

  /** Sorts memberships by member surname, first name, then username. */
  public static final Comparator<Membership> SORT_MEMBERSHIP_BY_MEMBER_NAME = Comparator
      .comparing((Membership m) -> lower(m.getMember().getSurname()))
      .thenComparing(m -> lower(m.getMember().getFirstName()))
      .thenComparing(m -> lower(m.getMember().getUsername()));

  private MemberForGroupRule() {
  }

  /**
   * @param mfg A membership
   * @return its role.
   */
  public static Role getRole(MemberForGroup mfg) {
    return Role.valueOf(com.obvavik.base.rule.Role.of(mfg.getEditorFlags(), Boolean.TRUE.equals(mfg.getEditor()),
        mfg.getModerator() != null).name());
  }

  /**
   * @param mfg A membership
   * @return its status: invited ('n' or 'm'), deleted ('d'), otherwise normal.
   */
  public static MemberForGroupStatus getStatus(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags() != null ? mfg.getEditorFlags() : "";
    if (flags.indexOf('n') != -1 || flags.indexOf('m') != -1) return MemberForGroupStatus.invited;
    if (flags.indexOf('d') != -1) return MemberForGroupStatus.deleted;
    return MemberForGroupStatus.normal;
  }

  /**
   * @param mfg A membership
   * @return whether it is deregistered, or not yet registered (flag 'd').
   */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    return mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('d') != -1;
  }

  /**
   * Registers a member in a group: creates the membership if there is none (with the default role
   * of the group: contributor with group flag 't', else reviewer), then sets its notification,
   * listing and details. Unless forced, a group with moderated registration (flag 'r') leaves it
   * waiting for the moderator ("ds") and one with confirmed registration (flag 'c') waiting for the
   * member ("dm"); otherwise, or when forced, the member is registered.
   *
   * @param db           The database
   * @param tr           The transaction (not committed here)
   * @param member       The member
   * @param group        The group
   * @param notification The notification type (<code>null</code>: the default of the group)
   * @param listed       Whether the email of the member is shown to the group
   * @param details      The details of the member for the group (<code>null</code>: unchanged)
   * @param force        Whether to register without moderation or confirmation
   * @return the membership.
   * @throws DatabaseException If it cannot be stored
   */
  public static MemberForGroup register(Database db, Transaction tr, Member member, Group group, String notification,
      boolean listed, MemberGroupDetails details, boolean force) throws DatabaseException {
    String groupFlags = group.getFlags() != null ? group.getFlags() : "";
    Notification notify = Notification.forType(notification);
    if (notify == null) notify = Notification.forFlags(groupFlags);
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    if (mfg == null) {
      com.obvavik.base.rule.Role role = groupFlags.indexOf('t') != -1 ? com.obvavik.base.rule.Role.CONTRIBUTOR
          : com.obvavik.base.rule.Role.REVIEWER;
      mfg = MemberForGroup.create(db);
      mfg.setMember(member);
      mfg.setEditorFlags(role.getFlags());
      mfg.setEditor(role.isEditor());
      mfg.setListed(listed);
      mfg.setNotification(notify.type());
      group.addMembersForGroup(mfg);
      mfg = mfg.insert(db);
    } else {
      mfg.setListed(listed);
      mfg.setNotification(notify.type());
    }
    if (details != null) mfg.setMemberGroupDetails(details);
    String flags = mfg.getEditorFlags() != null ? mfg.getEditorFlags() : "";
    for (char c : new char[] { 'd', 'n', 's', 'm' }) flags = flags.replace(String.valueOf(c), "");
    if (!force && groupFlags.indexOf('r') != -1) flags += "ds";
    else if (!force && groupFlags.indexOf('c') != -1) flags += "dm";
    mfg.setEditorFlags(flags);
    return mfg;
  }

  /**
   * Deregisters a member: deletes the membership and its moderator record.
   *
   * @param db  The database
   * @param mfg The membership
   * @throws DatabaseException If it cannot be deleted
   */
  public static void deleteMemberForGroup(Database db, MemberForGroup mfg) throws DatabaseException {
    if (mfg.getModerator() != null) {
      Moderator mod = mfg.getModerator();
      mfg.setModerator(null);
      mod.delete(db);
    }
    mfg.delete(db);
  }

  /**
   * @param group     The group
   * @param member    The member
   * @param subgroups Whether a membership through a subgroup counts
   * @param db        The database
   * @return the membership of the member in the group, <code>null</code> if none.
   * @throws DatabaseException If it cannot be looked up
   */
  public static Membership getMembership(Group group, Member member, boolean subgroups, Database db) throws DatabaseException {
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
    if (mfg != null) return new Membership(mfg, group);
    if (!subgroups) return null;
    for (GroupForGroup gfg : group.getMemberGroups()) {
      mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gfg.getMemberGroup().getId(), member.getId());
      if (mfg != null) {
        Membership m = new Membership(mfg, group);
        m.addSubgroup(gfg.getMemberGroup().getName());
        return m;
      }
    }
    return null;
  }

  /**
   * @param gfgs The subgroups of a group (<code>null</code>: none)
   * @param mfgs Memberships in the group or in its subgroups
   * @return one membership of the group per member; those through subgroups name them.
   */
  public static List<Membership> getGroupMemberships(Collection<GroupForGroup> gfgs, Collection<MemberForGroup> mfgs) {
    Map<Long, Membership> byMember = new LinkedHashMap<Long, Membership>();
    Group parent = gfgs == null || gfgs.isEmpty() ? null : gfgs.iterator().next().getGroup();
    for (MemberForGroup mfg : mfgs) {
      Long id = mfg.getMember().getId();
      boolean direct = parent == null || mfg.getGroup().getId().equals(parent.getId());
      Membership m = byMember.get(id);
      if (m == null || (direct && m.getSubgroupsAsString() != null)) {
        Membership n = new Membership(mfg, direct ? mfg.getGroup() : parent);
        if (m != null) n.addSubgroups(m);
        m = n;
        byMember.put(id, m);
      }
      if (!direct) m.addSubgroup(mfg.getGroup().getName());
    }
    return new ArrayList<Membership>(byMember.values());
  }

  /**
   * @param mfgs      The memberships of a member
   * @param subgroups Whether to add the memberships of the groups these groups are subgroups of
   * @param db        The database
   * @return the memberships.
   * @throws DatabaseException If the parent groups cannot be looked up
   */
  public static List<Membership> getMemberMemberships(Collection<MemberForGroup> mfgs, boolean subgroups, Database db)
      throws DatabaseException {
    List<Membership> memberships = new ArrayList<Membership>();
    for (MemberForGroup mfg : mfgs) memberships.add(new Membership(mfg, mfg.getGroup()));
    if (subgroups) {
      for (Group g : DatabaseQuery.getAllGroupsColAlpha(db)) {
        for (GroupForGroup gfg : g.getMemberGroups()) {
          for (MemberForGroup mfg : mfgs) {
            if (gfg.getMemberGroup().getId().equals(mfg.getGroup().getId())) {
              Membership m = new Membership(mfg, g);
              m.addSubgroup(mfg.getGroup().getName());
              memberships.add(m);
            }
          }
        }
      }
    }
    return memberships;
  }

  /**
   * @return the value in lower case, "" if <code>null</code>.
   */
  private static String lower(String s) {
    return s != null ? s.toLowerCase() : "";
  }


  /**
   * Stores the details a member gives for a group (parameters "field1" to "field15" of its details
   * form) in the member's membership of the group; a member not yet in the group is registered in it
   * first (parameters "notify" and "listed").
   *
   * @param db    The database
   * @param tr    The current transaction
   * @param req   The request with the form
   * @param mem   The member
   * @param group The group
   * @throws DatabaseException If the membership or the details cannot be stored
   * @throws EmailException Declared for the callers, which report mail failures (none is sent here)
   */
  public static void handleDetailsForm(Database db, Transaction tr, HttpServletRequest req,
      Member mem, Group group) throws DatabaseException, EmailException {
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
    if (mfg == null)
      mfg = register(db, tr, mem, group, req.getParameter("notify"), "Yes".equals(req.getParameter("listed")), null, true);
    mfg.setMemberGroupDetails(MemberGroupDetailsRule.updateDetails(db, tr, req, mem, group, mfg, false));
  }

  /**
   * For a registration left waiting: asks the moderators to accept it (flag 's') or the member to
   * confirm it (flag 'm'), then writes a message page saying so.
   *
   * @param req      The request
   * @param res      The response the page is written to
   * @param db       The database
   * @param tr       The transaction (not committed here)
   * @param mfg      The waiting membership
   * @param redirect Where the page links to, may be <code>null</code>
   * @throws EmailException If the mail cannot be sent
   * @throws IOException If the page cannot be written
   */
  public static void sendModeratorOrConfirmMessage(HttpServletRequest req, HttpServletResponse res, Database db, Transaction tr,
      MemberForGroup mfg, String redirect) throws EmailException, IOException {
    boolean moderated = mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('s') != -1;
    String message;
    if (moderated) {
      EmailUtilities.sendMembershipAccept(db, mfg);
      message = "Your registration to group " + mfg.getGroup().getName() + " awaits the approval of its moderator.";
    } else {
      EmailUtilities.sendMembershipConfirm(db, mfg, null);
      message = "An email was sent to you: please follow its link to confirm your registration to group "
          + mfg.getGroup().getName() + ".";
    }
    XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
    tmpl.addObject("title", "Registration Pending");
    tmpl.addObject("status", "success");
    tmpl.addObject("message", message);
    if (redirect != null) {
      tmpl.addObject("link", redirect);
      tmpl.addObject("linkLabel", "Continue");
    }
    tmpl.resolve(Settings.messagePage);
  }

}
