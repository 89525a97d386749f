// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.FuzzyTermsEnum;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

/**
 * Finds terms in an index.
 */
public final class Terms {

  /** The maximum number of edits of a fuzzy match. */
  private static final int MAX_EDITS = 2;

  private Terms() {
  }

  /**
   * @param fields the fields
   * @param texts  the texts
   * @return a term for each text in each field
   */
  public static List<Term> terms(List<String> fields, List<String> texts) {
    List<Term> terms = new ArrayList<>();
    for (String field : fields) {
      for (String text : texts) {
        terms.add(new Term(field, text));
      }
    }
    return terms;
  }

  /**
   * Adds to the bucket the terms of the field of the term within two edits of its text, counted by
   * document frequency.
   *
   * @param reader the index reader
   * @param bucket where to add the terms
   * @param term   the term to match
   * @throws IOException if thrown while reading the index
   */
  public static void fuzzy(IndexReader reader, Bucket<Term> bucket, Term term) throws IOException {
    org.apache.lucene.index.Terms terms = MultiFields.getTerms(reader, term.field());
    if (terms == null) return;
    TermsEnum te = new FuzzyTermsEnum(terms, new AttributeSource(), term, MAX_EDITS, 0, true);
    for (BytesRef t = te.next(); t != null; t = te.next()) {
      bucket.add(new Term(term.field(), BytesRef.deepCopyOf(t)), te.docFreq());
    }
  }

  /**
   * Adds to the bucket the terms of the field of the term starting with its text, counted by
   * document frequency.
   *
   * @param reader the index reader
   * @param bucket where to add the terms
   * @param term   the term whose text is the prefix
   * @throws IOException if thrown while reading the index
   */
  public static void prefix(IndexReader reader, Bucket<Term> bucket, Term term) throws IOException {
    org.apache.lucene.index.Terms terms = MultiFields.getTerms(reader, term.field());
    if (terms == null) return;
    TermsEnum te = terms.iterator();
    BytesRef prefix = term.bytes();
    if (te.seekCeil(prefix) == TermsEnum.SeekStatus.END) return;
    for (BytesRef t = te.term(); t != null && StringHelper.startsWith(t, prefix); t = te.next()) {
      bucket.add(new Term(term.field(), BytesRef.deepCopyOf(t)), te.docFreq());
    }
  }

  /**
   * @param reader the index reader
   * @param term   the term to match
   * @return the texts of the terms within two edits of the term, most frequent first
   * @throws IOException if thrown while reading the index
   */
  public static List<String> fuzzy(IndexReader reader, Term term) throws IOException {
    Bucket<Term> bucket = new Bucket<>(Integer.MAX_VALUE);
    fuzzy(reader, bucket, term);
    return texts(bucket);
  }

  /**
   * @param reader the index reader
   * @param term   the term whose text is the prefix
   * @return the texts of the terms starting with the text of the term, most frequent first
   * @throws IOException if thrown while reading the index
   */
  public static List<String> prefix(IndexReader reader, Term term) throws IOException {
    Bucket<Term> bucket = new Bucket<>(Integer.MAX_VALUE);
    prefix(reader, bucket, term);
    return texts(bucket);
  }

  /**
   * @param reader the index reader
   * @return the names of the fields in the index
   * @throws IOException if thrown while reading the index
   */
  public static List<String> fields(IndexReader reader) throws IOException {
    List<String> names = new ArrayList<>();
    for (FieldInfo info : MultiFields.getMergedFieldInfos(reader)) {
      names.add(info.name);
    }
    return names;
  }

  private static List<String> texts(Bucket<Term> bucket) {
    List<String> texts = new ArrayList<>();
    for (Term t : bucket) {
      texts.add(t.text());
    }
    return texts;
  }
}
