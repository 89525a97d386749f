// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

/**
 * Marks a type of content; the application defines the types.
 */
public interface ContentType {
}
