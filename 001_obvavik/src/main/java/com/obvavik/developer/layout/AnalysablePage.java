/*
 * Wraps a page component for the layout report and writes it as a "page" element. analyse runs the
 * shared content and URL analysis, then stores the trees linked to the page by the used layout's
 * manager, the page's block IDs and its block-set ID. toXML writes these after the content
 * definitions, so it depends on analyse having run.
 */
package com.obvavik.developer.layout;

import com.obvavik.layout.UIModelManager;
import com.obvavik.layout.UIModelManagerFactory;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AnalysablePage extends AnalysableComponent<UIPage> {

  // the block and tree IDs and the block-set ID used by the page
  private final List<String> _blocks = new ArrayList<String>();
  private final List<String> _trees = new ArrayList<String>();
  private String _set = null;

// constructors ---------------------------------------------------------------------------------

  public AnalysablePage(UIPage page, UILayout defined, UILayout used) {
    super(page, defined, used);
  }

// public methods -------------------------------------------------------------------------------

  @Override
  public void analyse(UIModelManagerFactory factory) {
    analyseContent(factory);
    // Set trees and blocks
    UIModelManager manager = factory.getManager(this.getUsed());
    UIPage p = this.getComponent();
    this._trees.addAll(manager.treesFor(p));
    // Block IDs come straight from the page model, whereas tree IDs are looked up through the
    // manager of the used layout.
    this._blocks.addAll(p.blocks());
    this._set = p.getBlockSet();
  }

  @Override
  public boolean isOverride() {
    return isBasicOverride();
  }

  @Override
  public boolean hasError() {
    // As for blocks, a page with no URL pattern or no template found on disk is in error.
    if (!hasPatterns())
      return true;
    if (!hasTemplate())
      return true;
    return false;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("page", true);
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
    // A page without a block-set gets no blockset-ref element; the block-ref elements follow in
    // the page's own order.
    if (this._set != null) {
      xml.openElement("blockset-ref");
      xml.attribute("id", this._set);
      xml.closeElement();
    }
    for (String id : this._blocks) {
      xml.openElement("block-ref");
      xml.attribute("id", id);
      xml.closeElement();
    }
    toScriptsXML(xml);
    xml.closeElement();
  }

}
