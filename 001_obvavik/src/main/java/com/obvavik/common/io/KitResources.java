package com.obvavik.common.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility classes to resolve files within a kit.
 *
 */
public final class KitResources {

  /**
   * Defines the zones where the resources are stored.
   *
   */
  public enum Zone implements KitZone {

    /**
     * Zone for the template files.
     *
     */
    TEMPLATE {
      @Override
      public String folder() {
        // Parent of every custom kit's template folder; available() scans it for kit names.
        return "/WEB-INF/config/template";
      }

      @Override
      public String folder(Kit kit) {
        // The default kit lives under "/WEB-INF/template/", custom kits under
        // "/WEB-INF/config/template/".
        return kit.isDefault()? "/WEB-INF/template/"+kit.template() : "/WEB-INF/config/template/"+kit.template();
      }
    },

    /**
     * Zone for the web browser/IDE accessible resources
     */
    WEB {
      @Override
      public String folder() {
        return "/woconfig";
      }

      @Override
      public String folder(Kit kit) {
        // The default kit's web files are in "/weborganic", with no template name in the path.
        return kit.isDefault()? "/weborganic" : "/woconfig/"+kit.template();
      }
    }
  }

  private static final String FORMAT_PREFIX = "format-";
  private static final String PSML_FORMAT_FOLDER = "psml";
  /**
   * Only visible directories whose name is a valid kit ID count as kits.
   */
  private static final FileFilter KIT_FILTER = f -> f.isDirectory() && !f.isHidden() && Kit.isValidID(f.getName());
  /**
   * Filter for 'format-{...}' and 'psml' folders
   */
  private static final FileFilter FORMATS_FILTER = f -> f.isDirectory() && !f.isHidden() &&
      (f.getName().startsWith(FORMAT_PREFIX) || PSML_FORMAT_FOLDER.equals(f.getName()));

  /**
   * The kit of this handler
   */
  private final Kit _kit;

  /**
   * The web application root directory
   */
  private final File _webapp;

  /**
   * The list of zones
   */
  private final KitZone[] _zones;


  /**
   * Create a new handler used to find files.
   *
   * @param kit The kit used to resolve the files.
   * @param webapp The root directory of the webapp
   */
  public KitResources(Kit kit, File webapp) {
    this._kit = Objects.requireNonNull(kit);
    this._webapp = Objects.requireNonNull(webapp);
    // Zones are checked in enum order, TEMPLATE then WEB; the first prefix match wins.
    this._zones = Zone.values();
  }

  /**
   * @return the kit for this handler.
   */
  public Kit kit() {
    return this._kit;
  }

  /**
   * @return the directory of the webapp.
   */
  public File getWebApp() {
    return this._webapp;
  }

  /**
   * Returns the root folder for the specified zone.
   *
   * The returned file may not exist.
   *
   * @param zone  The zone to fetch files in.
   *
   * @return the corresponding directory.
   */
  public File get(KitZone zone) {
    return new File(this._webapp, zone.folder(this._kit));
  }

  /**
   * Returns the file at the specified location if its zone can be matched; or null if the zone cannot be matched.
   *
   * <p>Note: the returned file may not exist.
   *
   * @param location The location of the file.
   *
   * @return the corresponding file.
   */
  public @Nullable File get(String location) {
    Zone zone = getZone(this._kit, location);
    // The location is resolved against the webapp root as given. The zone check only decides
    // whether to return a file.
    if (zone != null) return new File(this._webapp, location);
    return null;
  }

  /**
   * Returns the file at the specified location within the zone.
   *
   * <p>Note: the returned file may not exist.
   *
   * @param zone      The zone to fetch files in.
   * @param location The location of the file.
   *
   * @return the corresponding file.
   */
  public @Nullable File get(KitZone zone, String location) {
    return Locations.toFile(get(zone), location);
  }

  /**
   * Returns the file at the specified location, determining its zone from the location itself.
   *
   * <p>Files that do not exist will be searched in the global template and default templates if they exist.
   *
   * @param location The location of the file
   *
   * @return the corresponding file if found; null if it belongs to an unknown zone.
   */
  public @Nullable File find(String location) {
    Zone zone = getZone(this._kit, location);
    if (zone == null) return null;
    // For kit "t1", "/woconfig/t1/css/a.css" becomes "/css/a.css", which is then looked up in each
    // kit of the chain.
    String relative = location.substring(zone.folder(this._kit).length());
    return find(zone, relative);
  }

