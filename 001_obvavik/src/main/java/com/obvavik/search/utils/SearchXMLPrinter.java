package com.obvavik.search.utils;

import com.obvavik.common.util.Strings;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.query.Queries;
import org.obvavik.flint.query.Question;
import org.obvavik.flint.query.SearchPaging;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.flint.query.SearchResults;
import org.obvavik.flint.util.Fields;
import org.obvavik.flint.util.Dates;
import org.obvavik.flint.util.Documents;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints the search results from Lucene
 * onto an XMLWriter.
 *
 */
public class SearchXMLPrinter {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SearchXMLPrinter.class);

  /**
   * Field values of this many characters or more are left out of the result XML.
   */
  private static final int MAX_FIELD_VALUE_LENGTH = 1000;

  private static final int ONE_HOUR_IN_MS = 3600000;

  /**
   * Write the results of a search onto the XMLWriter.
   *
   * @param results       The search results as returned by Lucene.
   * @param paging        The paging being used for these result.
   * @param extractFields The fields to use to display the extracts.
   * @param catalog       The catalog used to identify the types of fields.
   * @param xml           The XMLWriter.
   *
   * @throws IOException If thrown by the XMLWriter.
   */
  public static void resultsToXML(SearchResults results, SearchPaging paging, Collection<String> extractFields,
      Catalog catalog, XMLWriter xml) throws IOException {
    xml.openElement("results");

    // Statistics
    int totalResults = results.getTotalNbOfResults();
    int firsthit = paging.getFirstHit();
    int lasthit = paging.getLastHit(totalResults);

    // Page information
    xml.attribute("page", paging.getPage());
    xml.attribute("page-size", paging.getHitsPerPage());
    xml.attribute("total-pages", paging.getPageCount(totalResults));
    xml.attribute("total-results", totalResults);

    // Result range only when there are results
    if (totalResults > 0) {
      xml.attribute("first-result", firsthit);
      xml.attribute("last-result", lasthit);
    }

    try {

      // Extracts are only produced when fields to extract are specified
      Extractor extractor = extractFields != null ? new Extractor(results.searcher(), results.query(), extractFields) : null;

      // Hit numbers are 1-based and the loop reads indices firsthit-1 to lasthit-1, so first 11
      // and last 20 read score entries 10 to 19.
      ScoreDoc[] scoredocs = results.getScoreDoc();
      // for each result - start at 1
      for (int i = firsthit - 1; i < lasthit; i++) {
        // get the score and document
        float score = scoredocs[i].score;
        Document doc = results.getDocument(scoredocs[i].doc);
        // then write a result
        documentToResultXML(doc, score, extractor, catalog, xml);
      }

    } catch (IndexException e) {
      LOGGER.error("Unable to load search result documents, results are incomplete", e);
    } finally {
      // Closing in finally keeps the results element balanced even when writing a result fails.
      xml.closeElement(); // results
    }
  }

  public static void documentToResultXML(Document doc, float score, Extractor extractor, Catalog catalog, XMLWriter xml) throws IOException {
    xml.openElement("result");
    // A NaN score leaves out the score attribute entirely.
    if (!Float.isNaN(score)) {
      xml.attribute("score", Float.toString(score));
    }

    // The finally block closes the result element even if an extract or field fails to write.
    try {
      if (extractor != null) {
        extractor.extract(doc, xml);
      }
      // for each field
      for (IndexableField f : doc.getFields()) {
        // Get the String value of the field
        String value = Fields.toString(f);
        // Field type, if it can be determined
        String type = null;
        // If date, the value
        String asDate = null;
        // Numeric?
        Number number = f.numericValue();
        // Number types other than these four leave the type null, so no numeric-type attribute is
        // written.
        if (number != null) {
          if (number instanceof Long) {
            type = "long";
          } else if (number instanceof Double) {
            type = "double";
          } else if (number instanceof Integer) {
            type = "int";
          } else if (number instanceof Float) {
            type = "float";
          }

          // Date?
        } else if (!Strings.isEmpty(value) && (catalog != null && catalog.getResolution(f.name()) != null)
            || (f.name().endsWith("-date") && Dates.isLuceneDate(value))) {
          try {
            // Values longer than 8 characters are treated as date-times, and shorter ones as
            // dates.
            if (value.length() > 8) {
              asDate = Dates.toISODateTime(value, TimeZone.getDefault().getOffset(DateTools.stringToDate(value).getTime()));
              type = "datetime";
            } else {
              asDate = Dates.toISODate(value);
              // Only a full yyyy-MM-dd result is marked as a date. Coarser resolutions leave the
              // type null, so no date attribute is written.
              if (asDate.length() == 10) {
                type = "date";
              }
            }
          } catch (ParseException ex) {
            // The field is still written, just without a date attribute.
            LOGGER.warn("Unparseable date found {} in index", value);
          }
        }

        // Open the field - but ignore long values
        if (value != null && value.length() < MAX_FIELD_VALUE_LENGTH) {
          xml.openElement("field");
          xml.attribute("name", f.name());
          if ("date".equals(type)) {
            xml.attribute("date", asDate);
          } else if ("datetime".equals(type)) {
            xml.attribute("datetime", asDate);
          } else if (type != null) {
            xml.attribute("numeric-type", type);
          }
          if (f.binaryValue() != null) {
            xml.attribute("compressed", "true");
          }
          // write value
          xml.writeText(value);
          xml.closeElement(); // field
        }
      }
    } finally {
      // Close the result
      xml.closeElement(); // result
    }
  }

  /**
   * Returns the default zone's raw offset, plus one hour if that zone is in daylight time at the
   * moment of the call. For example, a raw offset of 36,000,000 ms becomes 39,600,000 ms during
   * daylight time.
   */
  private static int getTimezoneOffset() {
    TimeZone tz = TimeZone.getDefault();
    int timezoneOffset = tz.getRawOffset();
    if (tz.inDaylightTime(new Date())) {
      timezoneOffset += ONE_HOUR_IN_MS;
    }
    return timezoneOffset;
  }

  /**
   * Manages extracts for search results.
   * Extracts can be found in any field in the document.
   */
  private static class Extractor {

    /**
     * The words to use in the search.
     */
    private final Collection<String> _words;

    /**
     * The fields to extract from.
     */
    private final Collection<String> _fields;

    public Extractor(IndexSearcher searcher, SearchQuery query, Collection<String> extractFields) {
      if (query instanceof ObvaVikQuery) {
        Question q = ((ObvaVikQuery) query).question();
        if (q != null) {
          this._words = q.isEmpty() ? Collections.emptyList() : words(q.question());
          // Explicitly given extract fields take precedence over the question's own fields.
          this._fields = extractFields != null ? extractFields : (q.isEmpty() ? Collections.emptyList() : q.fields());
          return;
        }
      }
      Set<Term> terms = new HashSet<>();
      try {
        // If this fails, the set of terms stays empty, so the extractor still exists but never
        // produces an extract.
        searcher.createWeight(query.toQuery().rewrite(searcher.getIndexReader()), false).extractTerms(terms);
      } catch (Exception ex) {
        LOGGER.warn("Computing extract failed, no extracts will be provided", ex);
      }
      this._words = new ArrayList<>();
      this._fields = extractFields != null ? extractFields : new ArrayList<>();
      // assign words for extraction
      for (Term t : terms) {
        // Each term text is kept once, so it is tried only once per field.
        if (!this._words.contains(t.text())) {
          this._words.add(t.text());
        }
        if (!this._fields.contains(t.field()) && extractFields == null) {
          this._words.add(t.field());
        }
      }
    }

    /**
     * Writes at most one extract per document: the first match found, trying fields in order and,
     * within each field, words in order.
     */
    public void extract(Document doc, XMLWriter xml) throws IOException {
      for (String field : this._fields) {
        IndexableField f = doc.getField(field);
        if (f == null) {
          continue;
        }
        String value = Fields.toString(f);
        for (String word : this._words) {
          String extract = Documents.extract(value, word, 200);
          if (extract != null) {
            xml.openElement("extract");
            xml.attribute("name", field);
            xml.writeXML(extract);
            xml.closeElement(); // extract
            return;
          }
        }
      }
    }

    private Collection<String> words(String text) {
      // Text with no whitespace between other characters is returned whole, as one word, without
      // trimming.
      if (!text.trim().matches(".*?\\s.*?")) return Collections.singletonList(text);
      // A quoted phrase is searched as one word, without its quotes.
      if (Queries.isAPhrase(text)) return Collections.singletonList(text.substring(1, text.length() - 1));

      List<String> words = new ArrayList<>();
      // Matches either a parenthesised group with no nested '(' or a run of non-whitespace
      // characters.
      Pattern p = Pattern.compile("(\\([^\\(]+\\))|(\\S+)");
      Matcher m = p.matcher(text);
      while (m.find()) {
        String g = m.group().trim();
        // Groups are split recursively and only exact-case AND/OR are dropped, so "cat AND (dog OR
        // bird)" yields cat, dog, bird.
        if (g.charAt(0) == '(' && g.charAt(g.length() - 1) == ')') {
          words.addAll(words(g.substring(1, g.length() - 1)));
        } else if (Queries.isAPhrase(g)) {
          words.add(g.substring(1, g.length() - 1));
        } else if (!("AND".equals(g) || "OR".equals(g))) {
          words.add(g);
        }
      }
      return words;
    }
  }
}
