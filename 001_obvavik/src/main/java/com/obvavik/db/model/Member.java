package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;

/**
 * A person with a login.
 */
public class Member extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String username;

  private String password;

  private String email;

  private String firstName;

  private String surname;

  private Date created;

  private Date activated;

  private Date lastPasswordChange;

  private String submitPref;

  private Integer badLogins;

  private Integer bounceReceived;

  private String externalUserId;

  private Set<MemberForGroup> groupsForMember = new HashSet<>();

  /**
   * @param db the database the object is meant for
   * @return a new Member, not yet stored.
   */
  public static Member create(Database db) {
    return new Member();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public Member insert(Database db) throws DatabaseException {
    return store(db, this);
  }

  /**
   * @return the identifier, <code>null</code> until stored.
   */
  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * @return the username.
   */
  public String getUsername() {
    return this.username;
  }

  /**
   * @param username the username
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * @return the password.
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * @param password the password
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * @return the email.
   */
  public String getEmail() {
    return this.email;
  }

  /**
   * @param email the email
   */
  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * @return the firstName.
   */
  public String getFirstName() {
    return this.firstName;
  }

  /**
   * @param firstName the firstName
   */
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /**
   * @return the surname.
   */
  public String getSurname() {
    return this.surname;
  }

  /**
   * @param surname the surname
   */
  public void setSurname(String surname) {
    this.surname = surname;
  }

  /**
   * @return the created.
   */
  public Date getCreated() {
    return this.created;
  }

  /**
   * @param created the created
   */
  public void setCreated(Date created) {
    this.created = created;
  }

  /**
   * @return the activated.
   */
  public Date getActivated() {
    return this.activated;
  }

  /**
   * @param activated the activated
   */
  public void setActivated(Date activated) {
    this.activated = activated;
  }

  /**
   * @return the lastPasswordChange.
   */
  public Date getLastPasswordChange() {
    return this.lastPasswordChange;
  }

  /**
   * @param lastPasswordChange the lastPasswordChange
   */
  public void setLastPasswordChange(Date lastPasswordChange) {
    this.lastPasswordChange = lastPasswordChange;
  }

  /**
   * @return the submitPref.
   */
  public String getSubmitPref() {
    return this.submitPref;
  }

  /**
   * @param submitPref the submitPref
   */
  public void setSubmitPref(String submitPref) {
    this.submitPref = submitPref;
  }

  /**
   * @return the badLogins.
   */
  public Integer getBadLogins() {
    return this.badLogins;
  }

  /**
   * @param badLogins the badLogins
   */
  public void setBadLogins(Integer badLogins) {
    this.badLogins = badLogins;
  }

  /**
   * @return the bounceReceived.
   */
  public Integer getBounceReceived() {
    return this.bounceReceived;
  }

  /**
   * @param bounceReceived the bounceReceived
   */
  public void setBounceReceived(Integer bounceReceived) {
    this.bounceReceived = bounceReceived;
  }

  /**
   * @return the externalUserId.
   */
  public String getExternalUserId() {
    return this.externalUserId;
  }

  /**
   * @param externalUserId the externalUserId
   */
  public void setExternalUserId(String externalUserId) {
    this.externalUserId = externalUserId;
  }

  /**
   * @return the memberships of this member.
   */
  public Iterator<MemberForGroup> getGroupsForMember() {
    return new ArrayList<>(this.groupsForMember).iterator();
  }

  /**
   * @param p the filter, ordering and page
   * @return the memberships of this member that the predicate selects.
   */
  public Iterator<MemberForGroup> getGroupsForMember(Predicate p) {
    try {
      return getGroupsForMemberCol(p).iterator();
    } catch (GetCollectionException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * @param p the filter, ordering and page
   * @return the memberships of this member that the predicate selects, in a new collection.
   * @throws GetCollectionException when the query fails.
   */
  public Collection<MemberForGroup> getGroupsForMemberCol(Predicate p) throws GetCollectionException {
    try {
      return (p != null ? p : new Predicate(null)).apply(pm(), MemberForGroup.class, "member == ?", this);
    } catch (QueryFailedException ex) {
      throw new GetCollectionException(ex.getMessage(), ex);
    }
  }

  /**
   * @param p the filter, ordering and page
   * @return the XLinks of this member that the predicate selects.
   */
  public Iterator<XLink> getXLinksForMember(Predicate p) {
    return related(p, XLink.class, "member == ?", this);
  }

  /**
   * @param p the filter, ordering and page
   * @return the XLinks this member modified last that the predicate selects.
   */
  public Iterator<XLink> getXLinksForModifiedBy(Predicate p) {
    return related(p, XLink.class, "modifiedBy == ?", this);
  }

  /**
   * @param p the filter, ordering and page
   * @return the XLinks assigned to this member that the predicate selects.
   */
  public Iterator<XLink> getXLinksForAssignedTo(Predicate p) {
    return related(p, XLink.class, "assignedTo == ?", this);
  }

  /**
   * @param p the filter, ordering and page
   * @return the XLinks whose status this member changed last that the predicate selects.
   */
  public Iterator<XLink> getXLinksForStatusChangedBy(Predicate p) {
    return related(p, XLink.class, "statusChangedBy == ?", this);
  }
}
