package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.Predicate;

/**
 * A group (project or its groups) with its members and folders.
 */
public class Group extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String name;

  private String description;

  private String title;

  private String owner;

  private String ownerDirectory;

  private String flags;

  private String homeURL;

  private String message;

  private String controlGroupName;

  private String detailsForm;

  private String siteFormat;

  private String abbreviation;

  private String indexVersion;

  private Long defaultLocatorId;

  private Set<GroupURI> groupURIs = new HashSet<>();

  private Set<MemberForGroup> membersForGroup = new HashSet<>();

  private Set<GroupForGroup> memberGroups = new HashSet<>();

  /**
   * @param db the database the object is meant for
   * @return a new Group, not yet stored.
   */
  public static Group create(Database db) {
    return new Group();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public Group insert(Database db) throws DatabaseException {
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
   * @return the name.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param name the name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the description.
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * @param description the description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return the title.
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * @param title the title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return the owner.
   */
  public String getOwner() {
    return this.owner;
  }

  /**
   * @param owner the owner
   */
  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * @return the ownerDirectory.
   */
  public String getOwnerDirectory() {
    return this.ownerDirectory;
  }

  /**
   * @param ownerDirectory the ownerDirectory
   */
  public void setOwnerDirectory(String ownerDirectory) {
    this.ownerDirectory = ownerDirectory;
  }

  /**
   * @return the flags.
   */
  public String getFlags() {
    return this.flags;
  }

  /**
   * @param flags the flags
   */
  public void setFlags(String flags) {
    this.flags = flags;
  }

  /**
   * @return the homeURL.
   */
  public String getHomeURL() {
    return this.homeURL;
  }

  /**
   * @param homeURL the homeURL
   */
  public void setHomeURL(String homeURL) {
    this.homeURL = homeURL;
  }

  /**
   * @return the message.
   */
  public String getMessage() {
    return this.message;
  }

  /**
   * @param message the message
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * @return the controlGroupName.
   */
  public String getControlGroupName() {
    return this.controlGroupName;
  }

  /**
   * @param controlGroupName the controlGroupName
   */
  public void setControlGroupName(String controlGroupName) {
    this.controlGroupName = controlGroupName;
  }

  /**
   * @return the detailsForm.
   */
  public String getDetailsForm() {
    return this.detailsForm;
  }

  /**
   * @param detailsForm the detailsForm
   */
  public void setDetailsForm(String detailsForm) {
    this.detailsForm = detailsForm;
  }

  /**
   * @return the siteFormat.
   */
  public String getSiteFormat() {
    return this.siteFormat;
  }

  /**
   * @param siteFormat the siteFormat
   */
  public void setSiteFormat(String siteFormat) {
    this.siteFormat = siteFormat;
  }

  /**
   * @return the abbreviation.
   */
  public String getAbbreviation() {
    return this.abbreviation;
  }

  /**
   * @param abbreviation the abbreviation
   */
  public void setAbbreviation(String abbreviation) {
    this.abbreviation = abbreviation;
  }

  /**
   * @return the indexVersion.
   */
  public String getIndexVersion() {
    return this.indexVersion;
  }

  /**
   * @return the folders of this group.
   */
  public Iterator<GroupURI> getGroupURIs() {
    return new ArrayList<>(this.groupURIs).iterator();
  }

  /**
   * @param p the filter, ordering and page
   * @return the folders of this group that the predicate selects.
   */
  public Iterator<GroupURI> getGroupURIs(Predicate p) {
    return related(p, GroupURI.class, "groups.contains(?)", this);
  }

  /**
   * @param p the filter, ordering and page
   * @return the memberships of this group that the predicate selects.
   */
  public Iterator<MemberForGroup> getMembersForGroup(Predicate p) {
    return related(p, MemberForGroup.class, "group == ?", this);
  }

  /**
   * @param p the filter, ordering and page
   * @return the members of this group that the predicate selects.
   */
  public Iterator<Member> getMembers(Predicate p) {
    return related(p, Member.class, "groupsForMember.contains($v) && $v.group == ?", this);
  }

  /**
   * @return the folders of this group, in a new collection.
   * @throws GetCollectionException never: the collection is loaded on access.
   */
  public Collection<GroupURI> getGroupURIsCol() throws GetCollectionException {
    return new ArrayList<>(this.groupURIs);
  }

  /**
   * @return the memberships of this group.
   */
  public Iterator<MemberForGroup> getMembersForGroup() {
    return new ArrayList<>(this.membersForGroup).iterator();
  }

  /**
   * @return the subgroups of this group, in a new collection.
   */
  public Collection<GroupForGroup> getMemberGroups() {
    return new ArrayList<>(this.memberGroups);
  }

  /**
   * @param child the membership to add
   */
  public void addMembersForGroup(MemberForGroup child) {
    child.setGroup(this);
    this.membersForGroup.add(child);
  }

  /**
   * @param child the folder to add
   */
  public void addGroupURIs(GroupURI child) {
    this.groupURIs.add(child);
  }

  /**
   * @param child the folder to remove
   */
  public void removeGroupURIs(GroupURI child) {
    this.groupURIs.remove(child);
  }

  /**
   * Deletes this object, its memberships and its links to subgroups and folders.
   *
   * @param db the database
   * @throws DatabaseException when it cannot be deleted.
   */
  public void delete(Database db) throws DatabaseException {
    db.getPersistenceManager().deletePersistentAll(this.membersForGroup);
    db.getPersistenceManager().deletePersistentAll(this.memberGroups);
    this.groupURIs.clear();
    remove(db, this);
  }
}
