package com.obvavik.xml.usage.v2.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A document of the report, known by its URI ID, with the details read from its <code>uri</code>
 * element and the links it makes and receives. Documents order by URI ID.
 */
public class Document implements Serializable, Comparable<Document> {

  private static final long serialVersionUID = 1;

  private final Long uriid;

  private String docid;
  private String title;
  private String displaytitle;
  private String path;
  private String host;
  private String scheme;
  private int port;
  private String created;
  private String description;
  private String documentType;
  private String mediatype;

  private final List<Link> linkedWith = new ArrayList<Link>();
  private final List<Link> linkedBy = new ArrayList<Link>();

  public Document(Long uriid) {
    this.uriid = uriid;
  }

  @Override
  public int compareTo(Document o) {
    return this.uriid.compareTo(o.uriid);
  }

  public Long getUriid() {
    return this.uriid;
  }

  public String getDocid() {
    return this.docid;
  }

  public void setDocid(String docid) {
    this.docid = docid;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return the display title, or an empty string when the document gives none (it is optional)
   */
  public String getDisplaytitle() {
    return this.displaytitle == null ? "" : this.displaytitle;
  }

  public void setDisplaytitle(String displaytitle) {
    this.displaytitle = displaytitle;
  }

  public String getPath() {
    return this.path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getHost() {
    return this.host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getScheme() {
    return this.scheme;
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  public int getPort() {
    return this.port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDocumentType(String documentType) {
    this.documentType = documentType;
  }

  public void setMediatype(String mediatype) {
    this.mediatype = mediatype;
  }

  /**
   * @return the links this document makes (the list itself, not a copy)
   */
  public List<Link> getLinkedWith() {
    return this.linkedWith;
  }

  public void addLinkedWith(Link link) {
    this.linkedWith.add(link);
  }

  /**
   * @return the links other documents make to this one (the list itself, not a copy)
   */
  public List<Link> getLinkedBy() {
    return this.linkedBy;
  }

  public void addLinkedBy(Link link) {
    this.linkedBy.add(link);
  }
}
