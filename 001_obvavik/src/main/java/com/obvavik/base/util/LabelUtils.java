package com.obvavik.base.util;

import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

/**
 * Reads and replaces the labels of documents and comments (see {@link Labels}).
 */
public final class LabelUtils {

  private LabelUtils() {
  }

  /**
   * @param xl A comment
   * @return its labels.
   */
  public static String[] getLabels(XLink xl) {
    return Labels.getLabels(xl);
  }

  /**
   * @param uri A document
   * @return its labels.
   */
  public static String[] getLabels(URI uri) {
    return Labels.getLabels(uri);
  }

  /**
   * Replaces the labels of a comment.
   *
   * @param xl     The comment
   * @param labels Its new labels (<code>null</code> for none)
   */
  public static void setLabels(XLink xl, String[] labels) {
    Labels.removeLabels(xl, Labels.getLabels(xl));
    if (labels != null) Labels.addLabels(xl, labels);
  }

  /**
   * Replaces the labels of a document.
   *
   * @param uri    The document
   * @param labels Its new labels (<code>null</code> for none)
   */
  public static void setLabels(URI uri, String[] labels) {
    Labels.removeLabels(uri, Labels.getLabels(uri));
    if (labels != null) Labels.addLabels(uri, labels);
  }

  /**
   * Replaces the labels of a comment (stored at commit).
   *
   * @param db     The database
   * @param xl     The comment
   * @param labels Its new labels (<code>null</code> for none)
   */
  public static void setLabels(Database db, XLink xl, String[] labels) {
    setLabels(xl, labels);
  }

  /**
   * Replaces the labels of a document (stored at commit).
   *
   * @param db     The database
   * @param uri    The document
   * @param labels Its new labels (<code>null</code> for none)
   */
  public static void setLabels(Database db, URI uri, String[] labels) {
    setLabels(uri, labels);
  }

}
