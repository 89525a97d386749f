package com.obvavik.member;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.Role;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks and look-ups shared by the membership generators.
 *
 * <p>The <code>check*</code> methods set the error on the response and return <code>false</code>
 * when the value is refused.
 */
public final class Members {

  /** Shortest password accepted for an administrator. */
  private static final int ADMIN_PASSWORD_LENGTH = 8;

  private Members() {
  }

  /**
   * @param first   The first name (<code>null</code>: unchanged)
   * @param surname The surname (<code>null</code>: unchanged)
   * @param res     The response
   * @return <code>false</code> if a name is given but blank or holds markup characters.
   */
  public static boolean checkNames(String first, String surname, GeneratorResponse res) {
    for (String name : new String[] { first, surname }) {
      if (name != null && (name.trim().isEmpty() || name.matches(".*[<>&\"].*"))) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_NAMES, "Invalid name: '" + name + "'");
        return false;
      }
    }
    return true;
  }

  /**
   * @param email    The email (<code>null</code>: unchanged)
   * @param username The username (<code>null</code> or empty: unchanged)
   * @param existing The member they are for, <code>null</code> for a new one
   * @param db       The database
   * @param res      The response
   * @return <code>false</code> if the email is not an address or another member has the email or username.
   * @throws DatabaseException If the members cannot be looked up
   */
  public static boolean checkEmailUsername(String email, String username, Member existing, Database db,
      GeneratorResponse res) throws DatabaseException {
    if (email != null && !email.isEmpty() && !EmailUtilities.isAddress(email)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL, "Invalid email: '" + email + "'");
      return false;
    }
    if (existing == null && (email == null || email.isEmpty()) && (username == null || username.isEmpty())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_EMAIL, "An email or a username is required");
      return false;
    }
    Member other = email != null && !email.isEmpty() ? DatabaseQuery.getMemberByEmail(db, email) : null;
    if ((other == null || (existing != null && other.getId().equals(existing.getId())))
        && username != null && !username.isEmpty()) other = DatabaseQuery.getMemberByUsername(db, username);
    if (other != null && (existing == null || !other.getId().equals(existing.getId()))) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
      return false;
    }
    return true;
  }

  /**
   * @param password The password (<code>null</code>: generated or unchanged)
   * @param isAdmin  Whether it is for an administrator
   * @param res      The response
   * @return <code>false</code> if an administrator's password is shorter than 8 characters.
   */
  public static boolean checkPassword(String password, boolean isAdmin, GeneratorResponse res) {
    if (password != null && isAdmin && password.length() < ADMIN_PASSWORD_LENGTH) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_PASSWORD,
          "An administrator's password needs " + ADMIN_PASSWORD_LENGTH + " characters or more");
      return false;
    }
    return true;
  }

  /**
   * @param role The role (<code>null</code>: unchanged)
   * @param res  The response
   * @return <code>false</code> if the role is given but not recognised.
   */
  public static boolean checkRole(String role, GeneratorResponse res) {
    if (role != null && Role.forTitle(role) == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE, "Unknown role: '" + role + "'");
      return false;
    }
    return true;
  }

  /** The secret of the email confirmation keys, drawn at each start of the web app. */
  private static final byte[] SECRET = new byte[32];

  static {
    new SecureRandom().nextBytes(SECRET);
  }

  /**
   * @param memberId The ID of the member changing address
   * @param email    A new email address
   * @return the key confirming the change of this member to this address: only the server can
   *         compute it, and it is the same for one member and address until the web app restarts
   *         (HMAC-SHA256 with a secret).
   */
  public static String emailConfirmKey(Long memberId, String email) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
      byte[] d = mac.doFinal(("email-confirm:" + memberId + ':' + email.toLowerCase()).getBytes(StandardCharsets.UTF_8));
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < 16; i++) s.append(String.format("%02x", d[i]));
      return s.toString();
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * @param group A group
   * @return the membership of its moderator, <code>null</code> if it has none.
   */
  public static MemberForGroup findModerator(Group group) {
    for (Iterator<MemberForGroup> i = group.getMembersForGroup(); i.hasNext();) {
      MemberForGroup mfg = i.next();
      if (mfg.getModerator() != null) return mfg;
    }
    return null;
  }

  /**
   * @param member A member
   * @param group  A group
   * @return the membership of the member in the group, <code>null</code> if none.
   */
  public static MemberForGroup getMemberForGroup(Member member, Group group) {
    for (Iterator<MemberForGroup> i = group.getMembersForGroup(); i.hasNext();) {
      MemberForGroup mfg = i.next();
      if (mfg.getMember() != null && mfg.getMember().getId().equals(member.getId())) return mfg;
    }
    return null;
  }

  /**
   * Makes a membership the moderator of its group.
   *
   * @param mfg The membership
   * @param db  The database
   * @throws DatabaseException If the moderator cannot be stored
   */
  public static void setAsModerator(MemberForGroup mfg, Database db) throws DatabaseException {
    mfg.setModerator(Moderator.create(db).insert(db));
  }

  /**
   * Removes the moderator record of a membership.
   *
   * @param mfg The membership
   * @param db  The database
   * @throws DatabaseException If the moderator cannot be deleted
   */
  public static void removeAsModerator(MemberForGroup mfg, Database db) throws DatabaseException {
    Moderator mod = mfg.getModerator();
    mfg.setModerator(null);
    if (mod != null) mod.delete(db);
  }

}
