package com.obvavik.xml.util;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class that extends DefaultHandler and adds to each element
 * with a namespace a prefix.<br/> 
 * <p>If any namespace prefix is not defined, a default prefix is used instead.
 */
public class Reporter extends DefaultHandler {

  /**
   * Store the namespace URIs and the prefixes mapped
   */
  protected Map<String, String> prefixMappings = new HashMap<String, String>();
	
  /**
   * Number of default prefixes generated for namespaces declared without a prefix
   */
  private int nsIndex = 0;
	
  /**
   * Whether the stored prefixes are used instead of the qualified names
   */
  private boolean useStoredPrefixes = false;
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Only the first prefix seen for a URI is kept; later declarations of the same URI never
		// replace it.
		if (!this.prefixMappings.containsKey(uri)) {
			if ("".equals(prefix)) {
				// An unprefixed (default) namespace gets a generated prefix "p0", "p1" and so on,
				// in order of declaration.
				this.prefixMappings.put(uri, "p"+nsIndex);
				this.nsIndex++;
				this.useStoredPrefixes = true;
			} else {
				this.prefixMappings.put(uri, prefix);
			}
		} else {
			// A URI declared again may carry a different prefix than its qNames, so stored
			// prefixes are used from now on; the flag is never reset.
			useStoredPrefixes = true;
		}
	}

	/**
	 * Returns the live map, so callers see later additions.
	 */
	public Map<String, String> getPrefixMappings() {
		return this.prefixMappings;
	}
	
	/**
	 * Gets the name of the element with the prefix if a namespace URI is set
	 * 
	 * @param namespaceURI The namespaceURI
	 * @param localName The local name
	 * @param qName The QName
	 * @return the name of the tag with a namespace prefix
	 */
	protected String getName(String namespaceURI, String localName, String qName) {
		// namespaceURI must not be null; elements with no namespace keep their qName even when
		// stored prefixes are on.
		if (this.useStoredPrefixes && !namespaceURI.equals("")) {
			return this.prefixMappings.get(namespaceURI)+":"+localName;
		} else {
			return qName;
		}
	}
	
}
