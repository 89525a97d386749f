package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules on members.
 */
public final class MemberRule {

  /** The name of the group of administrators. */
  public static final String ADMIN_GROUP = "admin";

  private MemberRule() {
  }

  /**
   * @param db     The database
   * @param member A member
   * @return whether it is a registered member of the administrators' group.
   * @throws DatabaseException If its memberships cannot be read
   */
  public static boolean isAdministrator(Database db, Member member) throws DatabaseException {
    for (Iterator<MemberForGroup> i = member.getGroupsForMember(); i.hasNext();) {
      MemberForGroup mfg = i.next();
      if (ADMIN_GROUP.equals(mfg.getGroup().getName()) && MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.normal)
        return true;
    }
    return false;
  }

  /**
   * @param flags The flags of the user details of a member
   * @return whether it is a registered member of the administrators' group.
   */
  public static boolean isAdministrator(UserDetails.Flags flags) {
    return registered(flags.groups().get(ADMIN_GROUP));
  }

  /**
   * @param db       The database
   * @param memberId A member ID (may be <code>null</code>)
   * @return whether the member manages a group (is its moderator, or has the 'e' editor flag).
   * @throws DatabaseException If its memberships cannot be read
   */
  public static boolean isManager(Database db, Long memberId) throws DatabaseException {
    Member member = memberId != null ? DatabaseQuery.getMemberById(db, memberId) : null;
    if (member == null) return false;
    for (Iterator<MemberForGroup> i = member.getGroupsForMember(); i.hasNext();) {
      MemberForGroup mfg = i.next();
      if (MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.normal
          && (mfg.getModerator() != null || has(mfg.getEditorFlags(), 'e')))
        return true;
    }
    return false;
  }

  /**
   * @param details The user details of a member
   * @param group   The name of a group
   * @return whether the member is an administrator or a registered manager of the group (editor flag 'e').
   */
  public static boolean isManagerForGroup(UserDetails details, String group) {
    String flags = details.flags().groups().get(group);
    return isAdministrator(details.flags()) || (registered(flags) && has(flags, 'e'));
  }

  /**
   * @param details The user details of a member
   * @return the names of the groups it manages (registered, editor flag 'e').
   */
  public static Collection<String> getManagerGroupnames(UserDetails details) {
    List<String> names = new ArrayList<String>();
    for (Map.Entry<String, String> e : details.flags().groups().entrySet()) {
      if (registered(e.getValue()) && has(e.getValue(), 'e')) names.add(e.getKey());
    }
    return names;
  }

  /**
   * @param db     The database
   * @param groups Groups
   * @return the registered members who edit documents in any of them, each once.
   * @throws DatabaseException If the memberships cannot be read
   */
  public static Collection<Member> getContributorsForGroups(Database db, Collection<Group> groups) throws DatabaseException {
    Map<Long, Member> members = new LinkedHashMap<Long, Member>();
    for (Group g : groups) {
      for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupId(db, g.getId())) {
        if (MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.normal && MemberForGroupRule.getRole(mfg).isEditor())
          members.put(mfg.getMember().getId(), mfg.getMember());
      }
    }
    return members.values();
  }

  /**
   * @param groups Groups
   * @param flags  The flags of the user details of a member
   * @return the groups the member is registered in (all of them for an administrator).
   */
  public static Collection<Group> removeNonMemberGroups(Collection<Group> groups, UserDetails.Flags flags) {
    if (isAdministrator(flags)) return groups;
    List<Group> kept = new ArrayList<Group>();
    for (Group g : groups) {
      if (registered(flags.groups().get(g.getName()))) kept.add(g);
    }
    return kept;
  }

  /**
   * @param groups Groups
   * @param names  Names of groups
   * @return the groups named.
   */
  public static Collection<Group> removeOtherGroups(Collection<Group> groups, List<String> names) {
    List<Group> kept = new ArrayList<Group>();
    for (Group g : groups) {
      if (names.contains(g.getName())) kept.add(g);
    }
    return kept;
  }

  /**
   * @param member A member
   * @return whether it has an email address.
   */
  public static boolean hasEmail(Member member) {
    return member.getEmail() != null && !member.getEmail().trim().isEmpty();
  }

  /**
   * @param member A member
   * @return whether its account was activated.
   */
  public static boolean isMemberActivated(Member member) {
    return member.getActivated() != null;
  }

  /**
   * @param member A member
   * @return its first name and surname (either may be missing).
   */
  public static String getFullName(Member member) {
    String first = member.getFirstName() != null ? member.getFirstName() : "";
    String last = member.getSurname() != null ? member.getSurname() : "";
    return (first + " " + last).trim();
  }

  /**
   * The key of a password reset: a digest of the member's ID, email and current password, so it
   * stops working once the password changes.
   *
   * @param member A member
   * @return the key.
   */
  public static String generateResetPasswordKey(Member member) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] d = md.digest((member.getId() + ":" + member.getEmail() + ":" + member.getPassword()).getBytes(StandardCharsets.UTF_8));
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < 16; i++) s.append(String.format("%02x", d[i]));
      return s.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @param member A member
   * @param key    A password reset key
   * @return whether it is the member's current key.
   */
  public static boolean checkResetPasswordKey(Member member, String key) {
    return key != null && MessageDigest.isEqual(generateResetPasswordKey(member).getBytes(StandardCharsets.UTF_8),
        key.trim().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return whether membership flags (<code>null</code>: no membership) are those of a registered member.
   */
  private static boolean registered(String flags) {
    return flags != null && !has(flags, 'd') && !has(flags, 'n') && !has(flags, 'm');
  }

  private static boolean has(String flags, char c) {
    return flags != null && flags.indexOf(c) != -1;
  }

}
