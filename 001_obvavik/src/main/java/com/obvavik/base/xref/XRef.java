package com.obvavik.base.xref;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

/**
 * A cross-reference from a fragment of a document to a fragment of another.
 *
 * <p>A stored xref is an XLink: its content role is <code>XRef-</code> and the display; its title
 * is the xref title; its locators with the roles <code>source</code> and <code>target</code> give
 * the documents and fragments (without roles, the first locator is the source and the second the
 * target); its properties <code>type</code> (default <code>none</code>) and
 * <code>reverselink</code> (default <code>true</code>) give the PSML attributes of the same name.
 *
 * <p>An xref read from the content of a document has the attributes of its element
 * (<code>uriid</code> or <code>href</code>, <code>frag</code>, <code>display</code>,
 * <code>type</code>, <code>reverselink</code>, <code>title</code>) until its target is found with
 * {@link #retrieveTarget}.
 */
public final class XRef {

  /** The prefix of the content role of xrefs. */
  private static final String ROLE_PREFIX = "XRef-";

  /** The XLink of a stored xref (<code>null</code> for one read from content). */
  private final XLink _xlink;

  private URI _source;

  private String _sourceFragment;

  private URI _target;

  private String _targetFragment;

  private String _type;

  private String _display;

  private boolean _reverseLink = true;

  private String _title;

  /** Read from content: its element name, target path, text and what was found. */
  private String _element = "xref";

  private String _href;

  private Long _targetId;

  private String _content;

  private String _warning;

  private boolean _modified;

  /**
   * @param xlink The XLink of a stored xref
   */
  public XRef(XLink xlink) {
    this._xlink = xlink;
    LocatorForXLink source = null;
    LocatorForXLink target = null;
    try {
      LocatorForXLink first = null;
      LocatorForXLink second = null;
      for (LocatorForXLink l : xlink.getLocatorsForXLinkCol()) {
        if ("source".equals(l.getRole())) source = l;
        else if ("target".equals(l.getRole())) target = l;
        if (first == null) first = l;
        else if (second == null) second = l;
      }
      if (source == null) source = first;
      if (target == null) target = source == second ? first : second;
    } catch (GetCollectionException ex) {
      // no locators: no source nor target
    }
    if (source != null && source.getLocator() != null) {
      this._source = source.getLocator().getURI();
      this._sourceFragment = source.getLocator().getFragment();
    }
    if (target != null && target.getLocator() != null) {
      this._target = target.getLocator().getURI();
      this._targetFragment = target.getLocator().getFragment();
    }
    Map<String, List<String>> properties = ObjectProperties.toMap(xlink.getProperties());
    this._type = first(properties, "type");
    this._reverseLink = !"false".equals(first(properties, "reverselink"));
    String role = xlink.getContentRole();
    this._display = role != null && role.startsWith(ROLE_PREFIX) ? role.substring(ROLE_PREFIX.length()) : null;
    this._title = xlink.getContentTitle();
  }

  /**
   * An xref read from the content of a document.
   *
   * @param source   The document it is in
   * @param fragment The fragment it is in
   * @param atts     The attributes of its element
   * @param element  The name of its element (<code>xref</code> or <code>blockXref</code>)
   * @param reverse  Whether it is a reverse xref (its source and target are swapped)
   * @param modified Whether it counts as modified from the start
   */
  public XRef(URI source, String fragment, Attributes atts, String element, boolean reverse, boolean modified) {
    this._xlink = null;
    this._element = element;
    String uriid = atts.getValue("uriid");
    if (uriid != null && uriid.matches("\\d+")) this._targetId = Long.valueOf(uriid);
    this._href = atts.getValue("href");
    this._targetFragment = atts.getValue("frag");
    this._type = atts.getValue("type");
    this._display = atts.getValue("display");
    this._reverseLink = !"false".equals(atts.getValue("reverselink"));
    this._title = atts.getValue("title");
    this._modified = modified;
    if (reverse) {
      this._target = source;
      this._targetFragment = fragment;
      this._sourceFragment = atts.getValue("frag");
    } else {
      this._source = source;
      this._sourceFragment = fragment;
    }
  }

  /** @return the document the xref is in (may be <code>null</code>). */
  public URI getSourceURI() {
    return this._source;
  }

  /** @return the document the xref points to (may be <code>null</code>). */
  public URI getTargetURI() {
    return this._target;
  }

  /** @return the PSML type of the xref (<code>none</code> by default). */
  public String getType() {
    return this._type != null ? this._type : "none";
  }

  /** @return whether the target shows a reverse xref (<code>true</code> by default). */
  public boolean getReverseLink() {
    return this._reverseLink;
  }

  /** @return how the xref is displayed (<code>document</code> by default). */
  public String getDisplay() {
    return this._display != null ? this._display : "document";
  }

