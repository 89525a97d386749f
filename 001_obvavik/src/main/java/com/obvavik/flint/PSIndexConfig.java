package com.obvavik.flint;

import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;
import com.obvavik.layout.core.UIResourceFinder;
import com.obvavik.layout.core.UIResourceFinderFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;

import org.weborganic.flint.IndexConfig;
import org.weborganic.flint.api.ContentType;

/**
 * A Flint Index Config for ObvaVik Content.
 * 
 * <p>Looks templates according to the '<code>style</code>' configured for the index.
 */
public final class PSIndexConfig extends IndexConfig {

  private final UIResourceFinder finder;

  /**
   * All original parameters configured here.
   */
  private final Map<String, String> originalParameters = new ConcurrentHashMap<>();

  /**
   * Create a new ObvaVik index config.
   *
   * @param webapp the root of the webapp
   * @param index  the group index providing the style and parameters
   */
  public PSIndexConfig(File webapp, GroupIndex index) {
    UIResourceFinderFactory factory = UIResourceFinderFactory.newInstance(webapp);
    // Templates are looked up in the layout chosen by the index's style.
    UILayout layout = UILayoutFactory.newInstance().newLayout(index.getStyle());
    this.finder = factory.newFinder(layout);
    // Copied into this map, and a null key or value there makes putAll throw, since
    // ConcurrentHashMap accepts no nulls.
    Map<String, String> params = index.getOriginalParameters();
    if (params != null)
      this.originalParameters.putAll(params);
  }

  @Override
  public Templates getTemplates(ContentType type, String mimeType, String configId) {
    // Check if already loaded
    Templates loaded = super.getTemplates(type, mimeType, configId);
    // The parent caches templates once set, so the finder runs only on the first successful lookup
    // for each combination.
    if (loaded != null) return loaded;
    // Get the template names to look for
    File template = null;
    // Generate the name of the template
    if (type == PSContentType.COMMENT) {
      // Non-word characters become hyphens. E.g. "application/vnd.obvavik.comment+xml" gives
      // "index-application-vnd-obvavik-comment-xml".
      String templateName = "index-"+mimeType.toLowerCase().replaceAll("\\W", "-");
      template = this.finder.findGenericTemplate(null, "Index", templateName);
    } else if ("standard".equals(configId)) {
      // The "standard" config ignores mimeType and always gives
      // "index-application-vnd-obvavik-document-standard-xml".
      String templateName = "index-"+"application/vnd.obvavik.document.standard+xml".toLowerCase().replaceAll("\\W", "-");
      template = this.finder.findGenericTemplate(null, "Index", templateName);
    } else {
      String templateName = "index-"+mimeType.toLowerCase().replaceAll("\\W", "-");
      template = this.finder.findGenericTemplate(null, "Index", templateName);
    }
    // Try default template: "index"
    if (template == null)
      template = this.finder.findGenericTemplate(null, "Index", "index");
    // Add the template
    if (template != null) {
      // Every template found receives the same original parameters.
      setTemplates(type, mimeType, configId, template.toURI());
      //set parameters
      addParameters(type, mimeType, configId, this.originalParameters);
      return super.getTemplates(type, mimeType, configId);
    } else {
      // Nothing is stored when no template exists, so the finder is queried again on the next
      // call.
      return null;
    }
  }
}
