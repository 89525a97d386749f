/*
 * Holds the outcome of looking up one URL: the URL string, a map of metadata names to values, a
 * status, and the time the object was built. The public constructor always marks the result OK,
 * while each static factory sets one failure status with an empty map; only the redirect factory
 * carries a value, under "location". The getters choose display values by trying several metadata
 * keys in turn. print writes those chosen values first, then every raw metadata entry sorted by
 * name.
 */
package com.obvavik.utils;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.Serializable;
import java.net.URI;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class URLMetadata implements Serializable {

  /**
   * The bracketed offset section is optional, but an OffsetDateTime always has an offset, so
   * output ends with one such as +02:00.
   */
  private final static DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  private final static long serialVersionUID = 20191002L;

  private final String _url;

  /**
   * Stored as passed in; the factories supply an empty or single-entry map from Collections, which
   * cannot be modified.
   */
  private final Map<String, String> _metadata;

  private final URLStatus _status;

  private final OffsetDateTime _retrieved;

  public enum URLStatus {
    OK, HAS_ERROR, MALFORMED, NOT_FOUND, REQUIRES_AUTHENTICATION, UNREACHABLE, REDIRECT, UNSUPPORTED_SCHEME
  }

  private URLMetadata(String url, Map<String, String> metadata, URLStatus status) {
    this._url = url;
    this._metadata = metadata;
    this._status = status;
    // This records when the object was created, not when the URL was contacted.
    this._retrieved = OffsetDateTime.now();
  }

  public URLMetadata(String url, Map<String, String> metadata) {
    this(url, metadata, URLStatus.OK);
  }

  public static URLMetadata status(String url, URLStatus status) {
    return new URLMetadata(url, Collections.emptyMap(), status);
  }

  public static URLMetadata unsupportedScheme(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.UNSUPPORTED_SCHEME);
  }

  public static URLMetadata malformed(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.MALFORMED);
  }

  public static URLMetadata notFound(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.NOT_FOUND);
  }

  public static URLMetadata hasError(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.HAS_ERROR);
  }

  public static URLMetadata requiresAuthentication(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.REQUIRES_AUTHENTICATION);
  }

  public static URLMetadata unresolved(String url) {
    return new URLMetadata(url, Collections.emptyMap(), URLStatus.UNREACHABLE);
  }

  public static URLMetadata redirect(String url, String target) {
    // A null target gives an empty map, so print then lists no meta entries for the redirect.
    Map<String, String> metadata = target != null ? Collections.singletonMap("location", target) : Collections.emptyMap();
    return new URLMetadata(url, metadata, URLStatus.REDIRECT);
  }

  public boolean isMalformed() {
    return this._status == URLStatus.MALFORMED;
  }

  public boolean isUnresolved() {
    return this._status == URLStatus.UNREACHABLE;
  }

  public boolean hasUnsupportedScheme() {
    return this._status == URLStatus.UNSUPPORTED_SCHEME;
  }

  public OffsetDateTime getRetrieved() {
    return this._retrieved;
  }

  public String getSiteName() {
    String siteName = this._metadata.get("og:site_name");
    // Falls back to the URL's host when no site name was found in the metadata.
    if (siteName == null) {
      try {
        // URI.create throws IllegalArgumentException on bad syntax, and getHost can return null,
        // so this method may return null, unlike the other getters.
        siteName = URI.create(this._url).getHost();
      } catch (IllegalArgumentException ex) {
        // URL could not be parsed, so no host is available
      }
    }
    return siteName;
  }

  public String getTitle() {
    // Try Twitter first, then open-graph, then DC or html title
    String title = this._metadata.get("twitter:title");
    if (title == null) title = this._metadata.get("og:title");
    if (title == null) title = this._metadata.get("dc.title");
    if (title == null) title = this._metadata.get("title");
    // Gives "" when none of the four keys is present, so callers get an empty string rather than
    // null.
    return Objects.toString(title, "");
  }

  public String getDescription() {
    // Try Twitter first, then open-graph, then DC or html description
    String description = this._metadata.get("twitter:description");
    if (description == null) description = this._metadata.get("og:description");
    if (description == null) description = this._metadata.get("dc.description");
    if (description == null) description = this._metadata.get("dc.description.abstract");
    if (description == null) description = this._metadata.get("description");
    return Objects.toString(description, "");
  }

  public String getImageURL() {
    // Try twitter first
    String image = this._metadata.get("twitter:image");
    if (image == null) image = this._metadata.get("twitter:image:src");
    if (image == null) image = this._metadata.get("og:image");
    return Objects.toString(image, "");
  }

  public String getIconURL() {
    // Only these two keys are read; a plain "icon" entry is never used here.
    String icon = this._metadata.get("apple-touch-icon");
    if (icon == null) icon = this._metadata.get("shortcut icon");
    return Objects.toString(icon, "");
  }

  public void print(UniversalPrinter out) {
    out.startObject("url-source-metadata");
    out.field("url", this._url);
    // Lowercasing the enum name gives, for example, "requires_authentication" for
    // REQUIRES_AUTHENTICATION.
    out.field("status", this._status.toString().toLowerCase());
    out.field("retrieved", getRetrieved().format(ISO8601_DATETIME));
    out.field("title", getTitle());
    out.field("description", getDescription());
    out.field("image", getImageURL());
    out.field("icon", getIconURL());
    out.field("siteName", getSiteName());
    out.startCollection("meta", OutputPrinter.CollectionOption.JSON_ONLY);
    // The entries are copied into a list and sorted by name, so the output order does not depend
    // on the map's iteration order.
    List<Map.Entry<String, String>> entries = new ArrayList<>();
    entries.addAll(this._metadata.entrySet());
    entries.sort(Comparator.comparing(Map.Entry::getKey));
    for (Map.Entry<String, String> entry : entries) {
      out.startObject("meta");
      out.field("name", entry.getKey());
      out.field("value", entry.getValue());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }
}
