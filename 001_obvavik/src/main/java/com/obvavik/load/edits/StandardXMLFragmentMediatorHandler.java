/*
 * Reads an editing document with SAX and turns it into named Fragment objects. Elements in the
 * editing namespace drive the state: `edit` sets the overwrite flag and content type, the text of
 * a `fragment` under `part` names the current fragment, and a `content` under `documentation`
 * starts a copy mode. In copy mode every other element and its text is written again into two XML
 * writers: an exact copy, and a comparison copy that drops whitespace-only text. The copy is cut
 * into ContentParts around `xref` and `blockXref` elements. When `content` closes, the parts and
 * any resolved XRefs go to the current fragment; callers read fragments, errors and warnings after
 * parse.
 */
package com.obvavik.load.edits;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.base.xref.XRef;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The SAX Handler for the data mediation.
 *
 */
public final class StandardXMLFragmentMediatorHandler extends FragmentMediatorHandler {

  /** Error messages when failing to write XML */
  private static final String XML_WRITING_FAILED = "Failed to write XML output: ";

  /**
   * Compared exactly with the SAX namespace URI. Only elements in this namespace change the
   * parsing state.
   */
  private static final String PS_NAMESPACE = "http://www.obvavik.com/editing/2.0";
  /**
   * Stack entries are always built as "ps:" plus the local name, whatever prefix the document
   * uses, so this match works with any prefix.
   */
  private static final String PS_DOCUMENTATION_TAG = "ps:documentation";
  
  
  /**
   * The stack of element currently open when parsing.
   */
  private final Stack<String> elementStack = new Stack<String>();

  /**
   * The errors found while processing.
   */
  private final List<String> errors = new ArrayList<String>();
  
  /** 
   * Any problems detected whilst processing 
   */
  private final List<String> warnings = new ArrayList<String>();
  
  
  /**
   * Holds the segments of the current content element in order: text segments with xref markers
   * between them. It is cleared once handed to a fragment, and again at end of document.
   */
  private final List<ContentPart> contents = new ArrayList<ContentPart>();
  /**
   * Keyed by the fragment name text. A repeated name replaces the earlier Fragment.
   */
  private final Map<String, Fragment> fragments = new ConcurrentHashMap<String, Fragment>();
  private final StringBuilder xlinkid = new StringBuilder();
  /**
   * Text waiting to go to the comparison writer. It is flushed before the next tag only if it has
   * non-whitespace characters, so whitespace-only runs never reach the comparison output.
   */
  private final StringBuilder tempCharacters = new StringBuilder();

  /**
   * Holds the exact serialization of the current segment. resetWriters replaces it at each segment
   * boundary.
   */
  private Writer writer = new StringWriter();
  private XMLWriter xml = new XMLWriterNSImpl(writer, false);

  private Writer comparisonWriter = new StringWriter();
  private XMLWriter comparisonXml = new XMLWriterNSImpl(comparisonWriter, false);

  /**
   * Prefixes currently in scope. resetWriters replays them onto each new writer pair, so segments
   * started later can still write prefixes declared earlier.
   */
  private final Map<String, String> namespaces = new HashMap<String, String>();
  
  private final StringBuilder currentFragment = new StringBuilder();
  private boolean inFragmentContent = false;
  /**
   * Stays true unless an `edit` carries overwrite="false" in any letter case. A missing attribute
   * gives null, which also keeps it true.
   */
  private boolean overwriteCurrentSection = true;
  /**
   * A null value makes new fragments default to "text/xml".
   */
  private String contentType = null;
  private final boolean createXRefs;
  
  /**
   * The URI and database are used only when xrefs are resolved at the end of a content element.
   */
  private final URI currentUri;
  private final Database database;
  
