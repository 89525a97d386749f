package com.obvavik.base.permission;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the rights of the current user for the context of a {@link PermissionCheck} and asks the
 * check.
 *
 * <p>The rights in a group come from the member's registered membership (not deleted, not
 * pending):
 * <ul>
 *   <li>any member: view the group, its documents and members; add comments (in a group whose
 *   flags hold 'o', reviewers may not); edit, archive and delete their own comments;</li>
 *   <li>an editor (contributor, approver, moderator): also edit documents, add edits and releases,
 *   add URLs, archive documents and choose the groups of comments;</li>
 *   <li>an approver: also approve all comments;</li>
 *   <li>a manager (the moderator, a member whose editor flags hold 'e', or a member of the group's
 *   control group): also edit, archive,
 *   delete and assign all comments, delete documents, edit, archive and configure the group.</li>
 * </ul>
 * A public group (flag 'p') is visible to anyone, and open to comments by any logged in member
 * when its flags hold 'a'. An administrator (a member of the "admin" group) has every right.
 */
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  /** The rights of every member. */
  private static final String[] MEMBER = { "viewGroup", "viewURI", "viewMembers", "editXLinks", "archiveXLinks", "deleteXLinks" };

  /** The rights an editor adds. */
  private static final String[] EDITOR = { "addXLinks", "addEditXLinks", "addReleaseXLinks", "addURLs", "editURI", "archiveURI",
      "setGroups" };

  /** The rights a manager adds. */
  private static final String[] MANAGER = { "editAllXLinks", "archiveAllXLinks", "deleteAllXLinks", "assignAllXLinks", "deleteURI",
      "editGroup", "archiveGroup", "configProject" };

  /** The rights only an administrator has. */
  private static final String[] ADMIN = { "adminSystem", "adminDatabase", "deleteGroup", "editAllURLs", "approveAllXLinks" };

  private PermissionManager() {
  }

  /**
   * Checks the user of the request; on refusal, answers it: an anonymous user is sent to the
   * register URL of the check if it has one, otherwise gets "401 Unauthorized"; a member gets
   * "403 Forbidden". The caller only has to end its transaction.
   *
   * @param req   The request
   * @param res   The response
   * @param db    The database
   * @param perm  The permissions to fill
   * @param check The check
   * @return whether access is granted.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm, PermissionCheck check) {
    if (check(req, db, perm, check)) return true;
    try {
      if (perm.getMemberId() == null) {
        String url = check.getRegisterURL();
        if (url != null) res.sendRedirect(url);
        else res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Please log in");
      } else {
        res.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied");
      }
    } catch (IOException | IllegalStateException ex) {
      LOGGER.warn("Unable to send the access denied response", ex);
    }
    return false;
  }

  /**
   * Checks the user logged in the session of the request, if any.
   *
   * @param req   The request
   * @param db    The database
   * @param perm  The permissions to fill
   * @param check The check
   * @return whether access is granted.
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions perm, PermissionCheck check) {
    HttpSession session = req.getSession(false);
    Object o = session != null ? session.getAttribute(UserDetails.SESSION_ATTRIBUTE) : null;
    // loaded again when a servlet dropped the session copy (SecurityUtils.updateUserDetails)
    UserDetails details = o instanceof UserDetails ? (UserDetails) o
        : session != null ? SecurityUtils.getUserDetails(db, req) : null;
    return check(details != null ? details.getMemberId() : null, details, db, perm, check);
  }

  /**
   * Checks the member given (anonymous if <code>null</code>). A database error refuses access.
   *
   * @param memberId The member ID
   * @param details  Its user details
   * @param db       The database
   * @param perm     The permissions to fill
   * @param check    The check
   * @return whether access is granted.
   */
  public static boolean check(Long memberId, UserDetails details, Database db, Permissions perm, PermissionCheck check) {
    try {
      fill(memberId, details, db, perm, check);
      return check.hasAccess(db, perm);
    } catch (DatabaseException | RuntimeException ex) {
      LOGGER.error("Permission check failed, access denied", ex);
      return false;
    }
  }

  /**
   * Fills the permissions for the context of the check.
   */
  private static void fill(Long memberId, UserDetails details, Database db, Permissions perm, PermissionCheck check)
      throws DatabaseException {
    perm.clear();
    Member member = memberId != null ? DatabaseQuery.getMemberById(db, memberId) : null;
    if (member == null) {
      perm.setMember(null, null, null);
      perm.setExternalUser(null, null, null);
    } else {
      perm.setMember(member.getId(), member.getUsername(), details);
      if (member.getExternalUserId() != null)
        perm.setExternalUser(member.getExternalUserId(), MemberRule.getFullName(member), member.getEmail());
      else
        perm.setExternalUser(null, null, null);
    }
    // The memberships of the member that count (registered ones)
    List<MemberForGroup> memberships = new ArrayList<MemberForGroup>();
    if (member != null) {
      for (Iterator<MemberForGroup> i = member.getGroupsForMember(); i.hasNext();) {
        MemberForGroup mfg = i.next();
        if (MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.normal) memberships.add(mfg);
      }
    }
    boolean admin = false;
    for (MemberForGroup mfg : memberships) {
      if (MemberRule.ADMIN_GROUP.equals(mfg.getGroup().getName())) admin = true;
    }
    Set<String> add = new LinkedHashSet<String>();
    Set<String> display = new LinkedHashSet<String>();
    if (admin) {
      for (String r : ADMIN) perm.grant(r);
      for (String r : MEMBER) perm.grant(r);
      for (String r : EDITOR) perm.grant(r);
      for (String r : MANAGER) perm.grant(r);
      for (Group g : DatabaseQuery.getAllGroupsColAlpha(db)) {
        add.add(g.getName());
        display.add(g.getName());
      }
      perm.setGroups(add, display);
      return;
    }
    for (MemberForGroup mfg : memberships) {
      display.add(mfg.getGroup().getName());
      if (mayComment(mfg.getGroup(), MemberForGroupRule.getRole(mfg))) add.add(mfg.getGroup().getName());
    }
    perm.setGroups(add, display);
    // The rights in each group of the context
    for (Group g : contextGroups(db, check, memberships)) {
      String flags = g.getFlags() != null ? g.getFlags() : "";
      if (flags.indexOf('p') != -1) {
        perm.grant("viewGroup");
        perm.grant("viewURI");
        if (member != null && flags.indexOf('a') != -1) perm.grant("addXLinks");
      }
      MemberForGroup mfg = find(memberships, g);
      if (mfg == null) continue;
      Role role = MemberForGroupRule.getRole(mfg);
      for (String r : MEMBER) perm.grant(r);
      if (mayComment(g, role)) perm.grant("addXLinks");
      if (role.isEditor()) for (String r : EDITOR) perm.grant(r);
      if (role == Role.APPROVER || role == Role.MODERATOR_AND_APPROVER) perm.grant("approveAllXLinks");
      boolean manager = mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('e') != -1;
      if (manager || role.isModerator() || isInControlGroup(g, memberships)) for (String r : MANAGER) perm.grant(r);
    }
  }

  /**
   * @return whether a member with this role may comment in the group.
   */
  private static boolean mayComment(Group g, Role role) {
    return role.isEditor() || g.getFlags() == null || g.getFlags().indexOf('o') == -1;
  }

  /**
   * @return whether one of the memberships is in the control group of the group, when that is
   *         another group.
   */
  private static boolean isInControlGroup(Group g, List<MemberForGroup> memberships) {
    String control = g.getControlGroupName();
    if (control == null || control.equals(g.getName())) return false;
    for (MemberForGroup mfg : memberships) {
      if (control.equals(mfg.getGroup().getName())) return true;
    }
    return false;
  }

  /**
   * @return the membership in the group, or <code>null</code>.
   */
  private static MemberForGroup find(List<MemberForGroup> memberships, Group g) {
    for (MemberForGroup mfg : memberships) {
      if (mfg.getGroup().getId().equals(g.getId())) return mfg;
    }
    return null;
  }

  /**
   * The groups of the context: the group of the check; otherwise the groups sharing its URI;
   * otherwise, for a URI string, the groups of the member whose folder holds it.
   */
  private static Collection<Group> contextGroups(Database db, PermissionCheck check, List<MemberForGroup> memberships)
      throws DatabaseException {
    Collection<Group> groups = new ArrayList<Group>();
    if (check.grp != null) {
      groups.add(check.grp);
    } else if (check.uri != null && check.uri.getId() != null) {
      groups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, check.uri.getId()));
    } else if (check.uriString != null) {
      for (MemberForGroup mfg : memberships) {
        for (Iterator<GroupURI> i = mfg.getGroup().getGroupURIs(); i.hasNext();) {
          String path = i.next().getPath();
          if (path == null) continue;
          String folder = path.replaceAll("[*%]+$", "");
          if (!folder.isEmpty() && check.uriString.startsWith(folder)) {
            groups.add(mfg.getGroup());
            break;
          }
        }
      }
    }
    return groups;
  }

}
