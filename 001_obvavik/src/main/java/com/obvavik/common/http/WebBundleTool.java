package com.obvavik.common.http;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvavik.common.util.MD5;

/**
 * Bundles scripts or style sheets into one file, named after the bundle and a hash of its files,
 * in a bundle folder; an existing bundle of the same files is reused.
 *
 * <p>The relative URLs of style sheets are rewritten to stay right when the bundle is served from
 * the virtual folder.
 */
public final class WebBundleTool {

  private static final Pattern CSS_URL = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]+)\\1\\s*\\)");

  private final File _bundles;

  private File _virtual;

  /**
   * @param bundles the folder the bundles are written to
   */
  public WebBundleTool(File bundles) {
    this._bundles = bundles;
  }

  /**
   * @param virtual the folder the bundles are served from, as seen by the browser
   */
  public void setVirtual(File virtual) {
    this._virtual = virtual;
  }

  /**
   * Bundles files of the type of the first one (".js" for scripts, else styles).
   *
   * @param files    the files to bundle
   * @param name     the name of the bundle
   * @param minimize whether to drop blank lines and indentation
   * @return the bundle, or <code>null</code> if there are no files.
   * @throws IOException if a file cannot be read or the bundle written.
   */
  public File bundle(List<File> files, String name, boolean minimize) throws IOException {
    if (files.isEmpty()) return null;
    return files.get(0).getName().endsWith(".js") ? bundleScripts(files, name, minimize) : bundleStyles(files, name, minimize);
  }

  /**
   * @see #bundle(List, String, boolean)
   */
  public File bundleScripts(List<File> files, String name, boolean minimize) throws IOException {
    return make(files, name, ".js", minimize, false);
  }

  /**
   * @see #bundle(List, String, boolean)
   */
  public File bundleStyles(List<File> files, String name, boolean minimize) throws IOException {
    return make(files, name, ".css", minimize, true);
  }

  private File make(List<File> files, String name, String ext, boolean minimize, boolean css) throws IOException {
    if (files.isEmpty()) return null;
    StringBuilder key = new StringBuilder(minimize ? "min" : "");
    for (File f : files) key.append(f.getAbsolutePath()).append(':').append(f.lastModified()).append(';');
    String base = name != null && name.matches("[A-Za-z0-9_\\-.]+") ? name : "bundle";
    File bundle = new File(this._bundles, base + "-" + MD5.hash(key.toString()).substring(0, 8) + ext);
    if (bundle.exists()) return bundle;
    this._bundles.mkdirs();
    File tmp = new File(this._bundles, bundle.getName() + ".tmp");
    try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
      for (File f : files) {
        String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (css) content = rewriteURLs(content, f);
        if (minimize) content = content.replaceAll("(?m)^[ \\t]+", "").replaceAll("\\n\\s*\\n", "\n");
        out.write(content);
        out.write(css ? "\n" : ";\n");
      }
    }
    Files.move(tmp.toPath(), bundle.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return bundle;
  }

  private String rewriteURLs(String content, File source) {
    if (this._virtual == null) return content;
    Path from = this._virtual.getAbsoluteFile().toPath().normalize();
    Path folder = source.getAbsoluteFile().getParentFile().toPath().normalize();
    Matcher m = CSS_URL.matcher(content);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String url = m.group(2).trim();
      String rewritten = url;
      if (!url.startsWith("/") && !url.startsWith("data:") && !url.startsWith("#") && !url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
        rewritten = from.relativize(folder.resolve(url).normalize()).toString().replace(File.separatorChar, '/');
      }
      m.appendReplacement(out, Matcher.quoteReplacement("url(" + m.group(1) + rewritten + m.group(1) + ")"));
    }
    m.appendTail(out);
    return out.toString();
  }
}
