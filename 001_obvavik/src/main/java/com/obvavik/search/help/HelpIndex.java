package com.obvavik.search.help;

import com.obvavik.layout.core.UILayoutFactory;
import com.obvavik.layout.core.UIResourceFinder;
import com.obvavik.layout.core.UIResourceFinderFactory;
import com.obvavik.search.flint.PSHelpContent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.apache.lucene.analysis.Analyzer;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.api.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The index of the built-in help (<code>WEB-INF/state/index/help</code>), made with the default kit's
 * <code>Index/index.xsl</code>.
 */
public final class HelpIndex extends Index {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndex.class);

  private final UIResourceFinder _finder;

  /**
   * @param dir      the folder of the index
   * @param analyzer the analyzer
   * @param webapp   the folder of the web app
   * @throws IOException if the folder is not one
   */
  public HelpIndex(File dir, Analyzer analyzer, File webapp) throws IOException {
    super("help", dir, analyzer);
    this._finder = UIResourceFinderFactory.newInstance(webapp).newFinder(UILayoutFactory.newInstance().newLayout("default"));
  }

  @Override
  public Templates getTemplates(ContentType type, String mediaType) {
    Templates loaded = super.getTemplates(type, mediaType);
    if (loaded != null) return loaded;
    File template = this._finder.findGenericTemplate("Index", "index");
    if (template == null) return null;
    try {
      setTemplates(type, mediaType, template.toURI());
    } catch (TransformerException ex) {
      LOGGER.error("Failed to load iXML templates {}", template.getName(), ex);
    }
    return super.getTemplates(type, mediaType);
  }

  @Override
  public Map<String, String> getParameters(Content content) {
    Map<String, String> params = new HashMap<>();
    params.put("psid-field-value", ((PSHelpContent) content).getPath());
    params.put("pstype", "help");
    return params;
  }

}
