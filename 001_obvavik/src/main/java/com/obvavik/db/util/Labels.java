package com.obvavik.db.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * The labels of documents (a comma-separated list in the URI) and of XLinks (the "label" values of
 * their properties).
 */
public final class Labels {

  /** The property of an XLink that holds its labels. */
  private static final String PROPERTY = "label";

  private Labels() {
  }

  /**
   * @param uri a document
   * @return its labels.
   */
  public static String[] getLabels(URI uri) {
    return split(uri.getLabels());
  }

  /**
   * @param xl an XLink
   * @return its labels.
   */
  public static String[] getLabels(XLink xl) {
    List<String> labels = ObjectProperties.toMap(xl.getProperties()).get(PROPERTY);
    return labels == null ? new String[0] : labels.toArray(new String[0]);
  }

  /**
   * @param uri    a document
   * @param labels the labels to add (those it has stay once)
   */
  public static void addLabels(URI uri, String[] labels) {
    Set<String> all = new LinkedHashSet<>(Arrays.asList(getLabels(uri)));
    all.addAll(Arrays.asList(labels));
    uri.setLabels(join(all));
  }

  /**
   * @param xl     an XLink
   * @param labels the labels to add (those it has stay once)
   */
  public static void addLabels(XLink xl, String[] labels) {
    Set<String> all = new LinkedHashSet<>(Arrays.asList(getLabels(xl)));
    all.addAll(Arrays.asList(labels));
    setLabels(xl, all);
  }

  /**
   * @param uri    a document
   * @param labels the labels to remove
   */
  public static void removeLabels(URI uri, String[] labels) {
    Set<String> all = new LinkedHashSet<>(Arrays.asList(getLabels(uri)));
    all.removeAll(Arrays.asList(labels));
    uri.setLabels(join(all));
  }

  /**
   * @param xl     an XLink
   * @param labels the labels to remove
   */
  public static void removeLabels(XLink xl, String[] labels) {
    Set<String> all = new LinkedHashSet<>(Arrays.asList(getLabels(xl)));
    all.removeAll(Arrays.asList(labels));
    setLabels(xl, all);
  }

  /**
   * @param a some labels
   * @param b other labels
   * @return whether they are not the same set of labels.
   */
  public static boolean labelsAreDifferent(String[] a, String[] b) {
    Set<String> x = new LinkedHashSet<>(a == null ? List.of() : Arrays.asList(a));
    Set<String> y = new LinkedHashSet<>(b == null ? List.of() : Arrays.asList(b));
    return !x.equals(y);
  }

  private static void setLabels(XLink xl, Set<String> labels) {
    Map<String, List<String>> props = ObjectProperties.toMap(xl.getProperties());
    if (labels.isEmpty()) props.remove(PROPERTY);
    else props.put(PROPERTY, new ArrayList<>(labels));
    xl.setProperties(ObjectProperties.toString(props));
  }

  private static String[] split(String labels) {
    if (labels == null || labels.trim().isEmpty()) return new String[0];
    List<String> out = new ArrayList<>();
    for (String l : labels.split(",")) {
      if (!l.trim().isEmpty()) out.add(l.trim());
    }
    return out.toArray(new String[0]);
  }

  private static String join(Set<String> labels) {
    return labels.isEmpty() ? null : String.join(",", labels);
  }
}
