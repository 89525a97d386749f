// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.obvavik.flint.api.Index;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Suggests the values of fields (or their terms) that have a word starting with the text typed,
 * optionally only for documents with given values of a criteria field.
 */
public final class AutoSuggest {

  private final List<String> searchFields;

  private final List<String> resultFields;

  private final String criteria;

  private final boolean useTerms;

  /** The candidate suggestions, in index order. */
  private final List<Suggestion> candidates = new ArrayList<>();

  private AutoSuggest(Builder b) {
    this.searchFields = b.searchFields;
    this.resultFields = b.resultFields;
    this.criteria = b.criteria;
    this.useTerms = b.useTerms;
  }

  /**
   * Reads the candidate suggestions from the index.
   *
   * @param reader the index reader
   * @throws IOException if thrown while reading the index
   */
  public void build(IndexReader reader) throws IOException {
    this.candidates.clear();
    if (this.useTerms) {
      Set<String> seen = new HashSet<>();
      for (LeafReaderContext leaf : reader.leaves()) {
        for (String field : this.searchFields) {
          Terms terms = leaf.reader().terms(field);
          if (terms == null) continue;
          TermsEnum te = terms.iterator();
          for (BytesRef t = te.next(); t != null; t = te.next()) {
            String text = t.utf8ToString();
            if (seen.add(text)) this.candidates.add(new Suggestion(text, Collections.emptyList(), Collections.emptyMap()));
          }
        }
      }
      return;
    }
    for (LeafReaderContext leaf : reader.leaves()) {
      LeafReader r = leaf.reader();
      Bits live = r.getLiveDocs();
      for (int d = 0; d < r.maxDoc(); d++) {
        if (live != null && !live.get(d)) continue;
        Document doc = r.document(d);
        List<String> crit = this.criteria == null ? Collections.emptyList() : List.of(doc.getValues(this.criteria));
        Map<String, String> results = new LinkedHashMap<>();
        for (String field : this.resultFields) {
          String v = doc.get(field);
          if (v != null) results.put(field, v);
        }
        for (String field : this.searchFields) {
          for (String v : doc.getValues(field)) {
            this.candidates.add(new Suggestion(v, crit, results));
          }
        }
      }
    }
  }

  /**
   * @param text     the text typed
   * @param criteria the values of the criteria field a suggestion must have one of (null or empty
   *                 for any)
   * @param max      how many suggestions to return at most
   * @return the suggestions
   * @throws IOException never here: the candidates are read by {@link #build(IndexReader)}
   */
  public List<Suggestion> suggest(String text, List<String> criteria, int max) throws IOException {
    List<Suggestion> found = new ArrayList<>();
    String typed = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    if (typed.isEmpty()) return found;
    for (Suggestion s : this.candidates) {
      if (found.size() >= max) break;
      if (criteria != null && !criteria.isEmpty() && Collections.disjoint(criteria, s.criteria)) continue;
      if (s.matches(typed) && !found.contains(s)) found.add(s);
    }
    return found;
  }

  /**
   * A suggested text and the result fields of its document.
   */
  public static final class Suggestion implements XMLWritable {

    private final String text;

    private final List<String> criteria;

    private final Map<String, String> results;

    Suggestion(String text, List<String> criteria, Map<String, String> results) {
      this.text = text;
      this.criteria = criteria;
      this.results = results;
    }

    /** @return the suggested text. */
    public String text() {
      return this.text;
    }

    boolean matches(String typed) {
      String t = this.text.toLowerCase(Locale.ROOT);
      if (t.startsWith(typed)) return true;
      for (String w : t.split("\\W+")) {
        if (w.startsWith(typed)) return true;
      }
      return false;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("suggestion", !this.results.isEmpty());
      xml.attribute("text", this.text);
      for (Map.Entry<String, String> r : this.results.entrySet()) {
        xml.openElement("field");
        xml.attribute("name", r.getKey());
        xml.writeText(r.getValue());
        xml.closeElement();
      }
      xml.closeElement();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Suggestion && ((Suggestion) o).text.equals(this.text) && ((Suggestion) o).results.equals(this.results);
    }

    @Override
    public int hashCode() {
      return this.text.hashCode();
    }
  }

  /**
   * Sets up an {@link AutoSuggest}.
   */
  public static final class Builder {

    private List<String> searchFields = Collections.emptyList();

    private List<String> resultFields = Collections.emptyList();

    private String criteria = null;

    private boolean useTerms = false;

    /**
     * @param fields the fields whose values are suggested
     * @return this builder
     */
    public Builder searchFields(List<String> fields) {
      this.searchFields = fields;
      return this;
    }

    /**
     * @param fields the stored fields returned with each suggestion
     * @return this builder
     */
    public Builder resultFields(List<String> fields) {
      this.resultFields = fields;
      return this;
    }

    /**
     * @param index the index suggested from; its content is read by {@link AutoSuggest#build(IndexReader)}
     * @return this builder
     */
    public Builder index(Index index) {
      return this;
    }

    /**
     * @param field the field whose values filter the suggestions
     * @return this builder
     */
    public Builder criteria(String field) {
      this.criteria = field;
      return this;
    }

    /**
     * @param terms <code>true</code> to suggest the terms of the fields rather than their values
     * @return this builder
     */
    public Builder useTerms(boolean terms) {
      this.useTerms = terms;
      return this;
    }

    /** @return the auto-suggest. */
    public AutoSuggest build() {
      return new AutoSuggest(this);
    }
  }
}
