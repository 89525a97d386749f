package com.obvavik.content.xml;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes a discussion (a comment and its loaded replies) as an element holding a
 * <code>comment</code> for each, the first comment first.
 */
public final class DiscussionXMLPrinter {

  private DiscussionXMLPrinter() {
  }

  /**
   * @param discussion The discussion, its comments loaded
   * @param element    The element name (<code>discussion</code> if <code>null</code>)
   * @param xml        The XML writer
   * @param db         The database
   * @param viewer     The member reading it (may be <code>null</code>)
   * @param content    Whether to write the contents of the comments
   * @param locators   Whether to write the documents and fragments they are on
   * @param groups     Whether to write their groups
   * @param names      The names of the properties to write (<code>null</code> for all)
   * @throws IOException       If thrown by the writer
   * @throws DatabaseException If their related objects cannot be loaded
   * @see CommentXMLPrinter#toXML
   */
  public static void toXML(Discussion discussion, String element, XMLWriter xml, Database db, Member viewer,
      boolean content, boolean locators, boolean groups, Collection<String> names) throws IOException, DatabaseException {
    XLink root = discussion.getRoot();
    xml.openElement(element != null ? element : "discussion", true);
    if (root != null) {
      xml.attribute("id", String.valueOf(root.getId()));
      xml.attribute("comments", String.valueOf(1 + discussion.getComments().size()));
      CommentXMLPrinter.toXML(root, xml, db, null, viewer, content, locators, groups, true, names);
    }
    for (XLink xl : discussion.getComments()) {
      CommentXMLPrinter.toXML(xl, xml, db, null, viewer, content, locators, groups, true, names);
    }
    xml.closeElement();
  }

}
