/*
 * Wraps a block component for the layout report and writes it as a "block" element. analyse runs
 * the shared content and URL analysis, then stores the tree IDs that the used layout's manager
 * returns for this block. toXML reads that state, so locateFiles and analyse are expected to run
 * before it.
 */
package com.obvavik.developer.layout;

import com.obvavik.layout.UIModelManager;
import com.obvavik.layout.UIModelManagerFactory;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UILayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AnalysableBlock extends AnalysableComponent<UIBlock> {

  /**
   * The IDs of the trees used by this block.
   */
  private final List<String> _trees = new ArrayList<String>();

// constructors ---------------------------------------------------------------------------------

  public AnalysableBlock(UIBlock block, UILayout defined, UILayout used) {
    super(block, defined, used);
  }

// public methods -------------------------------------------------------------------------------

  @Override
  public void analyse(UIModelManagerFactory factory) {
    analyseContent(factory);
    // Set trees
    UIModelManager manager = factory.getManager(this.getUsed());
    UIBlock p = this.getComponent();
    // Tree IDs come from the manager of the used layout, not the defined one.
    this._trees.addAll(manager.treesFor(p));
  }

  @Override
  public boolean isOverride() {
    return isBasicOverride();
  }

  @Override
  public boolean hasError() {
    // A block is flagged in error when no URL pattern maps to it or when locateFiles found no
    // template file in any layout of the chain.
    if (!hasPatterns())
      return true;
    if (!hasTemplate())
      return true;
    return false;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("block", true);
    toCoreAttributeXML(xml);
    toTemplateXML(xml);
    toStyleXML(xml);
    toPatternsXML(xml);
    for (UIContentDefinition def : getDefinitions()) {
      toContentProcessXML(xml, def, getDefinitionsLayout());
    }
    for (String id : this._trees) {
      xml.openElement("tree-ref");
      xml.attribute("id", id);
      xml.closeElement();
    }
    toScriptsXML(xml);
    xml.closeElement();
  }

}