  /**
   * Finds the target of an xref read from content: by its <code>uriid</code>, else by its
   * <code>href</code> on the host of the source (relative to the folder given).
   *
   * @param db       The database
   * @param scheme   The scheme of the source
   * @param host     The host of the source
   * @param port     The port of the source
   * @param basePath The folder of the source, for relative paths
   */
  public void retrieveTarget(Database db, String scheme, String host, Integer port, String basePath) {
    if (this._target != null && this._source != null) return;
    try {
      URI found = null;
      if (this._targetId != null) found = DatabaseQuery.getURIById(db, this._targetId);
      if (found == null && this._href != null && !this._href.isEmpty()) {
        String path = this._href.startsWith("/") ? this._href : basePath + (basePath.endsWith("/") ? "" : "/") + this._href;
        found = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, normalize(path));
        if (found != null && this._targetId != null) this._modified = true;
      }
      if (found == null) {
        this._warning = "Unable to find the target of the " + this._element + " "
            + (this._targetId != null ? "to document " + this._targetId : "to " + this._href);
      } else {
        if (this._targetId == null || !this._targetId.equals(found.getId())) this._modified = true;
        if (this._target == null) this._target = found;
        else this._source = found;
      }
    } catch (QueryFailedException ex) {
      this._warning = "Unable to look up the target of the " + this._element + ": " + ex.getMessage();
    }
  }

  /** @return why the target could not be found, or <code>null</code>. */
  public String getWarning() {
    return this._warning;
  }

  /** @return whether the target found differs from the one the element named. */
  public boolean wasModified() {
    return this._modified;
  }

  /** @param content The text of the xref element */
  public void setContent(String content) {
    this._content = content;
  }

  /**
   * Writes the xref as a PSML <code>xref</code> element.
   *
   * @param xml The XML writer
   * @throws IOException If thrown by the writer
   */
  public void xRefToPSML(XMLWriter xml) throws IOException {
    write(xml, "xref", this._target, this._targetFragment, false);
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
    write(xml, "xref", this._target, this._targetFragment, details);
  }

  /**
   * Writes the xref as a PSML <code>reversexref</code> element, pointing back to its source.
   *
   * @param xml The XML writer
   * @throws IOException If thrown by the writer
   */
  public void reverseXRefToPSML(XMLWriter xml) throws IOException {
    write(xml, "reversexref", this._source, this._sourceFragment, false);
  }

  private void write(XMLWriter xml, String element, URI uri, String fragment, boolean details) throws IOException {
    xml.openElement(element, false);
    if (this._xlink != null) xml.attribute("id", String.valueOf(this._xlink.getId()));
    if (uri != null) {
      xml.attribute("uriid", String.valueOf(uri.getId()));
      xml.attribute("href", uri.getPath());
    } else if (this._href != null) {
      xml.attribute("href", this._href);
    }
    xml.attribute("frag", fragment != null ? fragment : "default");
    xml.attribute("display", getDisplay());
    xml.attribute("type", getType());
    xml.attribute("reverselink", Boolean.toString(getReverseLink()));
    if (this._title != null && !this._title.isEmpty()) xml.attribute("title", this._title);
    if (details && this._xlink != null) {
      if (this._xlink.getStatus() != null) xml.attribute("status", this._xlink.getStatus());
      if (this._xlink.getDate() != null) xml.attribute("created", ISO8601.format(this._xlink.getDate().getTime(), ISO8601.DATETIME));
      if (this._xlink.getModifiedDate() != null) {
        xml.attribute("modified", ISO8601.format(this._xlink.getModifiedDate().getTime(), ISO8601.DATETIME));
      }
      String[] labels = Labels.getLabels(this._xlink);
      if (labels.length > 0) xml.attribute("labels", String.join(",", labels));
    }
    String text = this._content != null ? this._content
        : this._title != null && !this._title.isEmpty() ? this._title : uri != null ? uri.getDisplayTitle() : null;
    if (text != null) xml.writeText(text);
    xml.closeElement();
  }

  private static String first(Map<String, List<String>> properties, String name) {
    List<String> values = properties.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /** Resolves the <code>.</code> and <code>..</code> segments of a path. */
  private static String normalize(String path) {
    Deque<String> parts = new ArrayDeque<>();
    for (String s : path.split("/")) {
      if (s.isEmpty() || ".".equals(s)) continue;
      if ("..".equals(s)) {
        if (!parts.isEmpty()) parts.removeLast();
      } else {
        parts.addLast(s);
      }
    }
    return "/" + String.join("/", parts);
  }

  /** @return the fragment it is in (may be <code>null</code>). */
  public String getSourceFragment() {
    return this._sourceFragment;
  }

  /** @return the fragment it points to (may be <code>null</code>). */
  public String getTargetFragment() {
    return this._targetFragment;
  }

  /** @return its title (may be <code>null</code>). */
  public String getTitle() {
    return this._title;
  }

}
