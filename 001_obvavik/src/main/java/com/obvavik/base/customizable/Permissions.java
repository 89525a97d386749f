package com.obvavik.base.customizable;

import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.XTemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * The rights of the current user in one context (a group or a URI), as filled in by
 * <code>PermissionManager.check</code> and read by the permission checks and the servlets.
 *
 * <p>Each right is a named flag; an unset flag is <code>false</code>. A new instance grants
 * nothing and has no member.
 */
public class Permissions {

  /** The names of the rights granted. */
  private final Set<String> granted = new HashSet<String>();

  /** The member ID, <code>null</code> for an anonymous user. */
  private Long memberId;

  /** The username, <code>null</code> for an anonymous user. */
  private String username;

  /** The user details of the member. */
  private UserDetails userDetails;

  /** The external user ID, full name and email of the member (if external). */
  private String externalId, externalName, externalEmail;

  /** The names of the groups the user may add comments to. */
  private Collection<String> addGroups = new ArrayList<String>();

  /** The names of the groups the user may see. */
  private Collection<String> displayGroups = new ArrayList<String>();

  /** Where the access denied message goes. */
  private HttpServletResponse response;

  /**
   * Sets who the user is; a <code>null</code> member ID means anonymous.
   *
   * @param id      The member ID
   * @param name    The username
   * @param details The user details
   */
  public void setMember(Long id, String name, UserDetails details) {
    this.memberId = id;
    this.username = name;
    this.userDetails = details;
  }

  /**
   * @param id    The ID the member has in an outside system (<code>null</code> if none)
   * @param name  Its full name
   * @param email Its email address
   */
  public void setExternalUser(String id, String name, String email) {
    this.externalId = id;
    this.externalName = name;
    this.externalEmail = email;
  }

  /**
   * Removes every right and group.
   */
  public void clear() {
    this.granted.clear();
    this.addGroups = new ArrayList<String>();
    this.displayGroups = new ArrayList<String>();
  }

  /**
   * @param right The name of a right, as in the getters: "adminSystem", "viewURI"...
   */
  public void grant(String right) {
    this.granted.add(right);
  }

  /**
   * @param right The name of a right
   * @return whether the right is granted.
   */
  public boolean has(String right) {
    return this.granted.contains(right);
  }

  /**
   * @param add     The names of the groups the user may add comments to
   * @param display The names of the groups the user may see
   */
  public void setGroups(Collection<String> add, Collection<String> display) {
    this.addGroups = add;
    this.displayGroups = display;
  }

  /** @return the member ID, <code>null</code> if anonymous. */
  public Long getMemberId() {
    return this.memberId;
  }

  /** @return the username, <code>null</code> if anonymous. */
  public String getUsername() {
    return this.username;
  }

  /** @return the user details, <code>null</code> if anonymous. */
  public UserDetails getUserDetails() {
    return this.userDetails;
  }

  /** @return the ID of the member in an outside system, or <code>null</code>. */
  public String getExternalUserId() {
    return this.externalId;
  }

  /** @return the full name of an external member, or <code>null</code>. */
  public String getExternalUserFullName() {
    return this.externalName;
  }

  /** @return the email of an external member, or <code>null</code>. */
  public String getExternalUserEmail() {
    return this.externalEmail;
  }

  /** @return the names of the groups the user may add comments to (never <code>null</code>). */
  public Collection<String> getAddGroups() {
    return Collections.unmodifiableCollection(this.addGroups);
  }

  /** @return the names of the groups the user may see (never <code>null</code>). */
  public Collection<String> getDisplayGroups() {
    return Collections.unmodifiableCollection(this.displayGroups);
  }

  /** @param res Where {@link #displayAccessDenied(String, String)} writes. */
  public void setResponse(HttpServletResponse res) {
    this.response = res;
  }

  /**
   * Sends "403 Forbidden" to the response given to {@link #setResponse(HttpServletResponse)}.
   *
   * @param title   A title (<code>null</code> for the default one)
   * @param message A message (<code>null</code> for the default one)
   * @throws XTemplateException If there is no response or it cannot be written
   */
  public void displayAccessDenied(String title, String message) throws XTemplateException {
    if (this.response == null) throw new XTemplateException("No response to write the access denied message to");
    try {
      String t = title != null ? title : "Access denied";
      this.response.sendError(HttpServletResponse.SC_FORBIDDEN, message != null ? t + ": " + message : t);
    } catch (IOException ex) {
      throw new XTemplateException("Unable to write the access denied message", ex);
    }
  }

  public boolean getAddEditXLinks() { return has("addEditXLinks"); }
  public boolean getAddReleaseXLinks() { return has("addReleaseXLinks"); }
  public boolean getAddURLs() { return has("addURLs"); }
  public boolean getAddXLinks() { return has("addXLinks"); }
  public boolean getAdminDatabase() { return has("adminDatabase"); }
  public boolean getAdminSystem() { return has("adminSystem"); }
  public boolean getApproveAllXLinks() { return has("approveAllXLinks"); }
  public boolean getArchiveAllXLinks() { return has("archiveAllXLinks"); }
  public boolean getArchiveGroup() { return has("archiveGroup"); }
  public boolean getArchiveURI() { return has("archiveURI"); }
  public boolean getArchiveXLinks() { return has("archiveXLinks"); }
  public boolean getAssignAllXLinks() { return has("assignAllXLinks"); }
  public boolean getConfigProject() { return has("configProject"); }
  public boolean getDeleteAllXLinks() { return has("deleteAllXLinks"); }
  public boolean getDeleteGroup() { return has("deleteGroup"); }
  public boolean getDeleteURI() { return has("deleteURI"); }
  public boolean getDeleteXLinks() { return has("deleteXLinks"); }
  public boolean getEditAllURLs() { return has("editAllURLs"); }
  public boolean getEditAllXLinks() { return has("editAllXLinks"); }
  public boolean getEditGroup() { return has("editGroup"); }
  public boolean getEditURI() { return has("editURI"); }
  public boolean getEditXLinks() { return has("editXLinks"); }
  public boolean getSetGroups() { return has("setGroups"); }
  public boolean getViewGroup() { return has("viewGroup"); }
  public boolean getViewMembers() { return has("viewMembers"); }
  public boolean getViewURI() { return has("viewURI"); }

}
