package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Member;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.MemberRule;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Writes members as XML
 * 
 */
public final class MemberXMLPrinter implements XMLPrinter<Member> {

  /** Stream used to write output to */
  private final PrintWriter _out;

  // public methods
  // ============================================================================================

  /**
   * Converts members into XML.
   *
   * @param out The Writer to write to
   */
  public MemberXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  // XMLPrinter methods
  // ============================================================================================

  @Override
  public void serialise(List<Member> members) throws IOException {
    // Output is built in memory and printed in one call, so nothing reaches the writer if a member
    // fails.
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("members");
    for (Member m : members) {
      toXML(m, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  public void serialise(Iterator<Member> members) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("members");
    while (members.hasNext()) {
      toXML(members.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(Member member) throws IOException {
    // A single member is written without the surrounding members element.
    XMLStringWriter xml = new XMLStringWriter(false);
    toXML(member, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  // helper static methods
  // ============================================================================================

  /**
   * Used to serialise a member to XML.
   *
   * @param member The member object we are printing out
   * @param xml    The XMLWriter that will receive the data.
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(Member member, XMLWriter xml) throws IOException {
    // The email is left out by default.
    toXML(member, xml, false);
  }

  /**
   * Used to serialise a member to XML.
   *
   * @param member       The member object we are printing out
   * @param xml          The XMLWriter that will receive the data.
   * @param includeEmail true to display members email address
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(Member member, XMLWriter xml, boolean includeEmail) throws IOException {
    // The element is named "member" and has no date attribute.
    toXML(member, xml, includeEmail, "member", null);
  }

  /**
   * Used to serialise a member to XML.
   *
   * @param member       The member object we are printing out
   * @param xml          The XMLWriter that will receive the data.
   * @param includeEmail true to display members email address
   * @param elementName  The name of the element to write
   * @param date         An optional date to write as an attribute
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(Member member, XMLWriter xml, boolean includeEmail, String elementName, Date date) throws IOException {
    // The element name is chosen by the caller, so the same layout can appear under other element
    // names.
    xml.openElement(elementName, true);
    xml.attribute("id", String.valueOf(member.getId()));
    if (member.getFirstName() != null) {
      xml.attribute("firstname", member.getFirstName());
    }
    if (member.getSurname() != null) {
      xml.attribute("surname", member.getSurname());
    }
    if (member.getUsername() != null) {
      xml.attribute("username", member.getUsername());
    }
    if (member.getExternalUserId() != null) {
      xml.attribute("externalid", member.getExternalUserId());
    }
    if (member.getSubmitPref() != null) {
      xml.attribute("flags", member.getSubmitPref());
    }
    // The email is written only when requested, non-null and accepted by MemberRule.hasEmail;
    // otherwise the attribute is absent.
    if (includeEmail && member.getEmail() != null && MemberRule.hasEmail(member)) {
      xml.attribute("email", member.getEmail());
    }
    // Status is always present, either "activated" or "unactivated".
    xml.attribute("status", MemberRule.isMemberActivated(member) ? "activated" : "unactivated");
    if (date != null) {
      // The date is formatted from its millisecond value as an ISO 8601 date-time.
      xml.attribute("date", ISO8601.DATETIME.format(date.getTime()));
    }
    // The fullname child must come after every attribute, since attributes cannot be added once a
    // child element is written.
    xml.element("fullname", MemberRule.getFullName(member));
    xml.closeElement();
  }

}
