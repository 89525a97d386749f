package com.obvavik.base.util;

import com.obvavik.base.web.XTemplate;
import com.obvavik.db.util.ObjectProperties;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Small text rules shared by servlets and generators.
 */
public final class RuleUtils {

  /** The characters used for generated passwords (no look-alikes). */
  private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  /** The length of generated passwords. */
  private static final int PASSWORD_LENGTH = 8;

  /** Random numbers for passwords. */
  private static final SecureRandom RANDOM = new SecureRandom();

  private RuleUtils() {
  }

  /**
   * @param value The value
   * @param def   The default
   * @return the default when the value is <code>null</code> or empty, the value otherwise.
   */
  public static String defaultValue(String value, String def) {
    return value == null || value.isEmpty() ? def : value;
  }

  /**
   * Escapes <code>&amp; &lt; &gt; "</code> so that the text can go in XML.
   *
   * @param text The text (may be <code>null</code>)
   * @return the escaped text, the empty string for <code>null</code>.
   */
  public static String makeXMLSafe(String text) {
    if (text == null) return "";
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Percent-encodes each segment of a path in UTF-8, keeping the slashes.
   *
   * @param path The decoded path
   * @return the encoded path.
   */
  public static String URLEncodeFilepath(String path) {
    if (path == null) return null;
    StringBuilder out = new StringBuilder();
    int start = 0;
    for (int i = 0; i <= path.length(); i++) {
      if (i == path.length() || path.charAt(i) == '/') {
        out.append(URLEncoder.encode(path.substring(start, i), StandardCharsets.UTF_8).replace("+", "%20"));
        if (i < path.length()) out.append('/');
        start = i + 1;
      }
    }
    return out.toString();
  }

  /**
   * @param path     The decoded path
   * @param encoding The character encoding (UTF-8 is the only one used)
   * @return the encoded path.
   * @throws UnsupportedEncodingException If the encoding is not UTF-8
   */
  public static String URLEncodeFilepath(String path, String encoding) throws UnsupportedEncodingException {
    if (!"UTF-8".equalsIgnoreCase(encoding)) throw new UnsupportedEncodingException(encoding);
    return URLEncodeFilepath(path);
  }

  /**
   * Parses a URL, encoding the characters of its path that are not allowed, and normalising it
   * (host in lower case, <code>.</code> and <code>..</code> segments resolved).
   *
   * @param url The URL as typed
   * @return the normalised URL.
   * @throws MalformedURLException If it is not a URL
   */
  public static URL URLEncodeNormalize(String url) throws MalformedURLException {
    URL u = new URL(url.trim());
    try {
      URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost() != null ? u.getHost().toLowerCase() : null,
          u.getPort(), u.getPath(), u.getQuery(), u.getRef());
      return new URI(uri.toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1")).normalize().toURL();
    } catch (URISyntaxException | IllegalArgumentException ex) {
      throw new MalformedURLException(ex.getMessage());
    }
  }

  /**
   * Resolves a relative path against a folder: <code>("/a/b", "../c.xml")</code> gives
   * <code>"/a/c.xml"</code>.
   *
   * @param folder The folder path
   * @param path   The relative path
   * @return the full path.
   */
  public static String computeFullPath(String folder, String path) {
    List<String> parts = new ArrayList<>();
    for (String s : (folder + "/" + path).split("/")) {
      if (s.isEmpty() || ".".equals(s)) continue;
      if ("..".equals(s)) {
        if (!parts.isEmpty()) parts.remove(parts.size() - 1);
      } else {
        parts.add(s);
      }
    }
    return "/" + String.join("/", parts);
  }

  /**
   * Removes a <code>;jsessionid=...</code> part from a URL or path.
   *
   * @param url The URL or path
   * @return it without the session ID.
   */
  public static String removeJsessionid(String url) {
    if (url == null) return null;
    return url.replaceAll("(?i);jsessionid=[^?#/]*", "");
  }

  /**
   * @param name The name
   * @return it with every character not allowed in a file name replaced by '_'.
   */
  public static String replaceNonFilenameChars(String name) {
    return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
  }

  /**
   * @param name The name
   * @return it with every character not allowed in a folder name (including slashes) replaced by '_'.
   */
  public static String replaceNonFolderChars(String name) {
    return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|.\\x00-\\x1f]", "_");
  }

