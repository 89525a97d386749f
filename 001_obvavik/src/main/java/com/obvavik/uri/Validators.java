package com.obvavik.uri;

import com.obvavik.utils.SchematronFileFilter;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.util.FastKey;
import com.obvavik.common.util.KeyTriplet;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.base.rule.URIRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static lookup of PSML schema files in the template folders. The class holds no state.
 */
public final class Validators {

  /**
   * No instances.
   */
  private Validators() {

  }

  /**
   * Returns the Schema with the specified name for the URI in this group.
   *
   * @param group    The group.
   * @param uri      The URI.
   * @param filename The name of the schema file.
   *
   * @return The schema or <code>null</code> if none was found.
   */
  public static File findSchema(Group group, URI uri, String filename) {
    String owner = group.getOwnerDirectory();
    String config = URIRule.getStyleConfig(uri);
    // The document type used for lookup is the style config derived from the URI.
    return findSchema(new SchemaID(owner, config, filename));
  }

  /**
   * Returns the Schema with the specified name for the document type in this group.
   *
   * @param group    The group.
   * @param type     The document type.
   * @param filename The name of the schema file.
   *
   * @return The schema or <code>null</code> if none was found.
   */
  public static File findSchema(Group group, String type, String filename) {
    String owner = group.getOwnerDirectory();
    return findSchema(new SchemaID(owner, type, filename));
  }

  /**
   * Returns the default PSML Schema for the URI in this group.
   *
   * @param group  The group.
   * @param uri    The URI.
   *
   * @return The schema or <code>null</code> if none was found.
   */
  public static File findDefaultSchema(Group group, URI uri) {
    return findDefaultSchemaPSML(group, uri);
  }

  /**
   * Returns a list of schema directory for this URI & owner.
   *
   * @param uri   The URI.
   * @param owner The owner of the group.
   *
   * @return The list of candidate schema directories.
   */
  public static List<File> listSchemaDir(URI uri, String owner) {
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/template");
    String config = URIRule.getStyleConfig(uri);
    return listSchemaDirsPSML(template, owner, config);
  }

  /**
   * Finds the schema with the specified key.
   *
   * @param key The schema key
   *
   * @return The schema or <code>null</code> if none was found.
   */
  protected static File findSchema(SchemaID key) {
    // ObvaVik Content
    return findSchemaPSML(key);
  }

  protected static File findSchemaPSML(SchemaID key) {
    // Get the resources
    Kit kit = KitFactory.getKit(key.ownerDir());
    KitResources resources = new KitResources(kit, new File(Settings.getContextPath()));
    // Find the schema
    String psmlDocumentType = key.config();
    if (psmlDocumentType != null) {
      // A type-specific schema takes precedence over the default one. For type "article" and name
      // "x.sch", "/psml/article/x.sch" is tried before "/psml/default/x.sch". With a null type
      // only the default path is tried.
      File found = resources.findFile("/psml/"+psmlDocumentType+"/"+key.name());
      if (found != null) return found;
    }
    return resources.findFile("/psml/default/"+key.name());
  }

  private static File findDefaultSchemaPSML(Group group, URI uri) {
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/template");
    String owner = group.getOwnerDirectory();
    String config = URIRule.getStyleConfig(uri);
    List<File> dirs = listSchemaDirsPSML(template, owner, config);
    // Directories are tried in the priority order from listSchemaDirsPSML. The first existing one
    // holding at least one matching file wins.
    for (File dir : dirs) {
      if (dir.exists()) {
        File[] schemas = dir.listFiles(SchematronFileFilter.getInstance());
        if (schemas.length > 0) {
          // With several matches, the choice follows listFiles order, which File does not specify.
          return schemas[0];
        }
      }
    }
    return null;
  }

  private static List<File> listSchemaDirsPSML(File template, String owner, String config) {
    // Order is priority: owner, then custom folder, then "default", first for the config and then
    // for "default". For owner "o", custom "c" and config "t" this gives o/psml/t, c/psml/t,
    // default/psml/t, o/psml/default, c/psml/default and default/psml/default. A null or empty
    // config skips the first three.
    List<File> directories = new ArrayList<>();
    String custom = TemplateConstants.get("customFolder");
    // Config
    boolean hasConfig = !Strings.isEmpty(config);
    if (hasConfig) {
      String folder = toPSMLFolder(config);
      // Config + Owner
      if (owner != null) directories.add(new File(template, owner + folder));
      // Config + Custom
      if (custom != null) directories.add(new File(template, custom + folder));
      // Config only
      directories.add(new File(template, "default" + toPSMLFolder(config)));
    }
    // Default
    String defaultFolder = toPSMLFolder("default");
    // Default + Owner
    if (owner != null) directories.add(new File(template, owner + defaultFolder));
    // Default + Custom
    if (custom != null) directories.add(new File(template, custom + defaultFolder));
    // Default Only
    directories.add(new File(template, "default" + defaultFolder));
    return directories;
  }

  private static String toPSMLFolder(String config) {
    return "/psml/" + config;
  }

  public static final class SchemaID implements FastKey {

    /**
     * The underlying triplet.
     */
    private final KeyTriplet<String, String, String> triplet;

    public SchemaID(String ownerDir, String config, String filename) {
      this.triplet = new KeyTriplet<>(ownerDir, config, filename);
    }

    public String ownerDir() {
      return this.triplet.first();
    }

    public String config() {
      return this.triplet.second();
    }

    public String name() {
      return this.triplet.third();
    }

    @Override
    public int hashCode() {
      return this.triplet.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (o == null || !(o instanceof SchemaID)) return false;
      // Differing hash codes are a quick rejection. Equal ones still need the full triplet
      // comparison.
      if (o.hashCode() != hashCode()) return false;
      return this.triplet.equals(((SchemaID) o).triplet);
    }
  }

}
