// Stand-in for the maker's named Xerces SAX parser (com.topologi.xerces.parsers.SAXParser), which
// cannot be had: callers load this class by name, so it is the served Xerces parser under that name.
package com.topologi.xerces.parsers;

/**
 * The Xerces SAX parser, under the name the callers load.
 */
public class SAXParser extends org.apache.xerces.parsers.SAXParser {

}
