package com.obvavik.db.model;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.Predicate;

/**
 * A document or folder, by scheme, host, port and path.
 */
public class URI extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Host host;

  private String scheme;

  private Integer port;

  private String path;

  private String type;

  private String behavior;

  private String docID;

  private String userTitle;

  private String description;

  private String labels;

  private String status;

  private Date dateCreated;

  private Date lastModified;

  private Long size;

  private String dateTime;

  private Boolean external;

  private XLink xlink;

  private Set<GroupURI> groupURIs = new HashSet<>();

  private Set<Locator> locators = new HashSet<>();

  /**
   * @param db the database the object is meant for
   * @return a new URI, not yet stored.
   */
  public static URI create(Database db) {
    return new URI();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public URI insert(Database db) throws DatabaseException {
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
   * @return the host.
   */
  public Host getHost() {
    return this.host;
  }

  /**
   * @param host the host
   */
  public void setHost(Host host) {
    this.host = host;
  }

  /**
   * @return the scheme.
   */
  public String getScheme() {
    return this.scheme;
  }

  /**
   * @param scheme the scheme
   */
  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  /**
   * @return the port.
   */
  public Integer getPort() {
    return this.port;
  }

  /**
   * @param port the port
   */
  public void setPort(Integer port) {
    this.port = port;
  }

  /**
   * @return the path.
   */
  public String getPath() {
    return this.path;
  }

  /**
   * @param path the path
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * @return the type.
   */
  public String getType() {
    return this.type;
  }

  /**
   * @param type the type
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return the behavior.
   */
  public String getBehavior() {
    return this.behavior;
  }

  /**
   * @param behavior the behavior
   */
  public void setBehavior(String behavior) {
    this.behavior = behavior;
  }

  /**
   * @return the docID.
   */
  public String getDocID() {
    return this.docID;
  }

  /**
   * @param docID the docID
   */
  public void setDocID(String docID) {
    this.docID = docID;
  }

  /**
   * @return the userTitle.
   */
  public String getUserTitle() {
    return this.userTitle;
  }

  /**
   * @param userTitle the userTitle
   */
  public void setUserTitle(String userTitle) {
    this.userTitle = userTitle;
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
   * @return the labels.
   */
  public String getLabels() {
    return this.labels;
  }

  /**
   * @param labels the labels
   */
  public void setLabels(String labels) {
    this.labels = labels;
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
   * @return the dateCreated.
   */
  public Date getDateCreated() {
    return this.dateCreated;
  }

  /**
   * @param dateCreated the dateCreated
   */
  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  /**
   * @return the lastModified.
   */
  public Date getLastModified() {
    return this.lastModified;
  }

  /**
   * @param lastModified the lastModified
   */
  public void setLastModified(Date lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * @return the size.
   */
  public Long getSize() {
    return this.size;
  }

  /**
   * @param size the size
   */
  public void setSize(Long size) {
    this.size = size;
  }

  /**
   * @return the dateTime.
   */
  public String getDateTime() {
    return this.dateTime;
  }

  /**
   * @param dateTime the dateTime
   */
  public void setDateTime(String dateTime) {
    this.dateTime = dateTime;
  }

  /**
   * @return the external.
   */
  public Boolean getExternal() {
    return this.external;
  }

  /**
   * @param external the external
   */
  public void setExternal(Boolean external) {
    this.external = external;
  }

  /**
   * @param xlink the xlink
   */
  public void setXlink(XLink xlink) {
    this.xlink = xlink;
  }

  /**
   * @return the XLink holding the properties of this document, or <code>null</code>.
   */
  public XLink getXLink() {
    return this.xlink;
  }

  /**
   * @return the path, URL-decoded.
   */
  public String getDecodedPath() {
    if (this.path == null) return null;
    try {
      return URLDecoder.decode(this.path.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return this.path;
    }
  }

  /**
   * @return the user title, or else the file name.
   */
  public String getDisplayTitle() {
    if (this.userTitle != null && !this.userTitle.isEmpty()) return this.userTitle;
    String p = getDecodedPath();
    if (p == null) return null;
    String name = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    return name.substring(name.lastIndexOf('/') + 1);
  }

  /**
   * @return whether the document is archived (its status is "Archived").
   */
  public boolean isArchived() {
    return "Archived".equalsIgnoreCase(this.status);
  }

  /**
   * @return the group folders this URI is in.
   */
  public Iterator<GroupURI> getGroupURIs() {
    return new ArrayList<>(this.groupURIs).iterator();
  }

  /**
   * @param p the filter, ordering and page
   * @return the group folders this URI is in that the predicate selects.
   */
  public Iterator<GroupURI> getGroupURIs(Predicate p) {
    List<Long> ids = new ArrayList<>();
    for (GroupURI guri : this.groupURIs) ids.add(guri.getId());
    return related(p, GroupURI.class, "?.contains(id)", ids);
  }

  /**
   * @return the locators in this document, in a new collection.
   * @throws GetCollectionException never: the collection is loaded on access.
   */
  public Collection<Locator> getLocatorsCol() throws GetCollectionException {
    return new ArrayList<>(this.locators);
  }

  /**
   * @param groupURI a group folder this URI is in
   */
  public void addGroupURIs(GroupURI groupURI) {
    this.groupURIs.add(groupURI);
  }

  /**
   * @param locator a locator to add to this document
   */
  public void addLocators(Locator locator) {
    this.locators.add(locator);
  }

  /**
   * @return the locators in this document.
   */
  public Iterator<Locator> getLocators() {
    return new ArrayList<>(this.locators).iterator();
  }

  /**
   * @param p the filter, ordering and page
   * @return the locators in this document that the predicate selects.
   */
  public Iterator<Locator> getLocators(Predicate p) {
    return related(p, Locator.class, "uris.contains(?)", this);
  }
}
