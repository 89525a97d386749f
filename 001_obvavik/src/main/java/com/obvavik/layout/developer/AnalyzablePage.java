/*
 * Analyzes one page of a local layout the same way as a block, and also records the page's block
 * set and block ids. Its "page" element therefore adds a blockset-ref and block-ref elements after
 * the content processes and before the scripts.
 */
package com.obvavik.layout.developer;

import com.obvavik.layout.UIModelManagerFactory;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class used to analyse the pages a local layout defines.
 *
 * @see AnalyzableComponent
 */
public final class AnalyzablePage extends AnalyzableComponent<UIPage> {

  /**
   * Block ids copied from the page during analyze; empty until then.
   */
  private final List<String>          _blocks                          = new ArrayList<String>();
  /**
   * Stays null when the page has no block set, in which case no blockset-ref element is written.
   */
  private       String                _set                             = null;

  public AnalyzablePage(UIPage page, UILayout defined, UILayout used) {
    super(page, defined, used);
  }

  @Override
  public void analyze(UIModelManagerFactory factory) {
    // Must run before toXML, which reads the origin, definitions and patterns this sets.
    analyzeContent(factory);
    factory.getManager(getUsed());
    UIPage p = getComponent();
    // The ids are written by toXML in this list's order, one block-ref each.
    this._blocks.addAll(p.blocks());
    this._set = p.getBlockSet();
  }

  @Override
  public boolean isOverride() {
    return isBasicOverride();
  }

  @Override
  public boolean hasError() {
    // Same error rule as for blocks: no URL pattern or no located template.
    if (!hasPatterns()) return true;
    if (!hasTemplate()) return true;
    return false;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("page", true);
    toCoreAttributeXML(xml);
    toTemplateXML(xml);
    toStyleXML(xml);
    toPatternsXML(xml);
    // content processes
    for (UIContentDefinition def : getDefinitions()) {
      toContentProcessXML(xml, def, getDefinitionsLayout());
    }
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
    // scripts
    toScriptsXML(xml);
    xml.closeElement();
  }
}
