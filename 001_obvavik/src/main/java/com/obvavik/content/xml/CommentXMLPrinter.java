package com.obvavik.content.xml;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes a comment (an XLink) as a <code>comment</code> element: its attributes, title, author,
 * assignee, labels, and as asked its content, the documents it is on and its groups.
 */
public final class CommentXMLPrinter {

  private CommentXMLPrinter() {
  }

  /**
   * @param xl         The comment
   * @param xml        The XML writer
   * @param db         The database
   * @param element    The element name (<code>comment</code> if <code>null</code>)
   * @param viewer     The member reading it (may be <code>null</code>): its own comments get <code>own="true"</code>
   * @param content    Whether to write the contents
   * @param locators   Whether to write the documents and fragments it is on
   * @param groups     Whether to write its groups
   * @param properties Whether to write its properties
   * @param names      The names of the properties to write (<code>null</code> for all)
   * @throws IOException       If thrown by the writer
   * @throws DatabaseException If its related objects cannot be loaded
   */
  public static void toXML(XLink xl, XMLWriter xml, Database db, String element, Member viewer, boolean content,
      boolean locators, boolean groups, boolean properties, Collection<String> names) throws IOException, DatabaseException {
    xml.openElement(element != null ? element : "comment", true);
    xml.attribute("id", String.valueOf(xl.getId()));
    attribute(xml, "contentrole", xl.getContentRole());
    attribute(xml, "status", xl.getStatus());
    attribute(xml, "priority", xl.getPriority());
    date(xml, "created", xl.getDate());
    date(xml, "modified", xl.getModifiedDate());
    date(xml, "due", xl.getDueDate());
    if (viewer != null && viewer.equals(xl.getMember())) xml.attribute("own", "true");
    xml.element("title", xl.getContentTitle() != null ? xl.getContentTitle() : "");
    member(xml, "author", xl.getMember(), xl.getAuthorName());
    if (xl.getAssignedTo() != null) member(xml, "assignedto", xl.getAssignedTo(), null);
    String[] labels = Labels.getLabels(xl);
    if (labels.length > 0) xml.element("labels", String.join(",", labels));
    if (content) {
      for (Content c : xl.getContentsCol()) {
        xml.openElement("content", false);
        attribute(xml, "type", c.getType());
        xml.writeText(c.getData() != null ? c.getData() : "");
        xml.closeElement();
      }
    }
    if (locators) {
      xml.openElement("locators", true);
      for (LocatorForXLink l : xl.getLocatorsForXLinkCol()) {
        xml.openElement("locator", false);
        attribute(xml, "role", l.getRole());
        attribute(xml, "fragment", l.getLocator().getFragment());
        URI uri = l.getLocator().getURI();
        if (uri != null) {
          xml.attribute("uriid", String.valueOf(uri.getId()));
          attribute(xml, "path", uri.getPath());
          attribute(xml, "title", uri.getDisplayTitle());
        }
        xml.closeElement();
      }
      xml.closeElement();
    }
    if (groups) {
      xml.openElement("groups", true);
      for (Iterator<GroupForXLink> i = xl.getGroupsForXLink(); i.hasNext();) {
        Group g = i.next().getGroup();
        if (g == null) continue;
        xml.openElement("group", false);
        xml.attribute("id", String.valueOf(g.getId()));
        xml.attribute("name", g.getName());
        xml.closeElement();
      }
      xml.closeElement();
    }
    if (properties && xl.getProperties() != null) {
      xml.openElement("properties", true);
      for (Map.Entry<String, List<String>> p : ObjectProperties.toMap(xl.getProperties()).entrySet()) {
        if (names != null && !names.contains(p.getKey())) continue;
        for (String value : p.getValue()) {
          xml.openElement("property", false);
          xml.attribute("name", p.getKey());
          xml.attribute("value", value);
          xml.closeElement();
        }
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  private static void member(XMLWriter xml, String element, Member m, String name) throws IOException {
    xml.openElement(element, false);
    if (m != null) {
      xml.attribute("id", String.valueOf(m.getId()));
      attribute(xml, "username", m.getUsername());
      String full = ((m.getFirstName() != null ? m.getFirstName() : "") + " " + (m.getSurname() != null ? m.getSurname() : "")).trim();
      xml.writeText(full.isEmpty() ? String.valueOf(m.getUsername()) : full);
    } else if (name != null) {
      xml.writeText(name);
    }
    xml.closeElement();
  }

  private static void attribute(XMLWriter xml, String name, String value) throws IOException {
    if (value != null) xml.attribute(name, value);
  }

  private static void date(XMLWriter xml, String name, Date date) throws IOException {
    if (date != null) xml.attribute(name, ISO8601.format(date.getTime(), ISO8601.DATETIME));
  }

}
