package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.base.generator.XMLPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Writes Host as XML
 *
 */
public final class HostXMLPrinter implements XMLPrinter<Host> {

  /** Stream used to write output to */
  private final PrintWriter _out;

  // public methods
  // ============================================================================================

  /**
   * Converts the host into XML.
   *
   * @param out The Writer to write to
   */
  public HostXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  // XMLPrinter methods
  // ============================================================================================

  @Override
  public void serialise(List<Host> hosts) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    // The document is built in memory and printed once, so nothing reaches the writer if a host
    // fails.
    xml.openElement("hosts");
    for (Host host : hosts) {
      toXML(host, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Streams the list of hosts as XML
   *
   * @param hosts A iterator over hosts
   *
   * @throws IOException If thrown by the writer.
   */
  public void serialise(Iterator<Host> hosts) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("hosts");
    while (hosts.hasNext()) {
      toXML(hosts.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * A single host is written without the surrounding hosts element.
   */
  @Override
  public void serialise(Host uri) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    toXML(uri, xml);
    xml.flush();
    this._out.print(sw.toString());
  }

  // helper static methods
  // ============================================================================================

  /**
   * Serialises the host to XML.
   *
   * @param host The host object
   * @param xml  The XMLWriter to write the data to.
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(Host host, XMLWriter xml) throws IOException {
    xml.openElement("host", true);
    // The id and external flag are written via String.valueOf (a host has no flags since the update to 6.00).
    xml.attribute("id", String.valueOf(host.getId()));
    xml.attribute("name", host.getName());
    xml.attribute("external", String.valueOf(host.isExternal()));
    Iterator<HostAlias> has = host.getHostAliases();
    // The aliases element is written only when the host has at least one alias, so an empty
    // aliases element never appears.
    if (has.hasNext()) {
      xml.openElement("aliases", true);
      while(has.hasNext()) {
        HostAlias ha = has.next();
        xml.openElement("alias");
        xml.attribute("id", String.valueOf(ha.getId()));
        xml.attribute("name", ha.getName());
        xml.closeElement();
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

}
