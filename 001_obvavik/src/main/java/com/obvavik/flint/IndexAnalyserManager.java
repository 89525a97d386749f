package com.obvavik.flint;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.flint.IndexManager;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads the indexing configuration called fields.xml ("Index/fields.xml" in the kit).
 *
 * <p>Analysers are cached, the cache is only reset by calling {@link #clear()}.
 *
 * <p>If the fields.xml does not exist for a kit, it will revert to the similar
 * config in the default kit (default/Index/fields.xml).
 */
public final class IndexAnalyserManager {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAnalyserManager.class);

  /**
   * Web application root folder.
   */
  private static final File WEBAPP = new File(Settings.getContextPath());

  /**
   * Cache of analysers.
   */
  private static final Map<String, Analyzer> CACHE = new HashMap<String, Analyzer>();

  /**
   * Ensure a non-null directory is used.
   */
  private static String ensureOwner(String owner) {
    // Resolution order: the explicit owner, then the customFolder template constant, then
    // "default".
    if (owner != null) return owner;
    String custom = TemplateConstants.get("customFolder");
    if (custom != null) return custom;
    return "default";
  }

  /**
   * Obtain an analyzer for the specified directory.
   */
  public static Analyzer getAnalyzer(String ownerDir) throws IOException, SAXException {
    String owner = ensureOwner(ownerDir);
    // Keyed by the resolved owner, so a null owner and the custom folder share one entry; a
    // fields.xml added later is not seen until clear().
    if (CACHE.containsKey(owner)) return CACHE.get(owner);
    Analyzer analyzer = null;
    File fields = KitResources.getFile(KitFactory.getKit(owner), WEBAPP, "Index/fields.xml");
    if (fields != null && fields.exists()) {
      analyzer = createAnalyser(fields);
    } else if ("default".equals(ownerDir)) {
      throw new IOException("Missing file default/Index/fields.xml");
    } else {
      // The default analyser is also cached under this owner, so both keys share one instance.
      analyzer = getAnalyzer("default");
    }
    CACHE.put(owner, analyzer);
    return analyzer;
  }

  /**
   * Clear the cache.
   */
  public static void clear() {
    CACHE.clear();
  }

  /**
   * Parse the fields.xml file and return the analyser
   * which has been set up based on its content.
   */
  private static PSIndexAnalyser createAnalyser(File fields) throws IOException, SAXException {
    try {
      // Create a SAX parser
      XMLReader parser = XMLReaderFactory.createXMLReader();
      // do not resolve external entities
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Handler handler = new Handler();
      parser.setContentHandler(handler);
      parser.parse(new InputSource(fields.toURI().toString()));
      return handler.analyzer;
    } catch (SAXException ex) {
      // Logged and rethrown; getAnalyzer never reaches CACHE.put, so a failed parse is not cached
      // and is retried on the next call.
      LOGGER.warn("Error occurred while parsing fields XML file.", ex);
      throw ex;
    }
  }

  /**
   * A SAX handler for the fields.xml file.
   */
  private static final class Handler extends DefaultHandler {

    /**
     * The analyser built from the fields.
     */
    private final PSIndexAnalyser analyzer = new PSIndexAnalyser();

    /**
     * Creates a new handler.
     */
    public Handler() {
    }

    /**
     * Registers analysed fields.
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      // we're interested only in 'field' elements
      if ("field".equals(qName)) {
        // Only fields with index="analyzed" are registered; any other field falls to the
        // KeywordAnalyzer, which keeps the whole value as one token without lowercasing.
        if ("analyzed".equals(atts.getValue("index"))) {
          // The name attribute is required: a null name makes addKeyword or addNormal throw
          // NullPointerException.
          String name = atts.getValue("name");
          // analyze-type "keyword" gives a lowercase keyword analyser; any other or missing value
          // gives a StandardAnalyzer.
          if ("keyword".equals(atts.getValue("analyze-type"))) {
            this.analyzer.addKeyword(name);
          } else {
            this.analyzer.addNormal(name);
          }
        }
      }
    }

  }

  /**
   * An Index-specific implementation of the PerFieldAnalyzerWrapper
   *
   * All the fields that we have chosen to be keywords analysed or
   * normal analysed will be held here and their Analysers.
   * If a search term is not one of the analysed fields then the
   * nonAnalyser is used.
   *
   * The nonAnalyser is a KeywordAnalyzer.
   *
   */
  private static final class PSIndexAnalyser extends PerFieldAnalyzerWrapper {

    /**
     * The keywords fields
     */
    private final Map<String, Analyzer> keywords;   // exact fields
    /**
     * Keyed by the prefix with the trailing '*' removed; e.g. "psmeta*" is stored as "psmeta".
     */
    private final Map<String, Analyzer> starKeywords;    // 'startsWith' fields, ending with '*' (eg. psmeta*)

    /**
     * The Standard/normal analysed fields
     */
    private final Map<String, Analyzer> analysed;
    private final Map<String, Analyzer> starAnalysed;

    /**
     * Any field searched for and not explicitly mentioned is analysed by this
     */
    private final Analyzer nonAnalyser;

    /**
     * Constructor, to initialise maps *and super*
     */
    public PSIndexAnalyser() {
      // The three overridden methods below never consult this default; they route every field
      // through loadAnalyser.
      super(new StandardAnalyzer(IndexManager.LUCENE_VERSION));
      this.keywords = new HashMap<String, Analyzer>();
      this.starKeywords = new HashMap<String, Analyzer>();
      this.analysed = new HashMap<String, Analyzer>();
      this.starAnalysed = new HashMap<String, Analyzer>();
      this.nonAnalyser = new KeywordAnalyzer();
    }

    /**
     * Add a field from fields.xml, strip out the star (e.g. psmeta*)
     *
     * @param keyword the field name
     */
    public void addKeyword(String keyword) {
      if (keyword.endsWith("*")) {
        String stark = keyword.substring(0, keyword.length() - 1);
        // The first registration wins and duplicates are ignored. A name registered as both normal
        // and keyword resolves to the normal analyser, because loadAnalyser checks analysed first.
        if (!this.starKeywords.containsKey(stark)) {
          this.starKeywords.put(stark, new LowercaseKeywordAnalyser());
        }
      } else {
        if (!this.keywords.containsKey(keyword)) {
          this.keywords.put(keyword, new LowercaseKeywordAnalyser());
        }
      }
    }

    /**
     * Add a field to the lists.
     *
     * @param fieldname the field name
     */
    public void addNormal(String fieldname) {
      if (fieldname.endsWith("*")) {
        String starfn = fieldname.substring(0, fieldname.length() - 1);
        if (!this.starAnalysed.containsKey(starfn)) {
          this.starAnalysed.put(starfn, new StandardAnalyzer(IndexManager.LUCENE_VERSION));
        }
      } else {
        if (!this.analysed.containsKey(fieldname)) {
          this.analysed.put(fieldname, new StandardAnalyzer(IndexManager.LUCENE_VERSION));
        }
      }
    }

    /**
     * Load a mapping for an analyser for the specific field
     */
    private synchronized Analyzer loadAnalyser(String fieldName) {
      // maps match exactly (e.g. psid)
      if (this.analysed.containsKey(fieldName))
        return this.analysed.get(fieldName);
      else if (this.keywords.containsKey(fieldName))
        return this.keywords.get(fieldName);

      // otherwise (sorting a bit by performance) search star indexes...
      // 1. search star indexes in analysed
      for (Iterator<String> starAnalysedIterator = this.starAnalysed.keySet().iterator();
                            starAnalysedIterator.hasNext();) {
        String stara = starAnalysedIterator.next();
        // Star prefixes are tried in HashMap order, so when two prefixes match (e.g. "ps" and
        // "psmeta") which one applies is not fixed. Analysed prefixes are checked before keyword
        // prefixes.
        if (fieldName.startsWith(stara)) {
          Analyzer analyser = this.starAnalysed.get(stara);
          // Memoises the match in the exact map, so the next lookup for this field skips the
          // prefix scan.
          this.analysed.put(fieldName, analyser);
          return analyser;
        }
      }

      // 2. search star indexes in keywords
      for (Iterator<String> starKeywordsIterator = this.starKeywords.keySet().iterator();
                            starKeywordsIterator.hasNext();) {
        String stark = starKeywordsIterator.next();
        if (fieldName.startsWith(stark)) {
          Analyzer analyser = this.starKeywords.get(stark);
          this.keywords.put(fieldName, analyser);
          return analyser;
        }
      }

      // nothing found so we are left with 'nonAnalyser'
      return this.nonAnalyser;
    }

    /**
     * Get a {@link TokenStream} using the correct field analyzer
     */
    public TokenStream tokenStream(String fieldName, Reader reader) {
      return loadAnalyser(fieldName).tokenStream(fieldName, reader);
    }

    /**
     * Get a {@link TokenStream} using the correct field analyzer.
     */
    public TokenStream reusableTokenStream(String fieldName, Reader reader) throws IOException {
      return loadAnalyser(fieldName).reusableTokenStream(fieldName, reader);
    }

    /**
     * Gets the position increment gap using the correct field analyzer.
     */
    public int getPositionIncrementGap(String fieldName) {
      return loadAnalyser(fieldName).getPositionIncrementGap(fieldName);
    }
  }

  /**
   * Analyses fields with the whole field being analysed as a keyword with
   * lowercase filtering.
   */
  private static final class LowercaseKeywordAnalyser extends Analyzer {

    /**
     * Tokenizes the fields and returns the filtered output as a token stream.
     */
    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
      // The whole input becomes one lowercased token; e.g. "Foo Bar" gives "foo bar".
      return new LowerCaseFilter(new KeywordTokenizer(reader));
    }

    /**
     * Efficiently implement reusable token streams in this analyzer.
     *
     */
    private static class SavedStreams {
      Tokenizer source;
      TokenStream result;
    };

    /**
     * Reusable tokenStream implementation.
     */
    @Override
    public TokenStream reusableTokenStream(String fieldName,
            Reader reader) throws IOException {
      // Analyzer keeps the saved streams per thread. On reuse only the tokenizer is reset to the
      // new reader, and the lowercase filter still wraps it.
      SavedStreams streams = (SavedStreams) getPreviousTokenStream();
      if (streams == null) {
        streams = new SavedStreams();
        streams.source = new KeywordTokenizer(reader);
        streams.result = new LowerCaseFilter(streams.source);
        setPreviousTokenStream(streams);
      } else
        streams.source.reset(reader);
      return streams.result;
    }

  }
}
