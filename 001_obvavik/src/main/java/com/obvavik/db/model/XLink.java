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
 * A link from a document: a comment, a task, a version, a cross-reference...
 */
public class XLink extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Member member;

  private Member modifiedBy;

  private Member statusChangedBy;

  private Member assignedTo;

  private String contentRole;

  private String contentTitle;

  private String status;

  private Date date;

  private Date modifiedDate;

  private Date statusChangedDate;

  private Date assignedDate;

  private Date dueDate;

  private String priority;

  private String properties;

  private Boolean accepted;

  private boolean moderatorOnly;

  private Boolean authorOnly;

  private String showDefault;

  private String actuateDefault;

  private String authorName;

  private String authorEmail;

  private String externalUserId;

  private Long threadEndXLinkId;

  private Set<Content> contents = new HashSet<>();

  private Set<XLink> replies = new HashSet<>();

  private Set<XLink> replyTos = new HashSet<>();

  private Set<LocatorForXLink> locatorsForXLink = new HashSet<>();

  private Set<GroupForXLink> groupsForXLink = new HashSet<>();

  /**
   * @param db the database the object is meant for
   * @return a new XLink, not yet stored.
   */
  public static XLink create(Database db) {
    return new XLink();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public XLink insert(Database db) throws DatabaseException {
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
   * @return the member.
   */
  public Member getMember() {
    return this.member;
  }

  /**
   * @param member the member
   */
  public void setMember(Member member) {
    this.member = member;
  }

  /**
   * @return the modifiedBy.
   */
  public Member getModifiedBy() {
    return this.modifiedBy;
  }

  /**
   * @param modifiedBy the modifiedBy
   */
  public void setModifiedBy(Member modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  /**
   * @return the statusChangedBy.
   */
  public Member getStatusChangedBy() {
    return this.statusChangedBy;
  }

  /**
   * @param statusChangedBy the statusChangedBy
   */
  public void setStatusChangedBy(Member statusChangedBy) {
    this.statusChangedBy = statusChangedBy;
  }

  /**
   * @return the assignedTo.
   */
  public Member getAssignedTo() {
    return this.assignedTo;
  }

  /**
   * @param assignedTo the assignedTo
   */
  public void setAssignedTo(Member assignedTo) {
    this.assignedTo = assignedTo;
  }

  /**
   * @return the contentRole.
   */
  public String getContentRole() {
    return this.contentRole;
  }

  /**
   * @param contentRole the contentRole
   */
  public void setContentRole(String contentRole) {
    this.contentRole = contentRole;
  }

  /**
   * @return the contentTitle.
   */
  public String getContentTitle() {
    return this.contentTitle;
  }

  /**
   * @param contentTitle the contentTitle
   */
  public void setContentTitle(String contentTitle) {
    this.contentTitle = contentTitle;
  }

  /**
   * @return the status.
   */
  public String getStatus() {
    return this.status;
  }

  /**
   * @param status the status
   */
  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * @return the date.
   */
  public Date getDate() {
    return this.date;
  }

  /**
   * @param date the date
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * @return the modifiedDate.
   */
  public Date getModifiedDate() {
    return this.modifiedDate;
  }

  /**
   * @param modifiedDate the modifiedDate
   */
  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  /**
   * @return the statusChangedDate.
   */
  public Date getStatusChangedDate() {
    return this.statusChangedDate;
  }

  /**
   * @param statusChangedDate the statusChangedDate
   */
  public void setStatusChangedDate(Date statusChangedDate) {
    this.statusChangedDate = statusChangedDate;
  }

  /**
   * @return the assignedDate.
   */
  public Date getAssignedDate() {
    return this.assignedDate;
  }

  /**
   * @param assignedDate the assignedDate
   */
  public void setAssignedDate(Date assignedDate) {
    this.assignedDate = assignedDate;
  }

  /**
   * @return the dueDate.
   */
  public Date getDueDate() {
    return this.dueDate;
  }

  /**
   * @param dueDate the dueDate
   */
  public void setDueDate(Date dueDate) {
    this.dueDate = dueDate;
  }

  /**
   * @return the priority.
   */
  public String getPriority() {
    return this.priority;
  }

  /**
   * @param priority the priority
   */
  public void setPriority(String priority) {
    this.priority = priority;
  }

  /**
   * @return the properties.
   */
  public String getProperties() {
    return this.properties;
  }

  /**
   * @param properties the properties
   */
  public void setProperties(String properties) {
    this.properties = properties;
  }

  /**
   * @return whether the comment is accepted, <code>null</code> when not known.
   */
  public Boolean getAccepted() {
    return this.accepted;
  }

  /**
   * @param accepted the accepted
   */
  public void setAccepted(Boolean accepted) {
    this.accepted = accepted;
  }

  /**
   * @return the moderatorOnly.
   */
  public boolean getModeratorOnly() {
    return this.moderatorOnly;
  }

  /**
   * @param moderatorOnly the moderatorOnly
   */
  public void setModeratorOnly(boolean moderatorOnly) {
    this.moderatorOnly = moderatorOnly;
  }

  /**
   * @return the authorOnly.
   */
  public Boolean getAuthorOnly() {
    return this.authorOnly;
  }

  /**
   * @return the showDefault.
   */
  public String getShowDefault() {
    return this.showDefault;
  }

  /**
   * @return the actuateDefault.
   */
  public String getActuateDefault() {
    return this.actuateDefault;
  }

  /**
   * @return the authorName.
   */
  public String getAuthorName() {
    return this.authorName;
  }

  /**
   * @param authorName the authorName
   */
  public void setAuthorName(String authorName) {
    this.authorName = authorName;
  }

  /**
   * @return the authorEmail.
   */
  public String getAuthorEmail() {
    return this.authorEmail;
  }

  /**
   * @param authorEmail the authorEmail
   */
  public void setAuthorEmail(String authorEmail) {
    this.authorEmail = authorEmail;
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
   * @param child the content to add
   */
  public void addContents(Content child) {
    child.setXLink(this);
    this.contents.add(child);
  }

  /**
   * @param child the reply to add
   */
  public void addReplies(XLink child) {
    this.replies.add(child);
  }

  /**
   * @param child the reply to remove
   */
  public void removeReplies(XLink child) {
    this.replies.remove(child);
  }

  /**
   * @return the contents.
   */
  public Iterator<Content> getContents() {
    return new ArrayList<>(this.contents).iterator();
  }

  /**
   * @return the contents, in a new collection.
   * @throws GetCollectionException never: the collection is loaded on access.
   */
  public Collection<Content> getContentsCol() throws GetCollectionException {
    return new ArrayList<>(this.contents);
  }

  /**
   * @return the replies.
   */
  public Iterator<XLink> getReplies() {
    return new ArrayList<>(this.replies).iterator();
  }

  /**
   * @return the replies, in a new collection.
   * @throws GetCollectionException never: the collection is loaded on access.
   */
  public Collection<XLink> getRepliesCol() throws GetCollectionException {
    return new ArrayList<>(this.replies);
  }

  /**
   * @return the XLinks this one replies to.
   */
  public Iterator<XLink> getReplyTos() {
    return new ArrayList<>(this.replyTos).iterator();
  }

  /**
   * @return the links to locators, in a new collection.
   * @throws GetCollectionException never: the collection is loaded on access.
   */
  public Collection<LocatorForXLink> getLocatorsForXLinkCol() throws GetCollectionException {
    return new ArrayList<>(this.locatorsForXLink);
  }

  /**
   * @return the links to the groups of this XLink.
   */
  public Iterator<GroupForXLink> getGroupsForXLink() {
    return new ArrayList<>(this.groupsForXLink).iterator();
  }

  /**
   * @param p the filter, ordering and page
   * @return the replies that the predicate selects.
   */
  public Iterator<XLink> getReplies(Predicate p) {
    try {
      return getRepliesCol(p).iterator();
    } catch (GetCollectionException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * @param p the filter, ordering and page
   * @return the replies that the predicate selects, in a new collection.
   * @throws GetCollectionException when the query fails.
   */
  public Collection<XLink> getRepliesCol(Predicate p) throws GetCollectionException {
    try {
      return (p != null ? p : new Predicate(null)).apply(pm(), XLink.class, "replyTos.contains(?)", this);
    } catch (QueryFailedException ex) {
      throw new GetCollectionException(ex.getMessage(), ex);
    }
  }

  /**
   * @param p the filter, ordering and page
   * @return the links to the locators of this XLink that the predicate selects.
   */
  public Iterator<LocatorForXLink> getLocatorsForXLink(Predicate p) {
    try {
      return (p != null ? p : new Predicate(null)).apply(pm(), LocatorForXLink.class, "xlink == ?", this).iterator();
    } catch (QueryFailedException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * @param p the filter, ordering and page
   * @return the XLinks this one replies to that the predicate selects.
   */
  public Iterator<XLink> getReplyTos(Predicate p) {
    return related(p, XLink.class, "replies.contains(?)", this);
  }

  /**
   * @param p the filter, ordering and page
   * @return the links to the groups of this XLink that the predicate selects.
   */
  public Iterator<GroupForXLink> getGroupsForXLink(Predicate p) {
    return related(p, GroupForXLink.class, "xlink == ?", this);
  }

  /**
   * @return the links to the locators of this XLink.
   */
  public Iterator<LocatorForXLink> getLocatorsForXLink() {
    return new ArrayList<>(this.locatorsForXLink).iterator();
  }
}