  /**
   * @param path The path
   * @return it with every character not allowed in a folder name replaced by '_', slashes kept.
   */
  public static String replaceNonFolderCharsKeepSlashes(String path) {
    return path == null ? null : path.replaceAll("[\\\\:*?\"<>|\\x00-\\x1f]", "_");
  }

  /**
   * @param text    The text
   * @param find    The text to replace
   * @param replace The replacement
   * @return the text with every occurrence replaced.
   */
  public static String replaceSubstring(String text, String find, String replace) {
    if (text == null || find == null || find.isEmpty()) return text;
    return text.replace(find, replace == null ? "" : replace);
  }

  /**
   * @param flags The flags (may be <code>null</code>)
   * @param flag  The flag to add
   * @return the flags with the flag, added once.
   */
  public static String addFlag(String flags, char flag) {
    String f = flags == null ? "" : flags;
    return f.indexOf(flag) >= 0 ? f : f + flag;
  }

  /**
   * @param flags The flags (may be <code>null</code>)
   * @param flag  The flag to remove
   * @return the flags without the flag.
   */
  public static String removeFlag(String flags, char flag) {
    return flags == null ? "" : flags.replace(String.valueOf(flag), "");
  }

  /**
   * @param text      The delimited text (may be <code>null</code>)
   * @param delimiter The delimiter
   * @param def       The array returned for a <code>null</code> or empty text
   * @return the parts, empty parts kept.
   */
  public static String[] delimitedEmptyToArray(String text, String delimiter, String[] def) {
    if (text == null || text.isEmpty()) return def;
    return text.split(Pattern.quote(delimiter), -1);
  }

  /**
   * @return a random password of 8 characters.
   */
  public static String generatePassword() {
    return generatePassword(PASSWORD_LENGTH);
  }

  /**
   * @param length The length of the password
   * @return a random password.
   */
  public static String generatePassword(int length) {
    StringBuilder p = new StringBuilder(length);
    for (int i = 0; i < length; i++) p.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
    return p.toString();
  }

  /**
   * Parses the properties of an object (see {@link ObjectProperties}); a name may have several values.
   *
   * @param properties The properties (may be <code>null</code>)
   * @return the values by name, in order.
   */
  public static Map<String, List<String>> propertiesToMap(String properties) {
    return ObjectProperties.toMap(properties);
  }

  /**
   * @param map The values by name
   * @return the properties as stored on an object (see {@link #propertiesToMap(String)}).
   */
  public static String mapToProperties(Map<String, List<String>> map) {
    return ObjectProperties.toString(map);
  }

  /**
   * Adds a configuration file of a kit to a template, as the XSL parameter named after the node:
   * the document element of an XML file (<code>nodetype</code> "xml"), the text of any other.
   *
   * @param tmpl     The template
   * @param file     The configuration file
   * @param nodename The name of the parameter
   * @param nodetype The type of the file ("xml" or another)
   * @return <code>true</code> if it was added, <code>false</code> if it cannot be read.
   */
  public static boolean addConfigFile(XTemplate tmpl, File file, String nodename, String nodetype) {
    try {
      if ("xml".equalsIgnoreCase(nodetype)) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        tmpl.addParameter(nodename, root);
      } else {
        tmpl.addParameter(nodename, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      }
      return true;
    } catch (IOException | SAXException | ParserConfigurationException ex) {
      LoggerFactory.getLogger(RuleUtils.class).warn("Unable to read config file {}: {}", file, ex.getMessage());
      return false;
    }
  }

  /**
   * Numbers a new file: its name becomes the prefix, the next number in the folder and a dash
   * before the file name (<code>DOC12-name.xml</code> after <code>DOC11-other.xml</code>).
   *
   * @param realPath The folder the path is relative to
   * @param folder   The folder of the file
   * @param filename The file name
   * @param prefix   The number prefix (may be <code>null</code>)
   * @return the numbered file.
   */
  public static File computeNumberedFile(String realPath, String folder, String filename, String prefix) {
    String p = prefix != null ? prefix : "";
    File dir = new File(realPath, folder);
    Pattern numbered = Pattern.compile(Pattern.quote(p) + "(\\d+)-.*");
    int max = 0;
    String[] names = dir.list();
    if (names != null) {
      for (String name : names) {
        Matcher m = numbered.matcher(name);
        if (m.matches() && m.group(1).length() < 10) max = Math.max(max, Integer.parseInt(m.group(1)));
      }
    }
    return new File(dir, p + (max + 1) + '-' + filename);
  }

}
