package com.obvavik.base.document;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Rules on the elements of PSML documents.
 */
public final class PSMLContentUtils {

  /** The names of the PSML fragment elements. */
  private static final Set<String> FRAGMENTS = new HashSet<>(Arrays.asList(
      "fragment", "xref-fragment", "properties-fragment", "media-fragment"));

  private PSMLContentUtils() {
  }

  /**
   * @param name The local name of an element
   * @return <code>true</code> if it is a PSML fragment (<code>fragment</code>,
   *         <code>xref-fragment</code>, <code>properties-fragment</code> or
   *         <code>media-fragment</code>).
   */
  public static boolean isFragmentElement(String name) {
    return name != null && FRAGMENTS.contains(name);
  }

}
