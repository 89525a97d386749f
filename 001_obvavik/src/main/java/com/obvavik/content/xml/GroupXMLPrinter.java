package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.UnforeseenException;
import com.obvavik.db.model.Group;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.GroupRule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Writes Group as XML
 * 
 * 
 */
public final class GroupXMLPrinter implements XMLPrinter<Group> {

  /** Stream used to write output to */
  private final PrintWriter _out;

  // public methods
  // ============================================================================================

  /**
   * Converts content.
   *
   * @param out The PrintWriter to write result to.
   */
  public GroupXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  // XMLPrinter methods
  // ============================================================================================

  @Override
  public void serialise(List<Group> groups) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("groups");
    for (Group g : groups) {
      toXML(g, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  public void serialise(Iterator<Group> groups) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("groups");
    while (groups.hasNext()) {
      toXML(groups.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(Group group) {
    try {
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
   * Used to serialise a Group to XML.
   *
   * <pre>
   * &lt;group id="" owner="asdasd" name="asdsdasd" description="asdasdasd"/&gt;
   * </pre>
   *
   * @param group The Group object we are printing out
   * @param xml   The XMLWriter that will receive the data.
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(Group group, XMLWriter xml) throws IOException {
    // By default the element is closed, the settings and message are left out, and a project is
    // written as "group".
    toXML(group, xml, true, false, true);
  }

  /**
   * Used to serialise a Group to XML.
   *
   * <pre>
   * &lt;group id="" owner="asdasd" name="asdsdasd" description="asdasdasd"&gt;
   *   &lt;message/&gt;
   * &lt;/group&gt;
   * </pre>
   *
   * @param group       The Group object we are printing out
   * @param xml         The XMLWriter that will receive the data.
   * @param close       Whether to close the group element
   * @param allsettings All details (including message)
   * @param asgroup     Whether to always print as group (otherwise projects are printed as project)
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(Group group, XMLWriter xml, boolean close, boolean allsettings, boolean asgroup) throws IOException {
    // A "project" element is used only when asgroup is false and GroupRule.isProject holds.
    if (!asgroup && GroupRule.isProject(group)) {
      xml.openElement("project", true);
    } else {
      xml.openElement("group", true);
    }
    attributes(group, xml, allsettings);
    // The message child must come after all attributes, including the derived settings.
    if (allsettings) {
      xml.element("message", group.getMessage());
    }
    // When close is false the caller must close the element after adding its own children.
    if (close) {
      xml.closeElement();
    }
  }

  /**
   * Used to write the attributes of a Group.
   *
   * @param group       The Group object we are printing out
   * @param xml         The XMLWriter that will receive the data.
   * @param allsettings Whether to include all the settings derived from the flags
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void attributes(Group group, XMLWriter xml, boolean allsettings) throws IOException {
    xml.attribute("id", Long.toString(group.getId()));
    xml.attribute("name", group.getName());
    xml.attribute("description", group.getDescription());
    xml.attribute("owner", group.getOwner());
    if (group.getHomeURL() != null) {
      xml.attribute("relatedurl", group.getHomeURL());
    }
    if (allsettings) {
      if (group.getFlags() != null) {
        xml.attribute("flags", group.getFlags());
      }
      if (group.getControlGroupName() != null) {
        xml.attribute("visibility", group.getControlGroupName());
      }
      if (group.getOwnerDirectory() != null) {
        xml.attribute("template", group.getOwnerDirectory());
      }
      if (group.getDetailsForm() != null) {
        xml.attribute("detailstype", group.getDetailsForm());
      }

      // Use flags
      String flags = group.getFlags() != null ? group.getFlags() : "";
      // registration
      String registration = "normal";
      // Each setting is derived from single letters in the flags. Null flags count as empty, so
      // every setting takes its default. Where two letters compete, the first one tested wins:
      // with "rc", registration is "moderated".
      if (flags.indexOf('r') != -1) {
        registration = "moderated";
      } else if (flags.indexOf('c') != -1) {
        registration = "confirmed";
      }
      // default role
      String defaultrole = "reviewer";
      if (flags.indexOf('t') != -1) {
        defaultrole = "contributor";
      }
      // default notification
      String defaultnotify = "immediate";
      // With flags "ni", defaultnotify is "none"; 'i' gives "daily" only without 'n'.
      if (flags.indexOf('n') != -1) {
        defaultnotify = "none";
      } else if (flags.indexOf('i') != -1) {
        defaultnotify = "daily";
      }
      // commenting
      String commenting = "reviewer";
      // With flags "ao", commenting is "public"; 'o' gives "contributor" only without 'a'.
      if (flags.indexOf('a') != -1) {
        commenting = "public";
      } else if (flags.indexOf('o') != -1) {
        commenting = "contributor";
      }
      // moderation
      String moderation = "reviewer";
      // The 'e' test is inverted: without 'e' (or 'g'), moderation is "email"; with 'e' it stays
      // "reviewer". For example, flags "" give "email", "e" gives "reviewer", and "ge" gives
      // "all".
      if (flags.indexOf('g') != -1) {
        moderation = "all";
      } else if (flags.indexOf('e') == -1) {
        moderation = "email";
      }
      // common details
      boolean common = flags.indexOf('m') != -1;
      // access
      String access = "member";
      if (flags.indexOf('p') != -1) {
        access = "public";
      }
      // These derived attributes are always written when all settings are requested, even if the
      // group has no flags.
      xml.attribute("access", access);
      xml.attribute("commenting", commenting);
      xml.attribute("moderation", moderation);
      xml.attribute("registration", registration);
      xml.attribute("defaultrole", defaultrole);
      xml.attribute("defaultnotify", defaultnotify);
      xml.attribute("common", Boolean.toString(common));
    }
  }
}
