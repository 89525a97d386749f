package com.obvavik.common.io;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to facilitate the pack and unpack of template files into zip packages.
 *
 * The unpack keeps a backup of each unpacked file in the kit history.
 *
 */
public final class KitPacker {

  private static final Logger LOGGER = LoggerFactory.getLogger(KitPacker.class);

  private static final String VERSION = "1.0-beta2";

  /**
   * These match legacy entry paths after "{KIT}" is replaced by the template name. They have no
   * leading slash, so only relative entry names match.
   */
  private static final Pattern TEMPLATE_FILE_PATH = Pattern.compile("WEB-INF/template/([^/]+)/([^/]+)/(.+)");
  private static final Pattern DOCUMENT_STYLE_PATH = Pattern.compile("woconfig/([^/]+)/psml/([^/]+)/(.+)");
  private static final Pattern ORGANIZATION_STYLE_PATH = Pattern.compile("woconfig/([^/]+)/organization/(.+)");

  private static final FileFilter FILTER = f -> {
    File parent = f.getParentFile();
    // Skips anything inside a numeric-named folder directly under a "member" folder, e.g.
    // "member/123/x". Other folders under "member" are kept.
    if ("member".equals(parent.getParentFile().getName())) {
      try {
        Long.parseLong(parent.getName());
        return false;
      } catch (NumberFormatException ex) {
        // We allow other folders
      }
    }
    // Dot-files, hidden files and unreadable files are never packed.
    return !f.getName().startsWith(".") && f.canRead() && !f.isHidden();
  };

  /**
   * The webapp.
   */
  private final File _webapp;

  /**
   * Creates a new packer for the web application specified.
   *
   * @param webapp The web application.
   */
  public KitPacker(File webapp) {
    this._webapp = webapp;
  }