  /**
   * Returns true if the file with the specified location and zone overrides a file from the default template.
   *
   * @param location The location of the file
   *
   * @return true if it overrides a file in the default template; false otherwise or if it belongs to an unknown zone.
   */
  public boolean overridesDefault(String location) {
    Zone zone = getZone(this._kit, location);
    if (zone == null) return false;
    String relative = location.substring(zone.folder(this._kit).length());
    return overridesDefault(zone, relative);
  }

  /**
   * Returns the file at the specified location for the specified zone, checking in each kit the specified
   * template inherits from.
   *
   * @param zone      The zone to fetch files in.
   * @param location The location of the file
   *
   * @return the corresponding file if found; null otherwise.
   */
  public @Nullable File find(KitZone zone, String location) {
    // First existing file wins: this kit, then the global template, then the default kit.
    List<Kit> kits = KitFactory.getChain(this._kit);
    for (Kit kit : kits) {
      File f = get(kit, zone, this._webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Returns true if the file at the specified location overrides a file in the default template.
   *
   * @param zone      The zone to fetch files in.
   * @param location The location of the file
   *
   * @return true if the file at the specified location overrides a file in the default template; false otherwise.
   */
  public boolean overridesDefault(KitZone zone, String location) {
    List<Kit> kits = KitFactory.getChain(this._kit);
    for (Kit kit : kits) {
      // Only the default kit is checked, so the result does not depend on whether this kit has the
      // file. For the default kit itself, any existing file counts.
      if (kit.isDefault()) {
        File f = get(kit, zone, this._webapp, location);
        if (f != null && f.exists()) return true;
      }
    }
    return false;
  }

  /**
   * Returns true if there is an existing file (or folder) for the specified file.
   *
   * @param location The location of the file.
   *
   * @return true if there is an existing file (or folder) for the specified file.
   */
  public boolean exists(String location) {
    // Resolved against the webapp root, not the kit folder.
    File f = Locations.toFile(this._webapp, location);
    return f != null && f.exists();
  }

  /**
   *
   * Returns the kit for a file path in the webapp external directory.
   *
   * Those files contain the template in their file path. This function determine the template from the file path.
   *
   * This supports relative and absolute paths from the webapp directory, for example:
   * <ul>
   *   <li>/WEB-INF/template/{template}/</li>
   *   <li>WEB-INF/template/{template}/</li>
   *   <li>/woconfig/{template}/</li>
   * </ul>
   *
   * @param location The location to check, which can be relative or absolute.
   *
   * @return the corresponding kit if matching;
   *         null if the location is null or matched none of the folders.
   */
  public static @Nullable Kit forLocation(@Nullable String location) {
    if (location == null) return null;
    // Only these two folders are recognised. Paths under "/WEB-INF/config/template/" or
    // "/weborganic/" return null here, unlike KitFactory.forLocation.
    Pattern[] patterns = new Pattern[] {
        Pattern.compile("/?WEB-INF/template/([^/]+)/.*"),
        Pattern.compile("/?woconfig/([^/]+)/.*"),
    };
    for (Pattern p : patterns) {
      Kit kit = forLocation(location, p);
      if (kit != null) return kit;
    }
    return null;
  }

  /**
   * Returns the zone for the specified location according to the kit.
   *
   * @param location A location
   *
   * @return the zone if it matched one of the zone; null if no matches.
   */
  public @Nullable KitZone getZone(String location) {
    for (KitZone z : this._zones) {
      // Plain prefix match on the kit's zone folder, with no check for a following separator.
      if (location.startsWith(z.folder(this._kit))) return z;
    }
    return null;
  }

  /**
   * Returns the actual directory for the specified kit within the specified web app.
   *
   * @return the template folder for the kit
   */
  public File getTemplateDirectory() {
    return get(Zone.TEMPLATE);
  }

  /**
   * Returns the directory of the kit's owner: its template folder.
   *
   * @return the template folder for the kit
   */
  public File getOwnerDirectory() {
    return getTemplateDirectory();
  }

  public @Nullable File getFile(String location) {
    return get(Zone.TEMPLATE, location);
  }

  public @Nullable File getFile(String location, @Nullable String format) {
    if (format != null) {
      // Format "psml" maps to the "psml" folder, others to "format-{format}". For format "pdf",
      // "a.xsl" becomes "format-pdf/a.xsl" in the template folder.
      String loc = (isPSML(format)? PSML_FORMAT_FOLDER : FORMAT_PREFIX+format)+File.separator+location;
      return get(Zone.TEMPLATE, loc);
    }
    return get(Zone.TEMPLATE, location);
  }

  public List<File> getFiles(String location, String format, FileFilter filter) {
    File dir = getFile(location, format);
    if (dir != null && dir.exists()) {
      // An existing location that is a plain file is rejected. A missing one gives an empty list.
      if (!dir.isDirectory()) throw new IllegalArgumentException("location");
      File[] files = dir.listFiles(filter);
      if (files == null) return Collections.emptyList();
      return Arrays.asList(files);
    }
    return Collections.emptyList();
  }

  public List<String> getPossibleFormats() {
    List<Kit> kits = KitFactory.getChain(_kit);
    List<String> formats = new ArrayList<>();
    for (Kit kit : kits) {
      // Collects formats across the whole chain, keeping first-seen order with no duplicates.
      File[] formatFolders = getTemplateDirectory(kit, this._webapp).listFiles(FORMATS_FILTER);
      if (formatFolders != null) {
        for (File f : formatFolders) {
          // Strips only a leading "format-"; "format-pdf" gives "pdf" and "psml" stays "psml".
          String format = f.getName().replaceAll("^"+FORMAT_PREFIX, "");
          if (!formats.contains(format)) {
            formats.add(format);
          }
        }
      }
    }
    return formats;
  }

  /**
   * Returns the first file matching the location in this kit or a kit the current kit inherits from.
   *
   * <p>This method will return the file in the kit chain, starting with the current kit.
   *
   * <p>The file is not differentiated from an empty file and will not distinguish between an empty file or
   * a non-existing file.
   *
   * @param location The location of the file
   *
   * @return the corresponding file if found; null otherwise.
   */
  public @Nullable File findFile(String location) {
    List<Kit> kits = KitFactory.getChain(_kit);
    for (Kit kit : kits) {
      File f = getFile(kit, this._webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Returns the first file matching the location in this kit or a kit the current kit inherits from.
   *
   * <p>This method will return the file in the kit chain, starting with the current kit.
   *
   * <p>This method <b>does not</b> take into account the possible default format.
   *
   * <p>The file is not differentiated from an empty file and will not distinguish between an empty file or
   * a non-existing file.
   *
   * @param location The location of the file
   *
   * @return the corresponding file if found; null otherwise.
   */
  public @Nullable File findFile(String location, String format) {
    List<Kit> kits = KitFactory.getChain(_kit);
    for (Kit kit : kits) {
      File f = getFile(kit, this._webapp, location, format);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Returns the web directory for the kit within the web app.
   *
   * @return the web folder for the kit
   */
  public File getWebDirectory() {
    return get(Zone.WEB);
  }


  /**
   * Returns the first zone matching the specified location.
   *
   * @param kit      The kit to use.
   * @param location A location
   *
   * @return the matching zone; null if no matches.
   */
  public static @Nullable Zone getZone(Kit kit, String location) {
    for (Zone zone : Zone.values()) {
      if (location.startsWith(zone.folder(kit))) return zone;
    }
    return null;
  }

  /**
   * Returns the file at the specified location for the specified zone and kit.
   *
   * <p>Note: the returned file may not exist.
   *
   * @param kit      The kit to check
   * @param zone     The zone to fetch files in.
   * @param location The location of the file.
   *
   * @return the corresponding file.
   */
  public static @Nullable File get(Kit kit, KitZone zone, File webapp, String location) {
    return Locations.toFile(getDirectory(kit, zone, webapp), location);
  }

  /**
   * Returns the first file matching the location in the kit or a kit that the current kit inherits from.
   *
   * <p>This method will return the file in the kit chain, starting with the kit specified.
   *
   * <p>The file is not differentiated from an empty file and will not distinguish between an empty file or
   * a non-existing file.
   *
   * @param kit      The kit to check
   * @param zone     The zone to fetch files in.
   * @param location The location of the file
   *
   * @return the corresponding file if found; null otherwise.
   */
  public static @Nullable File find(Kit kit, KitZone zone, File webapp, String location) {
    List<Kit> kits = KitFactory.getChain(kit);
    for (Kit k : kits) {
      File f = get(k, zone, webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Returns the root folder for the specified zone.
   * <p>The returned file may not exist.
   *
   * @param zone  The zone to fetch files in.
   * @param kit   The kit to check
   *
   * @return the corresponding directory.
   */
  public static File getDirectory(Kit kit, KitZone zone, File webapp) {
    return new File(webapp, zone.folder(kit));
  }

  /**
   * Returns the web directory for the specified kit within the specified web app.
   *
   * @param kit The kit
   * @param webapp The webapp directory
   *
   * @return the web folder for the kit
   */
  public static File getWebDirectory(Kit kit, File webapp) {
    return getDirectory(kit, Zone.WEB, webapp);
  }

  /**
   * Returns the actual directory for the specified kit within the specified web app.
   *
   * @param kit The kit
   * @param webapp The webapp directory
   *
   * @return the template folder for the kit
   */
  public static File getTemplateDirectory(Kit kit, File webapp) {
    return getDirectory(kit, Zone.TEMPLATE, webapp);
  }

  /**
   * Returns the file at the specified location within the template zone.
   *
   * <p>Note: the returned file may not exist.
   *
   * @param kit      The kit to use
   * @param webapp   The webapp directory
   * @param location The location of the file.
   *
   * @return the corresponding file.
   */
  public static @Nullable File getFile(Kit kit, File webapp, String location) {
    return Locations.toFile(getTemplateDirectory(kit, webapp), location);
  }

  public static @Nullable File getFile(Kit kit, File webapp, String location, @Nullable String format) {
    if (format != null) {
      if (isPSML(format)) {
        return Locations.toFile(getTemplateDirectory(kit, webapp), PSML_FORMAT_FOLDER+File.separator+location);
      } else {
        return Locations.toFile(getTemplateDirectory(kit, webapp), FORMAT_PREFIX+format+File.separator+location);
      }
    }
    // Without a format the file is built directly, so this branch never returns null.
    return new File(getTemplateDirectory(kit, webapp), location);
  }

  /**
   * Returns the first file matching the location in the kit or a kit that the current kit inherits from.
   *
   * <p>This method will return the file in the kit chain, starting with the kit specified.
   *
   * <p>The file is not differentiated from an empty file and will not distinguish between an empty file or
   * a non-existing file.
   *
   * @param kit      The kit to start with
   * @param webapp   The webapp directory
   * @param location The location of the file
   *
   * @return the corresponding file if found; null otherwise.
   */
  public static @Nullable File findFile(Kit kit, File webapp, String location) {
    List<Kit> kits = KitFactory.getChain(kit);
    for (Kit k : kits) {
      File f = getFile(k, webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Returns the names of all kits found in the template folder of the specified webapp.
   *
   * @param webapp The root directory of the webapp
   *
   * @return the names of the directories found.
   */
  protected static Set<String> available(File webapp) {
    Set<String> kits = new HashSet<>();
    // Scans the custom-kit folder only, so the default kit is never listed. A missing folder gives
    // an empty set.
    File templateFolder = new File(webapp, Zone.TEMPLATE.folder());
    File[] templates = templateFolder.listFiles(KIT_FILTER);
    if (templates != null) {
      for (File f : templates) {
        kits.add(f.getName());
      }
    }
    return kits;
  }

  /**
   * Returns the kit for a file path if it matches the specified pattern.
   *
   * @param location The location to check, which can be relative or absolute.
   * @param p The pattern
   *
   * @return the corresponding kit if matching; null otherwise.
   */
  private static @Nullable Kit forLocation(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      if (m.groupCount() == 0) return Kit.DEFAULT;
      String template = m.group(1);
      return new Kit(template);
    }
    return null;
  }

  private static boolean isPSML(String format) {
    return PSML_FORMAT_FOLDER.equals(format);
  }

}
