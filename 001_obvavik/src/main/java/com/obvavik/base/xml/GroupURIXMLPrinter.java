package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.common.UnforeseenException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.GroupURI;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML printer for GroupURI objects.
 *
 * <h2>XML API</h2>
 *
 * <pre>
 * &lt;groupfolders&gt;
 *   &lt;groupfolder id="" scheme="" host="" port="" path="" external="" public="" sharing=""/&gt;*
 * &lt;/groupfolders&gt;
 * </pre>
 *
 * In order to avoid unnecessary database lookups, the shared attribute is
 * ignored for external groups.
 *
 */
public final class GroupURIXMLPrinter implements XMLPrinter<GroupURI> {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupURIXMLPrinter.class);

  /**
   * The writer that hold the result of the serialisation.
   */
  private final PrintWriter _out;

  /**
   * The database, may be null.
   */
  private final Database _database;

  /**
   * Creates a new printer
   *
   * @param out      where results will be written
   * @param database the database instance for queries, may be <code>null</code>
   */
  public GroupURIXMLPrinter(PrintWriter out, Database database) {
    this._out = out;
    this._database = database;
  }

  @Override
  public void serialise(List<GroupURI> groupuris) throws IOException {
    // Output is built in a buffer first, so an IOException part way through leaves nothing printed
    // to the output writer.
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("groupfolders");
    for (GroupURI guri : groupuris) {
      toXML(guri, xml, true, this._database);
    }
    // Each group element is already closed, so this closes groupfolders; an empty list gives an
    // empty groupfolders element.
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(Iterator<GroupURI> groupuris) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("groupfolders");
    while (groupuris.hasNext()) {
      toXML(groupuris.next(), xml, true, this._database);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(GroupURI groupuri) {
    try {
      // This overload declares no IOException, so one from the writer is rethrown unchecked.
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      toXML(groupuri, xml, true, this._database);
      xml.flush();
      this._out.print(xml.toString());
    } catch (IOException ex) {
      // unlikely
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Allow using this printer in other printers.
   *
   * @param groupuri the group uri to be printed.
   * @param xml      the xml writer to which the content is written.
   * @param close    whether to close the element immediately
   * @param db       the database to check for whether the group is shared
   *
   * @throws IOException if thrown by the xml writer attribute method
   */
  public static void toXML(GroupURI groupuri, XMLWriter xml, boolean close, Database db) throws IOException {
    Boolean shared = null;
    // The sharing lookup runs only for internal groups when a database is given; otherwise shared
    // stays null and no sharing attribute is written.
    if (!groupuri.getExternal() && db != null) {
      try {
        shared = GroupURIRule.isShared(db, groupuri);
      } catch (QueryFailedException ex) {
        // A failed query is only logged, so the group is still printed, just without sharing.
        LOGGER.error("Failed to load shared groups for GroupURI {}", groupuri.getId(), ex);
      }
    }
    toXML(groupuri, xml, close, shared);
  }

  /**
   * A null shared value omits the sharing attribute. With close false the groupfolder element is
   * left open, and the caller must add any children and close it.
   */
  public static void toXML(GroupURI groupuri, XMLWriter xml, boolean close, Boolean shared) throws IOException {
    // Open root element
    xml.openElement("groupfolder");
    // Set all the attributes
    xml.attribute("id", groupuri.getId().toString());
    xml.attribute("scheme", groupuri.getScheme());
    xml.attribute("host", groupuri.getHost().getName());
    xml.attribute("port", groupuri.getPort().toString());
    xml.attribute("path", groupuri.getPath());
    xml.attribute("external", groupuri.getExternal().toString());
    try {
      // If the public check fails, the attribute is left out and the element is still written.
      xml.attribute("public", Boolean.toString(GroupURIRule.belongsToGroup(groupuri, "public")));
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to load public flag for GroupURI {}: {}", groupuri.getId(),ex.getMessage());
    }
    if (shared != null) {
      xml.attribute("sharing", shared ? "shared" : "private");
    }
    if (close) {
      xml.closeElement();
    }
  }

}
