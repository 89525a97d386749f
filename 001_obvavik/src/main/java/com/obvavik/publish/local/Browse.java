/*
 * Base for generators that fetch part of the ObvaVik tree from a remote servlet and copy it into
 * the response. process checks that the session holds an ObvaVikUser, then asks the subclass for
 * the servlet parameters and for the name of the element to keep. It passes the writer and a
 * BrowseHandler to the connector. BrowseHandler copies only the subtree rooted at that element and
 * re-adds namespace declarations as xmlns attributes.
 */
package com.obvavik.publish.local;

import com.obvavik.publish.utils.ConfigProperties;
import com.obvavik.publish.utils.GeneratorUtils;
import org.obvavik.xmlwriter.XMLWriter;
import com.weborganic.bastille.obvavik.PSConnector;
import com.weborganic.bastille.obvavik.PSHandler;
import com.weborganic.bastille.obvavik.PSResourceType;
import com.weborganic.bastille.security.ps.ObvaVikUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A generic Berlioz generator that can browse the ObvaVik tree.
 * 
 */
public abstract class Browse implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    HttpSession session = req.getSession();

    // Get the user
    Object o = session.getAttribute("com.weborganic.bastille.security.User");

    // A missing session attribute and one of another type both stop here with an error, and no
    // request is sent to the servlet.
    if (!(o instanceof ObvaVikUser)) {
      GeneratorUtils.sendError("Not logged in!", "No Obvavik user was found.", xml);
      return;
    }

    ObvaVikUser psuser = (ObvaVikUser) o;
    
    // Prepare connection
    PSConnector connector = new PSConnector(PSResourceType.SERVLET, getServletName());
    connector.setUser(psuser);
    
    // Prepare parameters
    Map<String, String> params;
    // Subclasses report a missing request parameter by throwing IllegalArgumentException, and its
    // message becomes the error text.
    try {
       params = getURLParameters(req);
    } catch (IllegalArgumentException ex) {
      GeneratorUtils.sendError("Missing parameter", ex.getMessage(), xml);
      return;
    }
    for (Map.Entry<String, String> param : params.entrySet()) {
      connector.addParameter(param.getKey(), param.getValue());
    }

    // Display siteprefix
    xml.element("siteprefix", ConfigProperties.getProperty("bastille.obvavik.siteprefix"));
    
    // Parse the result and returns XML
    BrowseHandler handler = new BrowseHandler(getContentElementName(), null);    
    connector.get(xml, handler);
  }
  
  /**
   * @return the key parameters for the servlet url.
   */
  protected abstract Map<String, String> getURLParameters(ContentRequest req);
  
  /**
   * @return the content element as the parent of all others.
   */
  protected abstract String getContentElementName();
  
  /**
   * @return the servlet to use.
   */
  protected String getServletName() {
    return "com.obvavik.tree.ObjectExplorer";
  }
  
  // Private classes
  // ---------------------------------------------------------------------------------------------
  
  /**
   * Transform XML from a servlet into XML with the correct source tag.
   * 
   */
  private static class BrowseHandler extends PSHandler {

    private final String tagname;
    /**
     * True from the start tag named tagname until its end tag; events outside that span are
     * ignored.
     */
    private boolean inTag = false;
    /**
     * Prefix mappings reported by the parser wait here to be written on the next copied start tag;
     * the default namespace uses the empty key.
     */
    private final Map<String, String> mapping = new HashMap<String, String>();
    
    public BrowseHandler(String tag, XMLWriter x) {
      this.tagname = tag;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // The matching start tag is itself copied, because inTag is set before the check below.
      if (this.tagname.equals(qName)) {
        this.inTag = true;
      }
      if (!this.inTag) return;
      try {
        _xml.openElement(qName);
        for (int i = 0; i < atts.getLength(); i++) {
          _xml.attribute(atts.getQName(i), atts.getValue(i));
        }
        // Do we need a namespace?
        if (!this.mapping.isEmpty()) {
          // Each pending mapping becomes an attribute: prefix p gives xmlns:p and the empty key
          // gives plain xmlns. The map is then cleared so each declaration is written once.
          for (Map.Entry<String, String> e : this.mapping.entrySet()) {
            boolean hasPrefix = e.getKey() != null && e.getKey().length() > 0;
            _xml.attribute("xmlns"+(hasPrefix? ":"+e.getKey() : e.getKey()), e.getValue());
          }
          this.mapping.clear();
        }
      } catch (IOException ex) {
        throw new SAXException(ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (!this.inTag) return;
      try {
        _xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException(ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (!this.inTag) return;
      try {
        _xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException(ex);
      }
      // The flag is cleared only after the closing tag is written, so the end tag of the kept
      // element is copied too.
      if (this.tagname.equals(qName)) {
        this.inTag = false;
      }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      // Mappings are recorded even outside the kept subtree. A null or empty prefix is stored
      // under the empty key, and a repeated prefix keeps only its latest URI.
      boolean hasPrefix = prefix != null && prefix.length() > 0;
      this.mapping.put(hasPrefix ? prefix : "", uri);        
    }

  }

}
