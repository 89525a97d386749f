/*
 * Wraps a tree component for the layout report. analyse only runs the shared content and URL
 * analysis, and toXML writes a "tree" element whose content definitions are grouped under one
 * nodes element per node group of the tree.
 */
package com.obvavik.developer.layout;

import com.obvavik.layout.UIModelManagerFactory;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UITree;
import com.obvavik.layout.core.UITreeNodes;

import java.io.IOException;

public final class AnalysableTree extends AnalysableComponent<UITree> {

// constructors ---------------------------------------------------------------------------------

  public AnalysableTree(UITree tree, UILayout defined, UILayout used) {
    super(tree, defined, used);
  }

// public methods -------------------------------------------------------------------------------

  @Override
  public void analyse(UIModelManagerFactory factory) {
    analyseContent(factory);
  }

  @Override
  public boolean isOverride() {
    return isBasicOverride();
  }

  @Override
  public boolean hasError() {
    // Unlike pages and blocks, a tree is in error only when it has no URL pattern; a missing
    // template does not count.
    if (!hasPatterns())
      return true;
    return false;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("tree", true);
    toCoreAttributeXML(xml);
    toTemplateXML(xml);
    toStyleXML(xml);
    toPatternsXML(xml);
    UITree tree = this.getComponent();
    for (UITreeNodes nodes : tree.nodes()) {
      xml.openElement("nodes", true);
      xml.attribute("tree-def-id", nodes.getTreeDefinitionID());
      for (UIContentDefinition def : nodes.definitions()) {
        // When no content layout was found, the used layout is shown instead.
        UILayout layout = getDefinitionsLayout() == null ? getUsed(): getDefinitionsLayout();
        toContentProcessXML(xml, def, layout);
      }
      xml.closeElement();
    }
    toScriptsXML(xml);
    xml.closeElement();
  }

}