  /**
   * Creates a zip file with the files for the template specified.
   *
   * The entries of the zip file are the paths of the files relative to the template directory.
   *
   * @param kit     The template
   * @param pack     The package to write to
   * @param user     The user to use for comment
   *
   * @throws IOException if any error occurred while packing
   */
  public void pack(Kit kit, File pack, String user) throws IOException {
    // Only custom kits can be packed; the default kit lives under a different folder.
    if (kit.isDefault()) throw new IllegalArgumentException("Cannot pack default template");
    File template = KitResources.getTemplateDirectory(kit, this._webapp).getCanonicalFile();
    List<File> files = new ArrayList<>();
    collect(template, files);
    // When the template has no files, no zip is written and the pack file is not created.
    if (!files.isEmpty()) {
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
        zip.setMethod(ZipOutputStream.DEFLATED);
        for (File f : files) {
          // Entry names are relative to the template directory; unpack maps such names back under
          // "WEB-INF/config/template/{template}/".
          String location = Files.path(template, f);
          ZipEntry entry = new ZipEntry(location);
          zip.putNextEntry(entry);
          Files.copy(f, zip);
        }
        // ZipOutputStream writes the comment in the end record, so setting it after the entries
        // still works; it must happen before finish().
        zip.setComment(getComment(kit, user));
        zip.finish();
      }
      LOGGER.info("Packed {} files for {}", files.size(), kit);
    }
  }

  /**
   * Unpacks the specified package and unpacks it in the web application with the specified template.
   *
   * Entries containing '/{KIT}/' are legacy paths which are mapped to the current structure;
   * other entries are relative to the template directory.
   *
   * @param kit  The kit to use to unpack
   * @param pack  The package to unpack
   *
   * @throws IOException if any error occurred while unpacking
   */
  public void unpack(Kit kit, File pack) throws IOException {
    if (kit.isDefault()) throw new IllegalArgumentException("Cannot unpack in default kit");
    int count = 0;
    File root = new File(this._webapp, "WEB-INF/config/template/"+kit.template()).getCanonicalFile();
    try (ZipFile zip = new ZipFile(pack)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String entryName = entry.getName();
        // Archive metadata folders added by macOS or by jar tools are never unpacked.
        if (entryName.startsWith("__MACOSX") || entryName.startsWith("META-INF")) continue;
        String path = toPath(entry, kit.template());
        if (path == null) continue;
        String folder = Locations.getFolder(path);
        String name = Locations.getFilename(path);
        if (name.indexOf('.') == 0) continue; // ignore hidden files
        File dir = Files.descendantFile(this._webapp, folder);
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.equals(root.getPath()) && !dirPath.startsWith(root.getPath()+File.separator)) {
          LOGGER.warn("Skipping entry '{}' outside template folder", entryName);
          continue;
        }
        if (!dir.exists()) dir.mkdirs();
        File file = Files.descendantFile(dir, name);
        // Unzip the entry
        if (entry.isDirectory()) {
          file.mkdir();
        } else {
          // write file
          try (InputStream in = zip.getInputStream(entry)) {
            java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
          // Backup runs after writing, so the unpacked content becomes the newest revision. The
          // leading "/" is needed because zone folders start with "/" and zone lookup is a prefix
          // match.
          KitHistory history = new KitHistory(kit, this._webapp);
          history.backup("/"+Files.path(this._webapp, file));
          // Counts files only; directory entries are not counted.
          count++;
        }
      }
    }
    LOGGER.info("Unpacked {} files into {}", count, kit);
  }

  /**
   * @param entry    A zip entry to convert
   * @param template The template to use
   *
   * @return the file path
   */
  private @Nullable String toPath(ZipEntry entry, String template) {
    // Legacy entries hold a "/{KIT}/" placeholder. For template "t1",
    // "WEB-INF/template/{KIT}/Config/a.xml" becomes "WEB-INF/config/template/t1/config/a.xml".
    boolean isLegacy = entry.getName().contains("/{KIT}/");
    if (isLegacy) {
      return adjustPathForNewStructure(entry.getName().replace("/{KIT}/", "/"+template+"/"));
    } else {
      return "WEB-INF/config/template/"+template+"/"+entry.getName();
    }
  }

  private @Nullable String adjustPathForNewStructure(String path) {
    Matcher m = TEMPLATE_FILE_PATH.matcher(path);
    Matcher m1 = DOCUMENT_STYLE_PATH.matcher(path);
    Matcher m2 = ORGANIZATION_STYLE_PATH.matcher(path);
    if (m.matches()) {
      // Only the second segment is lowercased; the remainder keeps its case.
      path = "WEB-INF/config/template/"+m.group(1)+"/"+m.group(2).toLowerCase()+"/"+m.group(3);
    } else if (m1.matches()) {
      // "woconfig/t1/psml/doc/s.css" becomes "WEB-INF/config/template/t1/psml/doc/style/s.css".
      path = "WEB-INF/config/template/"+m1.group(1)+"/psml/"+m1.group(2)+"/style/"+m1.group(3);
    } else if (m2.matches()) {
      path = "WEB-INF/config/template/"+m2.group(1)+"/organization/style/"+m2.group(2);
    } else {
      // A legacy path matching none of the three layouts returns null, and callers skip the entry.
      path = null; // ignore file
    }
    return path;
  }

  /**
   * Checks the specified package and lists the files that would be unpacked for the specified kit.
   *
   * @param kit  The kit to use to unpack
   * @param pack  The package to check
   *
   * @return the result of the check
   *
   * @throws IOException if any error occurred while reading the package
   */
  public PackCheck checkUnpack(Kit kit, File pack) throws IOException {
    if (kit.isDefault()) throw new IllegalArgumentException("Cannot check unpack in default kit");
    PackCheck check = new PackCheck();
    try (ZipFile zip = new ZipFile(pack)) {
      String comment = zip.getComment();
      // Packs made by pack() carry a comment starting with this exact prefix; see getComment.
      if (comment != null && comment.startsWith("{ \"obvavik\":")) check.isObvavik = true;
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // legacy packages
        if (entry.getName().startsWith("WEB-INF/template/{KIT}/")) check.isObvavik = true;
        // Unlike unpack, directory entries are dropped, so the result lists files only.
        if (entry.isDirectory() || entry.getName().startsWith("META-INF") || entry.getName().startsWith("__MACOSX")) continue;
        String name = Locations.getFilename(entry.getName());
        // Checked on the entry's file name; mapping the path does not change the file name.
        if (name.indexOf('.') == 0) continue; // ignore hidden files
        String path = toPath(entry, kit.template());
        if (path == null) continue;
        check.files.add(new File(this._webapp, path));
      }
    }
    return check;
  }

  /**
   * Checks if the file is a pack.
   *
   * @param pack The pack to check
   * @return true if pack is valid; false otherwise.
   */
  public static boolean isKitPack(File pack) {
    try (ZipFile zip = new ZipFile(pack)) {
      // Opening the zip is the validity test; any IOException, including a malformed archive,
      // returns false.
      zip.getComment();
      return true;
    } catch (IOException ex) {
      LOGGER.warn("Invalid pack '"+pack.getName()+"'", ex);
      return false;
    }
  }

  /**
   * Return the comment for the zip file.
   * @param kit      The kit packed
   * @param user     The user packing it
   * @return the generated comment
   */
  private static String getComment(Kit kit, String user) {
    // The "{ \"obvavik\":" prefix is what checkUnpack uses to recognise packs made here.
    return "{ \"obvavik\": \""+Settings.getObvaVikVersion()+
            "\", \"user\": \""+user+
            "\", \"template\": \""+kit.template()+
            "\", \"created\": \""+ISO8601.now()+"\" }";
  }

  /**
   * Returns the list of files within this file recursively.
   *
   * @param file     The file or document folder to check
   * @param results  The list to populate
   */
  private static void collect(File file, List<File> results) {
    if (file.isDirectory()) {
      File[] files = file.listFiles(FILTER);
      // An unreadable directory gives null and is skipped instead of failing the pack.
      if (files != null) {
        for (File f : files) collect(f, results);
      }
    } else if (file.isFile()) {
      results.add(file);
    }
  }

  /**
   * A class to use to check a package before unpacking it.
   */
  public static class PackCheck {

    /**
     * Flag to indicate whether package is a obvavik package.
     */
    private boolean isObvavik = false;

    /**
     * List of files that would be unpacked if this package is unpacked.
     */
    private final List<File> files = new ArrayList<>();

    /**
     * @return {@code true} if obvavik package type.
     */
    public boolean isObvavik() {
      return this.isObvavik;
    }

    /**
     * @return the list of files
     */
    public List<File> getFiles() {
      return this.files;
    }
  }
}
