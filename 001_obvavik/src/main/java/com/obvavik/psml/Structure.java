package com.obvavik.psml;

import java.util.HashSet;
import java.util.Set;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The structure of a PSML document: its sections and the IDs of its fragments, as stored in a structure XLink.
 *
 * <pre>{@code
 * <document>
 *   <fragment id="..."/>            <!-- standard fragments -->
 *   <section id="...">
 *     <fragment id="..."/>          <!-- same element name as in the document -->
 *   </section>
 * </document>}</pre>
 */
public final class Structure {

  /**
   * The names of the PSML fragment elements.
   */
  static final Set<String> FRAGMENTS = Set.of("fragment", "xref-fragment", "properties-fragment", "media-fragment", "fragment-ref");

  /**
   * Utility class.
   */
  private Structure() {
  }

  /**
   * Writes the structure of the PSML document it parses, after the standard fragments added to it.
   */
  public static class StructureHandler extends DefaultHandler {

    /**
     * Where the structure is written.
     */
    private final XMLStringWriter xml;

    /**
     * The IDs of the fragments written so far (each is written once).
     */
    private final Set<String> ids = new HashSet<>();

    /**
     * Whether the document element is open.
     */
    private boolean open = false;

    /**
     * @param xml where the structure is written.
     */
    public StructureHandler(XMLStringWriter xml) {
      this.xml = xml;
    }

    /**
     * Adds a fragment that is not in the document (e.g. from an edit); <code>null</code> only opens the structure.
     *
     * @param fragment the fragment ID, may be <code>null</code>.
     */
    public void addStandardFragment(String fragment) {
      open();
      if (fragment != null && this.ids.add(fragment)) {
        this.xml.openElement("fragment");
        this.xml.attribute("id", fragment);
        this.xml.closeElement();
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      String name = localName.isEmpty() ? qName : localName;
      String id = atts.getValue("id");
      if ("section".equals(name)) {
        open();
        this.xml.openElement("section");
        if (id != null) this.xml.attribute("id", id);
      } else if (FRAGMENTS.contains(name) && id != null && this.ids.add(id)) {
        open();
        this.xml.openElement(name);
        this.xml.attribute("id", id);
        this.xml.closeElement();
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("section".equals(localName.isEmpty() ? qName : localName)) {
        this.xml.closeElement();
      }
    }

    @Override
    public void endDocument() throws SAXException {
      open();
      this.xml.close();
    }

    /**
     * Opens the document element unless it is open.
     */
    private void open() {
      if (!this.open) {
        this.xml.openElement("document");
        this.open = true;
      }
    }
  }

}
