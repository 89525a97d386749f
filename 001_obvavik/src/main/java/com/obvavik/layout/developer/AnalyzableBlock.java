/*
 * Analyzes one block of a local layout and writes it as a "block" element holding core attributes,
 * template, style, URL patterns, content processes and scripts, in that order.
 */
package com.obvavik.layout.developer;

import com.obvavik.layout.UIModelManagerFactory;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UILayout;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class used to analyse the blocks a local layout defines.
 *
 * @see AnalyzableComponent
 */
public final class AnalyzableBlock extends AnalyzableComponent<UIBlock> {

  public AnalyzableBlock(UIBlock block, UILayout defined, UILayout used) {
    super(block, defined, used);
  }

  @Override
  public void analyze(UIModelManagerFactory factory) {
    // Fills the origin, content definitions and URL patterns that hasError, isOverride and toXML
    // read, so it must run before them.
    analyzeContent(factory);
    factory.getManager(getUsed());
    UIBlock p = getComponent();
  }

  @Override
  public boolean isOverride() {
    return isBasicOverride();
  }

  @Override
  public boolean hasError() {
    // A block is in error without a URL pattern or a located template; hasTemplate stays false
    // until locateFiles finds one.
    if (!hasPatterns()) return true;
    if (!hasTemplate()) return true;
    return false;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("block", true);
    toCoreAttributeXML(xml);
    toTemplateXML(xml);
    toStyleXML(xml);
    toPatternsXML(xml);
    // content processes
    for (UIContentDefinition def : getDefinitions()) {
      // Every definition is reported against the single layout where the content was found.
      toContentProcessXML(xml, def, getDefinitionsLayout());
    }
    // scripts
    toScriptsXML(xml);
    xml.closeElement();
  }
}
