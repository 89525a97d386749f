package com.obvavik.flint;

import com.obvavik.db.model.Group;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;
import com.obvavik.layout.core.UIResourceFinder;
import com.obvavik.layout.core.UIResourceFinderFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.apache.lucene.analysis.Analyzer;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.api.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The index of a ObvaVik group.
 *
 */
public final class GroupIndex extends Index {
	private static final Logger LOGGER = LoggerFactory.getLogger(GroupIndex.class);

	/**
     * The name of the catalog
     */
    private final String _catalog;

    /**
	 * Parameters to reuse to set the parameters and avoid executing queries
	 */
	private final Map<String, String> originalParameters;

	private final UIResourceFinder finder;

    /**
     * Creates a new index.
     *
     * @param dir
     * @param group
     * @param analyzer
     *
     * @throws IOException if thrown by the index init ({@link Index#Index(String, File, Analyzer)})
     */
    public GroupIndex(File dir, Group group, Analyzer analyzer, File webapp) throws IOException {
      // The index id is the group's numeric id as a string.
      super(String.valueOf(group.getId()), dir, analyzer);
      // Groups with the same owner directory share a catalog name. Without one, the group name is
      // used.
      this._catalog = group.getOwnerDirectory() == null ? group.getName() : group.getOwnerDirectory();
      // ConcurrentHashMap rejects null keys and values, so addParameter with a null throws.
      this.originalParameters = new ConcurrentHashMap<String, String>();
      // Resource finder for the group's layout
      String style = group.getOwnerDirectory();
      UIResourceFinderFactory factory = UIResourceFinderFactory.newInstance(webapp);
      // The layout is named after the owner directory, or "default" when there is none.
      UILayout layout = UILayoutFactory.newInstance().newLayout(style == null ? "default" : style);
      this.finder = factory.newFinder(layout);
    }

    public void clear() {
      this.originalParameters.clear();
    }

    public void addParameter(String name, String value) {
      this.originalParameters.put(name, value);
    }

    public void addParameters(Map<String, String> params) {
      this.originalParameters.putAll(params);
    }

    /**
     * Returns the name of the catalog with this index
     *
     * @return The name of the catalog with this index
     */
    public String getCatalog() {
      return this._catalog;
    }

    /**
     * When the parent has no templates, a name is built from the media type. Each non-word
     * character becomes "-", so "application/vnd.obvavik.folder" gives
     * "index-application-vnd-obvavik-folder". The generic "index" template is the fallback.
     */
    @Override
    public Templates getTemplates(ContentType type, String mimeType) {
      // Try the normal loading
      Templates loaded = super.getTemplates(type, mimeType);
      if (loaded != null) return loaded;
      // Try to reload the template
      String templateName = "index-"+mimeType.toLowerCase().replaceAll("\\W", "-");
      // First try the template specific to the media type
      File template = finder.findGenericTemplate("Index", templateName);
      if (template == null) {
        template = finder.findGenericTemplate("Index", "index");
      }
      // Still null ?
      if (template == null) {
        return null;
      }
      try {
        // Now attempt to load it
        setTemplates(type, mimeType, template.toURI());
      } catch (TransformerException ex) {
        // A load failure is only logged. The parent lookup below may then return null.
        LOGGER.error("Failed to load iXML templates {}", template.getName(), ex);
      }
      return super.getTemplates(type, mimeType);
    }

    /**
     * Every content item gets the same live map, not a copy.
     */
    @Override
    public Map<String, String> getParameters(Content content) {
      // We use those ones instead of the request
      return this.originalParameters;
    }

    @Override
    public String toString() {
      // Only the last path segment of the id is shown.
      String id = getIndexID().replace(File.separatorChar, '/');
      return new StringBuilder("Index for Group ").append(id.substring(id.lastIndexOf('/')+1)).toString();
    }
}
