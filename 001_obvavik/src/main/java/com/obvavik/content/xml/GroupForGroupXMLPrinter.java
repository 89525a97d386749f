package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.UnforeseenException;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.SubGroupRole;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Writes GroupForGroup as XML
 * 
 */
public final class GroupForGroupXMLPrinter implements XMLPrinter<GroupForGroup> {

  /** Stream used to write output to */
  private final PrintWriter _out;

  // public methods
  // ============================================================================================

  /**
   * Converts content.
   *
   * @param out The PrintWriter to write result to.
   */
  public GroupForGroupXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  // XMLPrinter methods
  // ============================================================================================

  @Override
  public void serialise(List<GroupForGroup> groups) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("subgroups");
    for (GroupForGroup g : groups) {
      toXML(g, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  public void serialise(Iterator<GroupForGroup> groups) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("subgroups");
    while (groups.hasNext()) {
      toXML(groups.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(GroupForGroup group) {
    try {
      // This overload declares no checked exception, so an IOException is rethrown as an
      // UnforeseenException.
      XMLStringWriter xml = new XMLStringWriter(false);
      toXML(group, xml);
      xml.flush();
      this._out.print(xml.toString());
    } catch (IOException ex) {
      throw new UnforeseenException(ex);
    }
  }

  // helper static methods
  // ============================================================================================

  /**
   * Used to serialise a GroupForGroup to XML as a closed subgroup element.
   *
   * @param group The GroupForGroup object we are printing out
   * @param xml   The XMLWriter that will receive the data.
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(GroupForGroup group, XMLWriter xml) throws IOException {
    toXML(group, xml, true);
  }

  /**
   * Used to serialise a GroupForGroup to XML as a subgroup element containing the member group.
   *
   * @param group The GroupForGroup object we are printing out
   * @param xml   The XMLWriter that will receive the data.
   * @param close Whether to close the subgroup element
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(GroupForGroup group, XMLWriter xml, boolean close) throws IOException {
    // The member group is written inside the subgroup element, after the subgroup's own
    // attributes.
    xml.openElement("subgroup", true);
    attributes(group, xml);
    GroupXMLPrinter.toXML(group.getMemberGroup(), xml);
    // When close is false the element stays open. The caller may then add children and must close
    // it.
    if (close) {
      xml.closeElement();
    }
  }

  /**
   * Used to write the attributes of a GroupForGroup.
   *
   * @param group The GroupForGroup object we are printing out
   * @param xml   The XMLWriter that will receive the data.
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void attributes(GroupForGroup group, XMLWriter xml) throws IOException {
    // The id must not be null; it is unboxed to a long.
    xml.attribute("id", Long.toString(group.getId().longValue()));
    // Each of these attributes is always present. A null value is written as "inherit" rather than
    // omitted.
    if (group.getListed() != null) {
      xml.attribute("listed", group.getListed().toString());
    } else {
      xml.attribute("listed", "inherit");
    }
    if (group.getRoleFlags() != null) {
      xml.attribute("role", SubGroupRole.forGroupForGroupFlags(group.getRoleFlags()).attribute());
    } else {
      xml.attribute("role", "inherit");
    }
    if (group.getNotification() != null) {
      // The notification value is lower-cased; the other values are written as returned.
      xml.attribute("notification", group.getNotification().toLowerCase());
    } else {
      xml.attribute("notification", "inherit");
    }
  }
}
