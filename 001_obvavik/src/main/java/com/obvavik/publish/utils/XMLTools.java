package com.obvavik.publish.utils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Some XML Tools
 *
 */
public final class XMLTools {

  /**
   * XPath Factory.
   */
  private final static XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

  /**
   * Util class.
   */
  private XMLTools() {
    // do nothing
  }

  /**
   * Returns an XML attribute
   * @param name atrribute name
   * @param value attribute value
   * @return the string representing the name and value
   */
  public static String xmlAttr(String name, String value) {
    // A null value gives an empty attribute.
    if (value == null)
      return name+"=''";

    // Ampersands, less-than signs and single quotes are escaped, the quotes matching the
    // single-quote delimiters. xmlAttr("t", "it's")
    // gives "t='it&#039;s'".
    return name+"='"+value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("'", "&#039;")+"'";
  }

  /**
   * Escapes XML text.

   * @param text The text to escape
   * @return The corresponding escaped text.
   */
  public static String escape(String text) {

    StringBuffer xml_out = new StringBuffer();
    // A null text gives an empty string.
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
          xml_out.append(c).append(text.charAt(++i));
          continue;
        }
        // Valid characters according to the XML 1.0 spec are:
        // Char    ::=    #x9 | #xA | #xD | [#x20-#xD7FF] |[#xE000-#xFFFD]| [#x10000-#x10FFFF]
        if ((c < 0x20 || c > 0xD7FF) && (c != 0x09 && c != 0x0a && c != 0x0d) && (c < 0xE000 || c > 0xFFFD)
            && (c < 0x10000 || c > 0x10FFFF) // Does not seem to work in Java
            || (c >= 0x7F && c <= 0x9F)) { // The range 7F-9F should be discouraged
          // Replace invalid characters by a special marker '?'
          xml_out.append('?');
        }
        else
          switch (c) {
          case '>':
            xml_out.append("&gt;");
            break;
          case '<':
            xml_out.append("&lt;");
            break;
          case '&':
            xml_out.append("&amp;");
            break;
          default:
            xml_out.append(c);
          }
      }
    }

    return xml_out.toString();
  }

  /**
   * Evaluates an XPath.
   * @param node The node to evaluate the XPath with.
   * @param xpath the XPath expression
   * @return the value of the xpath
   */
  public static String evalXPath(Node node, String xpath) {
    String value = "";

    // create an XPath object
    try {
      // A new XPath is created for each call, because XPath objects are not thread-safe. Only the
      // factory is shared.
      XPath xpathObj = XPATH_FACTORY.newXPath();
      // evaluate the expression
      Object res = xpathObj.evaluate(xpath, node, XPathConstants.STRING); // Get the value of the XPath expression
      if (res instanceof String)
        value = (String)res;

    } catch (Exception ex) {
      // Any failure, including an invalid expression, returns "". A failure cannot be told apart
      // from an empty result.
      value = "";
    }

    return value;
  }
}
