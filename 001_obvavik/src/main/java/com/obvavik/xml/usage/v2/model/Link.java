/*
 * Represents one link from an owner Document to a target Document, with its titles, direction
 * flag, source element, cross-reference and type details. Documents are matched by their uriid,
 * and compareTo uses that value to sort links first by target, then by direction, then by owner.
 * Apart from the constructor's target and owner, every field stays unset until its setter is
 * called.
 */
package com.obvavik.xml.usage.v2.model;

import java.io.Serializable;

public class Link implements Serializable, Comparable<Link> {

  public final static char TYPE_IMAGE = 'i';
  public final static char TYPE_PSML = 'p';
  public final static char TYPE_DOC = 'd';

  private static final long serialVersionUID = 2;

  private String linkTitle;
  private String linkUriTitle;
  private String linkExtraTitle;

  private Boolean reverse;
  private String element;

  private Document target;
  private Document owner;

  private String linkXRef;

  /**
   * Stays the char zero value until setTargetType is called.
   */
  private char targetType;
  private String linkType;

  /**
   * Only target and owner are set here, so reverse stays null until setReverse is called.
   */
  public Link(Document target, Document owner) {
    this.target = target;
    this.owner = owner;
  }

  public String getLinkTitle() {
    return this.linkTitle;
  }

  public void setLinkTitle(String linkTitle) {
    this.linkTitle = linkTitle;
  }

  public String getLinkUriTitle() {
    return this.linkUriTitle;
  }

  public void setLinkUriTitle(String linkUriTitle) {
    this.linkUriTitle = linkUriTitle;
  }

  public String getLinkExtraTitle() {
    return this.linkExtraTitle;
  }

  public void setLinkExtraTitle(String linkExtraTitle) {
    this.linkExtraTitle = linkExtraTitle;
  }

  public Boolean getReverse() {
    return this.reverse;
  }

  public void setReverse(Boolean reverse) {
    this.reverse = reverse;
  }

  public String getElement() {
    return this.element;
  }

  public void setElement(String element) {
    this.element = element;
  }

  public Document getTarget() {
    return target;
  }

  public void setTarget(Document target) {
    this.target = target;
  }

  public Document getOwner() {
    return owner;
  }

  public void setOwner(Document owner) {
    this.owner = owner;
  }

  public String getLinkXRef() {
    return linkXRef;
  }

  public void setLinkXRef(String linkXRef) {
    this.linkXRef = linkXRef;
  }

  public char getTargetType() {
    return targetType;
  }

  public void setTargetType(char targetType) {
    this.targetType = targetType;
  }

  public String getLinkType() {
    return linkType;
  }

  public void setLinkType(String linkType) {
    this.linkType = linkType;
  }

  /**
   * Orders links by target, then puts reverse links first among links to the same target, then
   * orders by owner uriid.
   */
  public int compareTo(Link o){
    // Stays -1 when o is null, so this link sorts before a null one.
    int comparison = -1;
    if(o != null){
      if(this.getTarget().getUriid().equals(o.getTarget().getUriid())){
        if(this.getReverse() == o.getReverse()){
          // Same target and same reverse value, so the owner uriid decides the order.
          comparison = this.getOwner().getUriid().compareTo(o.getOwner().getUriid());
        }else{
          // With the same target, the link whose reverse is true comes first: for example, true
          // against false gives -1.
          comparison = this.getReverse() ? -1 : 1;
        }
      }else{
        // Different targets are ordered by Document's own comparison, not by the reverse flag or
        // the owner.
        comparison = this.getTarget().compareTo(o.getTarget());
      }
    }
    return comparison;
  }

}
