// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.search;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * Counts of the documents by value.
 */
public interface Facet extends XMLWritable {

  /** @return the name of the facet: the field whose values are counted. */
  String name();
}
