// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

import java.io.Reader;

import org.obvavik.flint.IndexException;

/**
 * Turns content into XML for the index XSLT.
 */
public interface ContentTranslator {

  /**
   * @param content the content to translate
   * @return the XML to transform into iXML
   * @throws IndexException if the content cannot be translated
   */
  Reader translate(Content content) throws IndexException;
}
