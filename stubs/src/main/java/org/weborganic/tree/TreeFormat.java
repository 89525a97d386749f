// Stand-in for the tree library's enum of the same name (package org.weborganic.tree), which
// cannot be had; own code written from the callers.
package org.weborganic.tree;

/**
 * The output formats of a tree generator.
 */
public enum TreeFormat {

  /** The short format. */
  CONCISE

}
