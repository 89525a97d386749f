package com.obvavik.flint;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.synonym.SynonymFilter;
import org.apache.lucene.analysis.synonym.SynonymMap;
import org.apache.lucene.util.CharsRef;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class defines utility functions for accessing custom synonym files.
 *
 * <p>Retrieve a custom analyser with {@link #getAnalyzer(String)}, specifying the customFolder.
 *
 * <p> The analyser is cached for each customFolder
 *
 * <p> You can view and modify the synonym map for a particular customFolder with {@link #getSynonymFile(String)}.
 *
 * <p> Call {@link #clearCachedAnalyzer(String)} to reset the analyzer.
 *
 */
public final class IndexAnalyzers {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalyzers.class);

  /** The webapp. */
  private static final File WEBAPP = new File(Settings.getContextPath());

  /** Cached analysers by customFolder. */
  private static final Map<String, Analyzer> CACHE = new HashMap<>();

  private IndexAnalyzers() {}

  /**
   * Set default customFolder if needed
   */
  private static String ensureOwner(String owner) {
    // Owner resolution order: the explicit value, then the "customFolder" constant, then
    // "default".
    if (owner != null) return owner;
    String custom = TemplateConstants.get("customFolder");
    if (custom != null) return custom;
    return "default";
  }

  /**
   * Return Analyzer from cache or load it once.
   *
   * @throws IOException
   */
  public static synchronized Analyzer getAnalyzer(String ownerDir) throws IOException, SAXException {
    String owner = ensureOwner(ownerDir);
    // The cache key is the resolved owner.
    if (CACHE.containsKey(owner)) {
      return CACHE.get(owner);
    }
    Kit kit = KitFactory.getKit(owner);

    // Identify the fields in the custom kit
    File fields = KitResources.getFile(kit, WEBAPP, "Index/fields.xml");
    // fields.xml falls back to the default kit. If it is missing from both, an IOException is
    // thrown.
    if (fields == null || !fields.exists()) {
      // Not found in custom, go our default one
      if (!"default".equals(owner)) {
        // Resolve via default
        fields = KitResources.getFile(KitFactory.getKit("default"), WEBAPP, "Index/fields.xml");
      }
      if (fields == null || !fields.exists())
        throw new IOException("Missing file default/Index/fields.xml");
    }

    // Identify the synonyms
    File synonyms = KitResources.getFile(kit, WEBAPP, "Index/synonyms.xml");
    // Synonyms come from the owner's kit only, with no default fallback. null means no synonyms.
    if (synonyms != null && !synonyms.exists()) {
      synonyms = null;
    }

    // Create the analyzer
    Analyzer analyzer = createAnalyzer(fields, synonyms);
    CACHE.put(owner, analyzer);

    return analyzer;
  }

  /**
   * Force the recreation of the analyzer next time its used for this customFolder.
   *
   * @param ownerDir
   */
  public static synchronized void clearCachedAnalyzer(String ownerDir) {
    // The key is used as given, without ensureOwner.
    CACHE.remove(ownerDir);
  }

  /**
   * Return the synonyms file or null if doesn't exists.
   *
   * @param ownerDir
   *
   * @return The synonyms file or null if doesn't exists.
   */
  public static File getSynonymFile(String ownerDir) {
    // null or "default" yields null, so saveSynonyms refuses those owners.
    if (ownerDir == null || "default".equals(ownerDir)) return null;
    Kit kit = KitFactory.getKit(ownerDir);
    return KitResources.getFile(kit, WEBAPP, "Index/synonyms.xml");
  }

  /**
   * Modify the synonyms map for the specified customFolder, discarding the contents of the old
   * map.
   *
   * @param ownerDir
   * @param synonyms
   *
   * @throws IOException
   */
  public static void saveSynonyms(String ownerDir, Map<String,String> synonyms) throws IOException {
    File synonymsFile = getSynonymFile(ownerDir);
    if (synonymsFile == null) throw new IOException("Failed to find synonyms file for owner directory "+ownerDir);
    if (!synonymsFile.exists()) {
      synonymsFile.getParentFile().mkdirs();
      if (!synonymsFile.createNewFile()) {
        throw new IOException("Failed to create synonyms file for owner directory "+ownerDir);
      }
    }
    // The writer replaces the whole file. Each value is written as-is and read back split on
    // commas.
    try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(synonymsFile), StandardCharsets.UTF_8)) {
      XMLWriter xml = new XMLWriterImpl(out);
      xml.openElement("synonyms");
      for (String word : synonyms.keySet()) {
        xml.openElement("word");
        xml.attribute("value", word);
        xml.attribute("synonyms", synonyms.get(word));
        xml.closeElement();
      }
      xml.closeElement();
    }
    // Ensure cache is cleared
    clearCachedAnalyzer(ownerDir);
  }

  private static PSIndexAnalyzer createAnalyzer(File fields, File synonyms) throws IOException, SAXException {
    SynonymMap synonymsMap = null;
    // Identify the synonyms
    if (synonyms != null) {
      try {
        XMLReader parser = XMLReaderFactory.createXMLReader();
        SynonymHandler handler = new SynonymHandler();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(synonyms.toURI().toString()));
        synonymsMap = handler.getSynonyms();
      } catch (SAXException ex) {
        // A bad synonyms file only loses the synonyms. A bad fields file, below, is rethrown and
        // nothing is cached.
        LOGGER.warn("Error occurred while parsing synonyms XML file.", ex);
      }
    }

    // Identify the keywords in the fields definition file
    try {
      // Parse the file
      XMLReader parser = XMLReaderFactory.createXMLReader();
      Handler handler = new Handler(synonymsMap);
      parser.setContentHandler(handler);
      parser.parse(new InputSource(fields.toURI().toString()));
      return handler.analyzer;
    } catch (SAXException ex) {
      LOGGER.warn("Error occurred while parsing fields XML file.", ex);
      throw ex;
    }
  }

  /**
   * SAX Handler
   */
  private final static class Handler extends DefaultHandler {

    private final PSIndexAnalyzer analyzer;

    /** Default constructor */
    public Handler(SynonymMap synonyms) {
      this.analyzer = new PSIndexAnalyzer(synonyms);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      // Only deal with field elements
      if (!"field".equals(qName)) return;
      // Skip not-indexed fields
      if ("none".equals(atts.getValue("index"))) return;

      String name = atts.getValue("name");
      // Fields with tokenize="false" are indexed as keywords
      if ("false".equals(atts.getValue("tokenize"))) {
        this.analyzer.addKeyword(name);
      } else {
        this.analyzer.addNormal(name);
      }
    }

  }

  /**
   * ObvaVik index analyser.
   */
  private final static class PSIndexAnalyzer extends AnalyzerWrapper {

    // Analyzers
    private final Map<String, Analyzer> keywords = new ConcurrentHashMap<>();
    private final Map<String, Analyzer> starKeywords = new HashMap<>();
    private final Map<String, Analyzer> analyzed = new ConcurrentHashMap<>();
    private final Map<String, Analyzer> starAnalyzed = new HashMap<>();
    private final Analyzer nonAnalyzer;

    private final SynonymMap synonyms;

    /** Default constructor */
    public PSIndexAnalyzer(SynonymMap syns) {
      // Per-field reuse is needed because each field may map to a different analyzer.
      super(Analyzer.PER_FIELD_REUSE_STRATEGY);
      this.synonyms = syns;
      // Undeclared fields are treated as keywords, with synonyms.
      this.nonAnalyzer = new SynonymAnalyzer(true, this.synonyms);
    }

    /**
     * Add field, without tokenizing.
     *
     * @param keyword
     */
    public void addKeyword(String keyword) {
      // "title*" registers the prefix "title". The first declaration of a name or prefix wins.
      if (keyword.endsWith("*")) {
        String stark = keyword.substring(0, keyword.length()-1);
        if (!this.starKeywords.containsKey(stark)) {
          this.starKeywords.put(stark, new SynonymAnalyzer(true, this.synonyms));
        }
      } else if (!this.keywords.containsKey(keyword)) {
        this.keywords.put(keyword, new SynonymAnalyzer(true, this.synonyms));
      }
    }

    /**
     * Add field, that will be tokenized.
     *
     * @param fieldname
     */
    public void addNormal(String fieldname) {
      if (fieldname.endsWith("*")) {
        String starfn = fieldname.substring(0, fieldname.length()-1);
        if (!this.starAnalyzed.containsKey(starfn)) {
          this.starAnalyzed.put(starfn, new SynonymAnalyzer(false, this.synonyms));
        }
      } else if (!this.analyzed.containsKey(fieldname)) {
        this.analyzed.put(fieldname, new SynonymAnalyzer(false, this.synonyms));
      }
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName) {
      // Exact names are checked first, analyzed before keyword, then prefixes in the same order. A
      // prefix match is cached under the exact name so later calls skip the scan. When several
      // prefixes match, HashMap order decides.
      if (this.analyzed.containsKey(fieldName)) {
        return this.analyzed.get(fieldName);
      } else if (this.keywords.containsKey(fieldName)) {
        return this.keywords.get(fieldName);
      }
      for (String stara : this.starAnalyzed.keySet()) {
        if (fieldName.startsWith(stara)) {
          Analyzer an = this.starAnalyzed.get(stara);
          this.analyzed.put(fieldName, an);
          return an;
        }
      }
      for (String stark : this.starKeywords.keySet()) {
        if (fieldName.startsWith(stark)) {
          Analyzer an = this.starKeywords.get(stark);
          this.keywords.put(fieldName, an);
          return an;
        }
      }
      // apply default "non-analyzer" if field is not declared
      return this.nonAnalyzer;
    }

  } // end of PSIndexAnalyzer


  /**
   * Name: SynonymAnalyzer
   * Desc: Analyzer that has synonym support and keyword indexing
   */
  private final static class SynonymAnalyzer extends Analyzer {

    // Class attributes
    private final boolean _keywords;
    private final SynonymMap _synonyms;

    /** Default constructor */
    public SynonymAnalyzer(boolean keywords, SynonymMap synonyms) {
      this._keywords = keywords;
      this._synonyms = synonyms;
    }

    /**
     * Creates a canned analyzer.
     *
     * @param fieldName The name of the field the created TokenStream is used for
     *
     * @return The TokenStream
     */
    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
      // A keyword field becomes one token, so "Annual Report" gives "annual report". Lowercasing
      // runs before synonym matching, so map entries with capitals never match. Stop words are
      // removed last, which drops a whole keyword value such as "the". StandardFilter is used only
      // when there are no synonyms.
      final Tokenizer tokenizer = _keywords ? new KeywordTokenizer() : new StandardTokenizer();
      TokenStream results = new LowerCaseFilter(tokenizer);
      results = _synonyms != null ? new SynonymFilter(results, this._synonyms, false) : new StandardFilter(results);
      results = new StopFilter(results, StandardAnalyzer.STOP_WORDS_SET);
      return new TokenStreamComponents(tokenizer, results);
    }

  }

  /**
   * SAX Handler
   */
  private final static class SynonymHandler extends DefaultHandler {

    // Class attributes
    private SynonymMap.Builder builder = null;

    /** Default constructor */
    public SynonymHandler() {
      // There's nothing to do here.
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      // Only deal with word elements
      if (!"word".equals(localName)) return;

      String word = attributes.getValue("value");
      String syns = attributes.getValue("synonyms");

      // A word without a value or without synonyms is ignored.
      if (Strings.isEmpty(word) || Strings.isEmpty(syns)) return;

      // Init the builder
      if (this.builder == null) {
        this.builder = new SynonymMap.Builder(false);
      }

      // Add the synonyms to the builder
      for (String synonym : syns.split(",")) {
        // Each synonym is added with the original kept. "car" with "auto,vehicle" keeps car and
        // adds auto and vehicle. Parts are not trimmed, so "auto, vehicle" adds " vehicle".
        this.builder.add(new CharsRef(word), new CharsRef(synonym), true);
      }
    }

    /**
     * Returns the builder as a {@link SynonymMap}, or <code>null</code> if none was available.
     *
     * @return The builder as a {@link SynonymMap}, or <code>null</code> if none was available.
     */
    public SynonymMap getSynonyms() {
      try {
        // With no usable word element, there is no map and the analyzers run without synonyms.
        return this.builder == null ? null : this.builder.build();
      } catch (IOException ex) {
        LOGGER.error("Failed to build synonyms map", ex);
        return null;
      }
    }

  }

}
