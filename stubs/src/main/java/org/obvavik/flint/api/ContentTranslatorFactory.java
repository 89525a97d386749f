// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

import java.util.Collection;

/**
 * Creates translators for the media types it supports.
 */
public interface ContentTranslatorFactory {

  /**
   * @param mediaType a media type
   * @return the translator for that media type or <code>null</code>
   */
  ContentTranslator createTranslator(String mediaType);

  /** @return the media types this factory can translate. */
  Collection<String> getMimeTypesSupported();
}