  public StandardXMLFragmentMediatorHandler(URI uri, Database db, boolean createxrefs) {
    this.currentUri = uri;
    this.createXRefs = createxrefs;
    this.database = db;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // The mapping is registered on both current writers as well as in the map, so elements opened
    // in this segment can use the prefix.
    this.namespaces.put(prefix, uri);
    this.xml.setPrefixMapping(uri, prefix);
    this.comparisonXml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    if (PS_NAMESPACE.equals(uri)) {
      // Read before this element is pushed, so this is its parent.
      String dad = this.elementStack.isEmpty() ? null : this.elementStack.peek();

      if ("edit".equalsIgnoreCase(localName)) {
        this.overwriteCurrentSection = !"false".equalsIgnoreCase(atts.getValue("overwrite"));
        this.contentType = atts.getValue("contenttype");
      } else if ("fragment".equalsIgnoreCase(localName) && "ps:part".equalsIgnoreCase(dad)) {
        // reset the buffer
        this.currentFragment.setLength(0);
      } else if ("content".equalsIgnoreCase(localName) && "ps:documentation".equalsIgnoreCase(dad)) {
        // Any earlier output is discarded, so the content starts in a fresh segment.
        this.resetWriters();
        this.inFragmentContent = true;
      } // else, do nothing

      // Every editing-namespace element is pushed, including unrecognised ones, so the pop in
      // endElement stays balanced.
      this.elementStack.push(new StringBuilder("ps:").append(localName).toString());
    } else if (this.inFragmentContent) {
      if ("xref".equalsIgnoreCase(localName) || "blockXref".equalsIgnoreCase(localName)) {
        // write the current existing tags, and add a marker for this point...
        // write to buffer the backup until we hit the end tag of this xref
        XRef xr = new XRef(this.currentUri, this.currentFragment.toString(), atts, localName, false, false);
        try {
          this.xml.writeText("");
          // Pending text is flushed first so the comparison segment is complete before it is cut.
          String s = this.tempCharacters.toString();
          if (s.trim().length() > 0)
            this.comparisonXml.writeText(s);
          this.tempCharacters.setLength(0);
          this.comparisonXml.writeText("");
        } catch (IOException e) {
          this.errors.add(new StringBuilder(XML_WRITING_FAILED).append(e.getMessage()).toString());
        }

        // The text before the xref becomes one part and a marker part follows it. For
        // "a<xref>t</xref>b" the parts end up as: text "a", the xref with content "t", then text
        // "b".
        this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
        this.contents.add(new ContentPart(xr)); // marks this position in the content

        // A reset here means the writer afterwards holds only the xref's inner content, which
        // endElement reads.
        this.resetWriters();
      } else {
        try {
          this.xml.openElement(uri, localName, true);
          String s = this.tempCharacters.toString();
          if (s.trim().length() > 0)
            this.comparisonXml.writeText(s);
          this.tempCharacters.setLength(0);
          this.comparisonXml.openElement(uri, localName, true);
          for (int i = 0; i < atts.getLength(); i++) {
            String auri = atts.getURI(i);
            // An empty attribute namespace is turned into null, so unqualified attributes are
            // written without a namespace.
            if (auri != null && auri.length() == 0) {
              auri = null;
            }
            this.xml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
            this.comparisonXml.attribute(auri, atts.getLocalName(i), atts.getValue(i));
          }
        } catch (IOException ioe) {
          this.errors.add(new StringBuilder(XML_WRITING_FAILED).append(ioe.getMessage()).toString());
        }
      }
    }
  }

