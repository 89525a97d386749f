// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

import java.io.File;
import java.io.InputStream;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.DeleteRule;

/**
 * A piece of content to index, supplied by the application's {@link ContentFetcher}.
 */
public interface Content {

  /** @return the ID of this content. */
  String getContentID();

  /** @return the type of this content. */
  ContentType getContentType();

  /**
   * @return the source of the content or <code>null</code> to use {@link #getFile()}
   * @throws IndexException if the source cannot be read
   */
  InputStream getSource() throws IndexException;

  /**
   * @return the file holding the content
   * @throws IndexException if the file cannot be found
   */
  File getFile() throws IndexException;

  /**
   * @return the media type of the content
   * @throws IndexException if it cannot be determined
   */
  String getMediaType() throws IndexException;

  /**
   * @return <code>true</code> if the content was deleted and must be removed from the index
   * @throws IndexException if it cannot be determined
   */
  boolean isDeleted() throws IndexException;

  /**
   * @return the rule matching the documents of this content already in the index (may be null)
   */
  DeleteRule getDeleteRule();
}
