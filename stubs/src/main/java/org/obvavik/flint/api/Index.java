// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.apache.lucene.analysis.Analyzer;
import org.obvavik.flint.util.TemplatesCache;

/**
 * An index: a folder holding a Lucene index, its analyzer, and the XSLT turning content into iXML.
 */
public abstract class Index {

  private final String id;

  private final File directory;

  private final Analyzer analyzer;

  /** Compiled index templates by content type and media type. */
  private final Map<String, Templates> templates = new ConcurrentHashMap<>();

  /**
   * @param indexID  the ID of the index
   * @param dir      the folder of the index
   * @param analyzer the analyzer for indexing and parsing
   * @throws IOException if the folder is not one
   */
  public Index(String indexID, File dir, Analyzer analyzer) throws IOException {
    if (!dir.isDirectory()) throw new IOException("Not an index folder: " + dir);
    this.id = indexID;
    this.directory = dir;
    this.analyzer = analyzer;
  }

  /** @return the ID of this index. */
  public String getIndexID() {
    return this.id;
  }

  /** @return the folder of this index. */
  public File getDirectory() {
    return this.directory;
  }

  /** @return the analyzer of this index. */
  public Analyzer getAnalyzer() {
    return this.analyzer;
  }

  /** @return the name of the catalog of field types of this index (its ID unless overridden). */
  public String getCatalog() {
    return this.id;
  }

  /**
   * @param type      the content type
   * @param mediaType the media type
   * @return the templates producing iXML for that content or <code>null</code> if none is set
   */
  public Templates getTemplates(ContentType type, String mediaType) {
    return this.templates.get(key(type, mediaType));
  }

  /**
   * Compiles and sets the XSLT producing iXML for that content.
   *
   * @param type      the content type
   * @param mediaType the media type
   * @param xslt      where the XSLT is
   * @throws TransformerException if the XSLT cannot be compiled
   */
  public void setTemplates(ContentType type, String mediaType, URI xslt) throws TransformerException {
    this.templates.put(key(type, mediaType), TemplatesCache.get(xslt));
  }

  /**
   * Drops the templates of this index.
   */
  public void clearTemplates() {
    this.templates.clear();
  }

  /**
   * @param content the content being indexed
   * @return the XSLT parameters for that content
   */
  public Map<String, String> getParameters(Content content) {
    return Collections.emptyMap();
  }

  private static String key(ContentType type, String mediaType) {
    return type + "|" + mediaType;
  }

  @Override
  public String toString() {
    return "Index " + this.id;
  }
}
