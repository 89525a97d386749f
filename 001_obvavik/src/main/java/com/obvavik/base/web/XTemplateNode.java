package com.obvavik.base.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of data added to an {@link XTemplate}: an element holding an object (text or a database
 * object, with its related objects named by an xpath), attributes and child nodes.
 */
public final class XTemplateNode {

  /** The element name (may be <code>null</code>: the name given to the template is used). */
  private String _name;

  /** The object. */
  private Object _object;

  /** The related-object path for a database object. */
  private String _xpath;

  /** Whether text is escaped (<code>true</code>) or written as XML. */
  private boolean _makeSafe = true;

  /** The attributes. */
  private final Map<String, String> _attributes = new LinkedHashMap<>();

  /** The children. */
  private final List<XTemplateNode> _children = new ArrayList<>();

  /** @param name The element name */
  public void setName(String name) {
    this._name = name;
  }

  /** @param object The object held by the node */
  public void setObject(Object object) {
    this._object = object;
  }

  /** @param xpath The related-object path, e.g. <code>"Member | Moderator"</code> */
  public void setXpath(String xpath) {
    this._xpath = xpath;
  }

  /** @param makeSafe <code>false</code> to write a text object as XML */
  public void setMakeSafe(boolean makeSafe) {
    this._makeSafe = makeSafe;
  }

  /**
   * @param name  The attribute name
   * @param value The attribute value
   */
  public void setAttribute(String name, String value) {
    this._attributes.put(name, value);
  }

  /** @param child The child node to add */
  public void addChild(XTemplateNode child) {
    this._children.add(child);
  }

  /** @return the element name. */
  public String getName() {
    return this._name;
  }

  /** @return the object. */
  public Object getObject() {
    return this._object;
  }

  /** @return the related-object path. */
  public String getXpath() {
    return this._xpath;
  }

  /** @return whether text is escaped. */
  public boolean isMakeSafe() {
    return this._makeSafe;
  }

  /** @return the attributes. */
  public Map<String, String> getAttributes() {
    return this._attributes;
  }

  /** @return the children. */
  public List<XTemplateNode> getChildren() {
    return this._children;
  }

  /**
   * @param objects Objects written in turn as the content of the node (the node's object becomes their list,
   *                after the object it held, if any)
   */
  public void addChild(Iterator<?> objects) {
    List<Object> list = new ArrayList<>();
    if (this._object != null) list.add(this._object);
    objects.forEachRemaining(list::add);
    this._object = list;
  }

}