  /**
   * @param uri       The namespace URI, or the empty string if the element has no namespace URI.
   * @param localName The local name (without prefix), or the empty string if Namespace processing is not being performed.
   * @param name      The qualified name (with prefix), or the empty string if qualified names are not available.
   *
   * @throws SAXException Any SAX exception, possibly wrapping another exception.
   */
  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {

    if (PS_NAMESPACE.equals(uri)) {

      // leave the current element
      this.elementStack.pop();

      // get parent - detect that we are in the right context for the element we are in
      String dad = this.elementStack.isEmpty() ? null : this.elementStack.peek();

      if ("fragment".equals(localName) && "ps:part".equalsIgnoreCase(dad)) {
        // now create out fragment object
        String frag = this.currentFragment.toString();
        // An empty name creates no Fragment.
        if (frag.length() > 0) {
          Fragment fragObj = new Fragment(frag, contentType == null ? "text/xml" : this.contentType);
          // The parent section is the name up to the last dot. For "2.1.3" it is "2.1"; a name
          // with no dot gets no parent.
          int lastDot = frag.lastIndexOf('.');
          if (lastDot != -1) {
            String parent = frag.substring(0, lastDot);
            fragObj.setParentSection(parent);
          }

          fragObj.setAllowsOverwrite(this.overwriteCurrentSection);

          this.fragments.put(frag, fragObj);
        }
      } else if ("xlinkid".equalsIgnoreCase(localName) && PS_DOCUMENTATION_TAG.equalsIgnoreCase(dad)) {

        // The id goes to the fragment named by the current text. If no such fragment exists, the
        // id is dropped, and the buffer is cleared either way.
        Fragment current = this.fragments.get(this.currentFragment.toString());
        if (current != null) {
          current.setEditXLinkID(this.xlinkid.toString());
        }
        this.xlinkid.setLength(0);
      } else if ("content".equalsIgnoreCase(localName) && PS_DOCUMENTATION_TAG.equalsIgnoreCase(dad)) {
        try {
          // The last text segment is flushed and closed, then added as the final part.
          String s = this.tempCharacters.toString();
          this.tempCharacters.setLength(0);
          if (s.trim().length() > 0)
            this.comparisonXml.writeText(s);
          this.writer.close();
          this.comparisonWriter.close();
          this.contents.add(new ContentPart(this.writer.toString(), this.comparisonWriter.toString()));
        } catch (IOException ioe) {
          this.errors.add(new StringBuilder(XML_WRITING_FAILED).append(ioe.getMessage()).toString());
        }

        
        Fragment current = this.fragments.get(this.currentFragment.toString());
        if (current != null) {
          for (ContentPart part : contents){
            if (part.hasXRef()){
              // basePath is the directory part of the URI path. For "/docs/a/b.xml" it is
              // "/docs/a".
              String basePath = this.currentUri.getPath();
              basePath = basePath.substring(0, basePath.lastIndexOf('/'));
              
              // Each xref is resolved against the database using the scheme, host, port and base
              // path, and any warning it reports is collected.
              if (this.createXRefs) {
                // try and find the XRef
                part.getXRef().retrieveTarget(this.database, this.currentUri.getScheme(), this.currentUri.getHost().getName(), this.currentUri.getPort(), basePath);
                String warning = part.getXRef().getWarning();
                if (warning != null)
                  this.warnings.add(warning);
              }
            
              if (this.createXRefs) {
                if (part.getXRef().wasModified()) {
                  current.setHasModifiedXRefs(true);
                }
                // XRefs are attached to the fragment only when createXRefs is set; otherwise they
                // remain only as markers among the parts.
                current.addXref(part.getXRef());
              }
            }
            part.setPSML(false);
          }

          current.addContents(contents);
        }
        
        // Cleared right after the hand-over, so the next content element starts with no parts.
        this.contents.clear();
        
        this.inFragmentContent = false;
      }

    } else if (this.inFragmentContent) {
      if ("xref".equalsIgnoreCase(localName) || "blockXref".equalsIgnoreCase(localName)) {
        // Since the reset at the xref start, the writer holds only the xref's inner markup. The
        // last part is the marker added then. If nothing was written, the xref keeps no content.
        String xrefText = this.writer.toString();
        if (xrefText.length() > 0) {
          ContentPart xref = this.contents.get(this.contents.size() - 1);
          if (xref.hasXRef())
            xref.getXRef().setContent(xrefText);
        }

        this.resetWriters();
      } else {
        try {
          // The closing tag is written as raw markup from the qualified name, in the same form on
          // both writers.
          this.xml.writeXML(new StringBuilder("</").append(name).append(">").toString());
          String s = this.tempCharacters.toString();
          if (s.trim().length() > 0)
            this.comparisonXml.writeText(s);
          this.tempCharacters.setLength(0);
          this.comparisonXml.writeXML(new StringBuilder("</").append(name).append(">").toString());
        } catch (IOException ioe) {
          this.errors.add(new StringBuilder(XML_WRITING_FAILED).append(ioe.getMessage()).toString());
        }
      }
    }
  }

