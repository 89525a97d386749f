// Stand-in for the tree library's class of the same name (package org.weborganic.tree), which
// cannot be had; own code written from the callers. The callers only build it: it parses and keeps
// the tree configuration.
package org.weborganic.tree;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import org.w3c.dom.Document;

/**
 * Generates trees from a tree configuration (a <code>tree-config</code> element of "tree-def"s).
 */
public class TreeGenerator {

  /** The parsed configuration. */
  private final Document _config;

  /** The output format. */
  private final TreeFormat _format;

  /**
   * @param config The tree configuration.
   * @param format The output format.
   *
   * @throws IllegalArgumentException If the configuration cannot be read or is not well-formed XML.
   */
  public TreeGenerator(Source config, TreeFormat format) {
    try {
      DOMResult result = new DOMResult();
      TransformerFactory.newInstance().newTransformer().transform(config, result);
      this._config = (Document) result.getNode();
    } catch (TransformerException ex) {
      throw new IllegalArgumentException("Invalid tree configuration: " + ex.getMessage(), ex);
    }
    this._format = format;
  }

}
