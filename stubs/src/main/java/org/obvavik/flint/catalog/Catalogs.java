// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.catalog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.SAXParserFactory;

import org.obvavik.flint.indexing.FlintField;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The catalogs by name, saved as XML files <code>catalog-[name].xml</code> in the root folder.
 */
public final class Catalogs {

  private static final Logger LOGGER = LoggerFactory.getLogger(Catalogs.class);

  private static final Map<String, Catalog> CATALOGS = new ConcurrentHashMap<>();

  private static volatile File root = null;

  private Catalogs() {
  }

  /**
   * @param dir the folder where catalogs are saved
   */
  public static void setRoot(File dir) {
    root = dir;
  }

  /**
   * @param name the name of a catalog
   * @return the catalog, loaded if it was saved, or <code>null</code> if there is none
   */
  public static Catalog getCatalog(String name) {
    if (name == null) return null;
    Catalog catalog = CATALOGS.get(name);
    if (catalog == null) {
      File f = file(name);
      if (f == null || !f.isFile()) return null;
      catalog = CATALOGS.computeIfAbsent(name, n -> load(n, f));
    }
    return catalog;
  }

  /**
   * @param name the name of a catalog
   * @return the catalog, new if there is none yet
   */
  public static Catalog newCatalog(String name) {
    Catalog catalog = getCatalog(name);
    return catalog != null ? catalog : CATALOGS.computeIfAbsent(name, Catalog::new);
  }

  /**
   * Saves the catalog if it has changed since last saved.
   *
   * @param name the name of the catalog
   */
  public static void save(String name) {
    Catalog catalog = name == null ? null : CATALOGS.get(name);
    File f = file(name);
    if (catalog == null || f == null || !catalog.takeModified()) return;
    f.getParentFile().mkdirs();
    try (Writer out = new OutputStreamWriter(Files.newOutputStream(f.toPath()), StandardCharsets.UTF_8)) {
      XMLWriter xml = new XMLWriterImpl(out);
      catalog.toXML(xml);
      xml.flush();
    } catch (IOException ex) {
      LOGGER.error("Unable to save catalog {}", name, ex);
    }
  }

  /**
   * Saves every catalog that has changed.
   */
  public static void saveAll() {
    for (String name : CATALOGS.keySet()) {
      save(name);
    }
  }

  private static File file(String name) {
    File dir = root;
    return dir == null ? null : new File(dir, "catalog-" + name.replaceAll("[^\\w.-]", "_") + ".xml");
  }

  private static Catalog load(String name, File f) {
    Catalog catalog = new Catalog(name);
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(f, new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          if ("field".equals(qName)) catalog.add(FlintField.fromAttributes(atts));
        }
      });
    } catch (Exception ex) {
      LOGGER.error("Unable to load catalog {}", name, ex);
    }
    catalog.takeModified();
    return catalog;
  }
}