  /**
   * Receive notification of character data.
   *
   * @param ch     the characters.
   * @param start  the start position in the array.
   * @param length the number of characters to read from the array.
   *
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Pops and pushes back to see two levels at once, so the stack ends unchanged.
    String dad = this.elementStack.isEmpty() ? null : this.elementStack.pop();
    String granddad = this.elementStack.isEmpty() ? null : this.elementStack.peek();

    // put again in the stack
    if (dad != null) {
      this.elementStack.push(dad);
    }

    if ("ps:contentrole".equalsIgnoreCase(dad) && PS_DOCUMENTATION_TAG.equalsIgnoreCase(granddad)) {
      Fragment current = this.fragments.get(this.currentFragment.toString());
      // Each characters call is compared separately; only the exact text "Documentation-Hidden"
      // marks the fragment deleted.
      if (current != null)
        current.setDeleted("Documentation-Hidden".equals(new String(ch, start, length)));

    } else if ("ps:xlinkid".equalsIgnoreCase(dad) && PS_DOCUMENTATION_TAG.equalsIgnoreCase(granddad)) {
      Fragment current = this.fragments.get(this.currentFragment.toString());
      if (current != null)
        this.xlinkid.append(ch, start, length);
    } else if ("ps:fragment".equalsIgnoreCase(dad) && "ps:part".equalsIgnoreCase(granddad)) {
      // The name builds up across calls; it was cleared when the fragment element opened.
      this.currentFragment.append(ch, start, length);
    } else if (this.inFragmentContent) {
      try {
        // Text goes straight to the exact writer but is held back for the comparison writer until
        // the next tag decides whether it is whitespace only.
        String s = new String(ch, start, length);
        this.tempCharacters.append(s);
        this.xml.writeText(s);
      } catch (IOException ioe) {
        this.errors.add(new StringBuilder(XML_WRITING_FAILED).append(ioe.getMessage()).toString());
      }
    }
  }

  /**
   * Receive notification of the end of the document.
   * 
   * @see org.xml.sax.ContentHandler#endDocument()
   * 
   * @throws SAXException Any SAX exception, possibly wrapping another exception.
   */
  @Override
  public void endDocument() throws SAXException {
    // Parts left by a content element that never closed are dropped.
    this.contents.clear();
  }

  // --

  @Override
  public Collection<String> getFragments() {
    // Returns the key view of the map itself, which follows later changes.
    return this.fragments.keySet();
  }

  @Override
  public Fragment getFragment(String fragment) {
    return this.fragments.get(fragment);
  }
  
  @Override
  public List<String> getErrors() {
    return this.errors;
  }
  
  @Override
  public List<String>  getWarnings() {
    return this.warnings;
  }

  // --
  
  private void resetWriters() {
    // Builds a new writer pair and replays every in-scope prefix onto both, so each segment is
    // serialized on its own.
    this.writer = new StringWriter();
    this.xml = new XMLWriterNSImpl(this.writer, false);
    
    for (String prefix : this.namespaces.keySet()) {
      this.xml.setPrefixMapping(this.namespaces.get(prefix), prefix);
    }
    
    this.comparisonWriter = new StringWriter();
    this.comparisonXml = new XMLWriterNSImpl(this.comparisonWriter, false);
    
    for (String prefix : this.namespaces.keySet()) {
      this.comparisonXml.setPrefixMapping(this.namespaces.get(prefix), prefix);
    }
  }
  
}
