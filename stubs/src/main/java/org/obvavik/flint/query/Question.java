// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.QueryParserUtil;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.obvavik.flint.util.Terms;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A question typed by a user, searched in several fields: the text is read with the standard query
 * syntax in each field, and a document matching in any field matches.
 */
public final class Question implements SearchParameter {

  private final List<String> fields;

  private final String question;

  private final Analyzer analyzer;

  private Query query = null;

  private Question(List<String> fields, String question, Analyzer analyzer) {
    this.fields = fields;
    this.question = question == null ? "" : question;
    this.analyzer = analyzer;
  }

  /**
   * @param fields   the fields to search
   * @param question the text of the question
   * @param analyzer the analyzer of the index
   * @return the question
   */
  public static Question newQuestion(List<String> fields, String question, Analyzer analyzer) {
    return new Question(fields, question, analyzer);
  }

  /** @return the text of the question. */
  public String question() {
    return this.question;
  }

  /** @return the fields searched. */
  public List<String> fields() {
    return this.fields;
  }

  @Override
  public boolean isEmpty() {
    return this.question.trim().isEmpty() || this.fields.isEmpty();
  }

  @Override
  public Query toQuery() {
    if (isEmpty()) return null;
    if (this.query == null) {
      StandardQueryParser parser = new StandardQueryParser(this.analyzer);
      BooleanQuery.Builder any = new BooleanQuery.Builder();
      for (String field : this.fields) {
        Query q;
        try {
          q = parser.parse(this.question, field);
        } catch (QueryNodeException ex) {
          try {
            q = parser.parse(QueryParserUtil.escape(this.question), field);
          } catch (QueryNodeException ex2) {
            q = null;
          }
        }
        if (q != null) any.add(q, Occur.SHOULD);
      }
      this.query = any.build();
    }
    return this.query;
  }

  /**
   * Returns questions where one word is replaced by a word of the index within two edits of it.
   *
   * @param reader the index reader
   * @return the similar questions
   * @throws IOException if thrown while reading the index
   */
  public List<Question> similar(IndexReader reader) throws IOException {
    List<Question> similar = new ArrayList<>();
    if (isEmpty()) return similar;
    String[] words = this.question.trim().split("\\s+");
    for (int i = 0; i < words.length; i++) {
      String word = words[i].toLowerCase(Locale.ROOT);
      if (!word.matches("[\\p{L}\\p{N}]+")) continue;
      for (String field : this.fields) {
        for (String alt : Terms.fuzzy(reader, new Term(field, word))) {
          if (alt.equals(word)) continue;
          String[] other = words.clone();
          other[i] = alt;
          Question q = new Question(this.fields, String.join(" ", other), this.analyzer);
          if (!similar.contains(q)) similar.add(q);
        }
      }
    }
    return similar;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("question", false);
    xml.attribute("fields", String.join(",", this.fields));
    xml.attribute("empty", Boolean.toString(isEmpty()));
    xml.writeText(this.question);
    xml.closeElement();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Question && ((Question) o).question.equals(this.question) && ((Question) o).fields.equals(this.fields);
  }

  @Override
  public int hashCode() {
    return this.question.hashCode() * 31 + this.fields.hashCode();
  }

  @Override
  public String toString() {
    return this.question;
  }
}
