// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * The compiled XSLT shared by all indexes, by location.
 */
public final class TemplatesCache {

  private static final Map<URI, Templates> CACHE = new ConcurrentHashMap<>();

  private TemplatesCache() {
  }

  /**
   * @param xslt where the XSLT is
   * @return the compiled XSLT
   * @throws TransformerException if it cannot be compiled
   */
  public static Templates get(URI xslt) throws TransformerException {
    Templates templates = CACHE.get(xslt);
    if (templates == null) {
      templates = TransformerFactory.newInstance().newTemplates(new StreamSource(xslt.toString()));
      CACHE.put(xslt, templates);
    }
    return templates;
  }

  /**
   * Drops every compiled XSLT.
   */
  public static void clear() {
    CACHE.clear();
  }
}
