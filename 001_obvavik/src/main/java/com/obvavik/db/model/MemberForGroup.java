package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * The membership of a member in a group.
 */
public class MemberForGroup extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Group group;

  private Member member;

  private MemberGroupDetails memberGroupDetails;

  private Moderator moderator;

  private Boolean listed;

  private Boolean editor;

  private String editorFlags;

  private String notification;

  /**
   * @param db the database the object is meant for
   * @return a new MemberForGroup, not yet stored.
   */
  public static MemberForGroup create(Database db) {
    return new MemberForGroup();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public MemberForGroup insert(Database db) throws DatabaseException {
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
   * @return the group.
   */
  public Group getGroup() {
    return this.group;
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
   * @return the memberGroupDetails.
   */
  public MemberGroupDetails getMemberGroupDetails() {
    return this.memberGroupDetails;
  }

  /**
   * @param memberGroupDetails the memberGroupDetails
   */
  public void setMemberGroupDetails(MemberGroupDetails memberGroupDetails) {
    this.memberGroupDetails = memberGroupDetails;
  }

  /**
   * @return the moderator.
   */
  public Moderator getModerator() {
    return this.moderator;
  }

  /**
   * @param moderator the moderator
   */
  public void setModerator(Moderator moderator) {
    this.moderator = moderator;
  }

  /**
   * @return the listed.
   */
  public Boolean getListed() {
    return this.listed;
  }

  /**
   * @param listed the listed
   */
  public void setListed(Boolean listed) {
    this.listed = listed;
  }

  /**
   * @param editor the editor
   */
  public void setEditor(Boolean editor) {
    this.editor = editor;
  }

  /**
   * @return the editorFlags.
   */
  public String getEditorFlags() {
    return this.editorFlags;
  }

  /**
   * @param editorFlags the editorFlags
   */
  public void setEditorFlags(String editorFlags) {
    this.editorFlags = editorFlags;
  }

  /**
   * @return the notification.
   */
  public String getNotification() {
    return this.notification;
  }

  /**
   * @param notification the notification
   */
  public void setNotification(String notification) {
    this.notification = notification;
  }

  /**
   * @param group the group of this membership
   */
  void setGroup(Group group) {
    this.group = group;
  }

  /**
   * @return whether the member is an editor.
   */
  public Boolean getEditor() {
    return this.editor;
  }

  /**
   * Deletes this object.
   *
   * @param db the database
   * @throws DatabaseException when it cannot be deleted.
   */
  public void delete(Database db) throws DatabaseException {
    remove(db, this);
  }
}
