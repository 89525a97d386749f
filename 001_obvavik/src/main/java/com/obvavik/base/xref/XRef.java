package com.obvavik.base.xref;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A cross-reference from a fragment of a document to a fragment of another, stored as an XLink.
 *
 * <p>The XLink's content role is <code>XRef-</code> and the display; its title is the xref title;
 * its locators with the roles <code>source</code> and <code>target</code> give the documents and
 * fragments (without roles, the first locator is the source and the second the target); its
 * properties <code>type</code> (default <code>none</code>) and <code>reverselink</code> (default
 * <code>true</code>) give the PSML attributes of the same name.
 */
public final class XRef {

  /** The prefix of the content role of xrefs. */
  private static final String ROLE_PREFIX = "XRef-";

  /** The XLink. */
  private final XLink _xlink;

  /** The source locator. */
  private LocatorForXLink _source;

  /** The target locator. */
  private LocatorForXLink _target;

  /**
   * @param xlink The XLink of the xref
   */
  public XRef(XLink xlink) {
    this._xlink = xlink;
    try {
      Collection<LocatorForXLink> locators = xlink.getLocatorsForXLinkCol();
      LocatorForXLink first = null;
      LocatorForXLink second = null;
      for (LocatorForXLink l : locators) {
        if ("source".equals(l.getRole())) this._source = l;
        else if ("target".equals(l.getRole())) this._target = l;
        if (first == null) first = l;
        else if (second == null) second = l;
      }
      if (this._source == null) this._source = first;
      if (this._target == null) this._target = this._source == second ? first : second;
    } catch (com.obvavik.db.GetCollectionException ex) {
      // no locators: no source nor target
    }
  }

  /** @return the document the xref is in (may be <code>null</code>). */
  public URI getSourceURI() {
    return uri(this._source);
  }

  /** @return the document the xref points to (may be <code>null</code>). */
  public URI getTargetURI() {
    return uri(this._target);
  }

  /** @return the PSML type of the xref (<code>none</code> by default). */
  public String getType() {
    String type = property("type");
    return type != null ? type : "none";
  }

  /** @return whether the target shows a reverse xref (<code>true</code> by default). */
  public boolean getReverseLink() {
    return !"false".equals(property("reverselink"));
  }

  /** @return how the xref is displayed (<code>document</code> by default). */
  public String getDisplay() {
    String role = this._xlink.getContentRole();
    return role != null && role.startsWith(ROLE_PREFIX) ? role.substring(ROLE_PREFIX.length()) : "document";
  }

  /**
   * Writes the xref as a PSML <code>xref</code> element.
   *
   * @param xml The XML writer
   * @throws IOException If thrown by the writer
   */
  public void xRefToPSML(XMLWriter xml) throws IOException {
    write(xml, "xref", this._target, false);
  }

  /**
   * Writes the xref as a PSML <code>xref</code> element.
   *
   * @param xml     The XML writer
   * @param db      The database
   * @param details Whether to add the status, dates and labels of the XLink
   * @throws IOException If thrown by the writer
   */
  public void xRefToPSML(XMLWriter xml, Database db, boolean details) throws IOException {
    write(xml, "xref", this._target, details);
  }

  /**
   * Writes the xref as a PSML <code>reversexref</code> element, pointing back to its source.
   *
   * @param xml The XML writer
   * @throws IOException If thrown by the writer
   */
  public void reverseXRefToPSML(XMLWriter xml) throws IOException {
    write(xml, "reversexref", this._source, false);
  }

  private void write(XMLWriter xml, String element, LocatorForXLink to, boolean details) throws IOException {
    URI uri = uri(to);
    xml.openElement(element, false);
    xml.attribute("id", String.valueOf(this._xlink.getId()));
    if (uri != null) {
      xml.attribute("uriid", String.valueOf(uri.getId()));
      xml.attribute("href", uri.getPath());
    }
    xml.attribute("frag", to != null && to.getLocator().getFragment() != null ? to.getLocator().getFragment() : "default");
    xml.attribute("display", getDisplay());
    xml.attribute("type", getType());
    xml.attribute("reverselink", Boolean.toString(getReverseLink()));
    String title = this._xlink.getContentTitle();
    if (title != null && !title.isEmpty()) xml.attribute("title", title);
    if (details) {
      if (this._xlink.getStatus() != null) xml.attribute("status", this._xlink.getStatus());
      if (this._xlink.getDate() != null) xml.attribute("created", ISO8601.format(this._xlink.getDate().getTime(), ISO8601.DATETIME));
      if (this._xlink.getModifiedDate() != null) {
        xml.attribute("modified", ISO8601.format(this._xlink.getModifiedDate().getTime(), ISO8601.DATETIME));
      }
      String[] labels = Labels.getLabels(this._xlink);
      if (labels.length > 0) xml.attribute("labels", String.join(",", labels));
    }
    String text = title != null && !title.isEmpty() ? title : uri != null ? uri.getDisplayTitle() : null;
    if (text != null) xml.writeText(text);
    xml.closeElement();
  }

  private String property(String name) {
    Map<String, List<String>> properties = ObjectProperties.toMap(this._xlink.getProperties());
    List<String> values = properties.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  private static URI uri(LocatorForXLink l) {
    return l != null && l.getLocator() != null ? l.getLocator().getURI() : null;
  }

}
