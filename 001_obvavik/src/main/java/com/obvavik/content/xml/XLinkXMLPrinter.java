package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.XLink;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.util.LabelUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * A helper class to serialise XLinks as XML.
 */
public final class XLinkXMLPrinter implements XMLPrinter<XLink> {

  /**
   * The print writer to use for output
   */
  private final PrintWriter _out;

  /**
   * Creates a new instance.
   *
   * @param out   The print writer to use for output.
   */
  public XLinkXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  /**
   * Prints the series of XLinks.
   *
   * @param xls The XLinks to convert.
   *
   * @throws IOException If thrown by the writer.
   */
  @Override
  public void serialise(List<XLink> xls) throws IOException {
    // Output is buffered in a string and printed only after the xlinks element is closed.
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("xlinks");
    for (XLink xl : xls) {
      toXML(xl, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints the series of XLinks.
   *
   * @param xls The XLinks to convert.
   *
   * @throws IOException If thrown by the writer.
   */
  public void serialise(Iterator<XLink> xls) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("xlinks");
    // The iterator must not be null; there is no null check here.
    while (xls.hasNext()) {
      toXML(xls.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }


  /**
   * Prints the XLink details as XML.
   *
   * @param xl The XLink to convert.
   * @throws IOException If thrown by the writer.
   */
  @Override
  public void serialise(XLink xl) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    toXML(xl, xml);
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints the XLink details as XML.
   *
   * @param xl The XLink to convert.
   * @param xml The writer to use for the output.
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(XLink xl, XMLWriter xml) throws IOException {
    xml.openElement("xlink", true);
    // Every value is a child element, and optional fields that are null are left out entirely.
    xml.element("id", xl.getId()+"");
    if (xl.getContentTitle() != null)
      xml.element("contenttitle", xl.getContentTitle());
    if (xl.getContentRole() != null)
      xml.element("contentrole", xl.getContentRole());
    if (xl.getPriority() != null)
      xml.element("priority", xl.getPriority());
    if (xl.getStatus() != null)
      xml.element("status", xl.getStatus());
    if (xl.getAuthorEmail() != null)
      xml.element("authoremail", xl.getAuthorEmail());
    if (xl.getAuthorName() != null)
      xml.element("authorname", xl.getAuthorName());
    if (xl.getProperties() != null)
      xml.element("properties", xl.getProperties());
    if (xl.getExternalUserId() != null)
      xml.element("externaluserid", xl.getExternalUserId());

    // Accepted is tri-state: null omits the element, otherwise it is written as "true" or "false".
    if (xl.getAccepted() != null)
      xml.element("accepted", xl.getAccepted()? "true" : "false");

    // All dates are written in ISO 8601 date-time form.
    if (xl.getAssignedDate() != null)
      xml.element("assigneddate", ISO8601.format(xl.getAssignedDate().getTime(), ISO8601.DATETIME));
    if (xl.getDate() != null)
      xml.element("date", ISO8601.format(xl.getDate().getTime(), ISO8601.DATETIME));
    if (xl.getDueDate() != null)
      xml.element("duedate", ISO8601.format(xl.getDueDate().getTime(), ISO8601.DATETIME));
    if (xl.getModifiedDate() != null)
      xml.element("modifieddate", ISO8601.format(xl.getModifiedDate().getTime(), ISO8601.DATETIME));
    if (xl.getStatusChangedDate() != null)
      xml.element("statuschangeddate", ISO8601.format(xl.getStatusChangedDate().getTime(), ISO8601.DATETIME));
    String[] labels = LabelUtils.getLabels(xl);
    if (labels != null) {
      StringBuilder labelsAsString = new StringBuilder();
      for (int i = 0; i < labels.length; i++) {
        // Labels are joined with commas and no spaces. For example, {"a","b"} gives "a,b"; an
        // empty array gives an empty labels element.
        labelsAsString.append((i == 0? "" : ",")).append(labels[i]);
      }
      xml.element("labels",     labelsAsString.toString());
    }

    // Related members are written by id only.
    if (xl.getMember() != null)
      xml.element("member", String.valueOf(xl.getMember().getId()));
    if (xl.getStatusChangedBy() != null)
      xml.element("statuschangedby", String.valueOf(xl.getStatusChangedBy().getId()));
    if (xl.getModifiedBy() != null)
      xml.element("modifiedby", String.valueOf(xl.getModifiedBy().getId()));
    if (xl.getAssignedTo() != null)
      xml.element("assignedto", String.valueOf(xl.getAssignedTo().getId()));
    xml.closeElement();
  }

}
