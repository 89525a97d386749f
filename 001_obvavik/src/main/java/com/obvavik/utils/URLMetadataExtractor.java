package com.obvavik.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extract metadata about a specific URL.
 *
 */
public final class URLMetadataExtractor {

  public final static Logger LOGGER = LoggerFactory.getLogger(URLMetadataExtractor.class);

  /**
   * Check if the URL exists.
   *
   * @param url the URL to check
   *
   * @return the corresponding URL status
   */
  public static URLMetadata.URLStatus checkStatus(String url) {
    if (!url.startsWith("http://") && !url.startsWith("https://")) return URLMetadata.URLStatus.UNSUPPORTED_SCHEME;
    try {
      HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
      setConnectionDefaults(connection);
      connection.setRequestMethod("HEAD");
      int httpCode = connection.getResponseCode();
      // Check if HEAD is supported
      if (httpCode == 405) {
        connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        setConnectionDefaults(connection);
        connection.setRequestMethod("GET");
        httpCode = connection.getResponseCode();
      }
      try {
        if (httpCode == 200) {
          return URLMetadata.URLStatus.OK;
        } else if (httpCode == 404) {
          return URLMetadata.URLStatus.NOT_FOUND;
        } else if (httpCode == 403 || httpCode == 401) {
          return URLMetadata.URLStatus.REQUIRES_AUTHENTICATION;
        } else if (httpCode >= 300 && httpCode < 400) {
          return URLMetadata.URLStatus.REDIRECT;
        } else {
          return URLMetadata.URLStatus.HAS_ERROR;
        }
      } finally {
        connection.disconnect();
      }
    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLMetadata.URLStatus.MALFORMED;
    } catch (UnknownHostException | ConnectException ex) {
      return URLMetadata.URLStatus.UNREACHABLE;
    } catch (IOException ex) {
      ex.printStackTrace();
      return URLMetadata.URLStatus.UNREACHABLE;
    }
  }

  /**
   * Fetch the metadata from a URL. URLs other than HTTP and HTTPS are reported as having an unsupported scheme.
   *
   * @param url the URL to fetch metadata for
   *
   * @return the corresponding {@link URLMetadata} instance with any additional information fetched from the source URL
   */
  public static URLMetadata extract(String url) {
    if (!url.startsWith("http://") && !url.startsWith("https://")) return URLMetadata.unsupportedScheme(url);
    try {
      HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
      setConnectionDefaults(connection);
      connection.setRequestMethod("GET");
      try {
        return fetchMetadata(connection);
      } finally {
        connection.disconnect();
      }
    } catch (MalformedURLException | IllegalArgumentException ex) {
      return URLMetadata.malformed(url);
    } catch (UnknownHostException | ConnectException ex) {
      return URLMetadata.unresolved(url);
    } catch (IOException ex) {
      ex.printStackTrace();
      return URLMetadata.unresolved(url);
    }
  }

  /**
   * Fetch the metadata from a URL whatever its host: {@link #extract(String)} checks no host either.
   *
   * @param url the URL to fetch metadata for
   *
   * @return the corresponding {@link URLMetadata} instance
   */
  public static URLMetadata extractNoHostCheck(String url) {
    return extract(url);
  }

  private static void setConnectionDefaults(HttpURLConnection connection) {
    connection.setInstanceFollowRedirects(true);
    connection.setUseCaches(false);
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(20000);
    connection.addRequestProperty("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
    connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
  }

  private static URLMetadata fetchMetadata(HttpURLConnection connection) throws IOException {
    Map<String, String> metadata = new HashMap<>();
    String url = connection.getURL().toString();
    int httpCode = connection.getResponseCode();
    String contentType = connection.getContentType();
    LOGGER.info("Fetching metadata for {} - {}", url, httpCode);
    metadata.put("http-code", Integer.toString(httpCode));
    String mediaType = toMediaType(contentType);
    String charset = toCharset(contentType);
    if (mediaType != null) metadata.put("media-type", mediaType);
    // Only fetch extra metadata for HTML
    if (httpCode == 200) {
      if (isHtml(contentType)) {
        try (final Reader in = new InputStreamReader(connection.getInputStream(), charset)) {
          parseHtmlContent(in, metadata, url);
        } catch (SAXException ex) {
          return URLMetadata.hasError(url);
        }
      }
    } else if (httpCode == 404) {
      return URLMetadata.notFound(url);
    } else if (httpCode == 403 || httpCode == 401) {
      return URLMetadata.requiresAuthentication(url);
    } else if (httpCode >= 300 && httpCode < 400) {
      String location = connection.getHeaderField("Location");
      return URLMetadata.redirect(url, location);
    } else {
      return URLMetadata.hasError(url);
    }
    connection.disconnect();
    return new URLMetadata(url, metadata);
  }

  private static boolean isHtml(String contentType) {
    return contentType != null && (contentType.startsWith("text/html") ||
        contentType.startsWith("application/xhtml+xml"));
  }

  private static void parseHtmlContent(Reader reader, Map<String, String> metadata, String url) throws SAXException, IOException {
    Parser parser = new Parser();
    parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", new HTMLSchema());
    parser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/ignore-bogons", true);
    parser.setContentHandler(new HtmlHandler(url, metadata));
    parser.parse(new InputSource(reader));
  }

  private static class HtmlHandler extends DefaultHandler {

    private final String _url;

    private final Map<String, String> _metadata;

    private StringBuilder title = null;

    HtmlHandler(String url, Map<String, String> metadata) {
      this._url = url;
      this._metadata = metadata;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      if ("html".equalsIgnoreCase(localName)) {
        if (atts.getValue("lang") != null) this._metadata.put("content-language", atts.getValue("lang"));
      } else if ("title".equalsIgnoreCase(localName) && this._metadata.get("title") == null) {
        this.title = new StringBuilder();

      } else if ("meta".equalsIgnoreCase(localName)) {
        String value = atts.getValue("content");
        if (value != null && value.length() > 0) {
          String name = atts.getValue("name");
          if (acceptMeta(name)) this._metadata.put(name.toLowerCase(), value.trim());
          String property = atts.getValue("property");
          if (acceptMeta(property)) this._metadata.put(property.toLowerCase(), value.trim());
        }
      } else if ("link".equalsIgnoreCase(localName)) {
        String rel = atts.getValue("rel");
        String href = atts.getValue("href");
        if (acceptLink(rel) && href != null && href.length() > 0) {
          href = fixHref(href, this._url);
          this._metadata.put(rel, href);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("title".equalsIgnoreCase(localName) && this.title != null) {
        this._metadata.put("title", this.title.toString());
        this.title = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.title != null) this.title.append(ch, start, length);
    }
  }

  private static boolean acceptMeta(String name) {
    if (name == null) return false;
    if ("google-site-verification".equalsIgnoreCase(name)) return false;
    if ("baidu-site-verification".equalsIgnoreCase(name)) return false;
    if ("msvalidate.01".equalsIgnoreCase(name)) return false;
    if ("p:domain_verify".equalsIgnoreCase(name)) return false;
    if ("viewport".equalsIgnoreCase(name)) return false;
    if ("referrer".equalsIgnoreCase(name)) return false;
    if ("robots".equalsIgnoreCase(name)) return false;
    if (name.startsWith("csrf-")) return false;
    if (name.startsWith("msapplication-")) return false;
    return true;
  }

  private static boolean acceptLink(String rel) {
    return "apple-touch-icon".equalsIgnoreCase(rel) ||
        "icon".equalsIgnoreCase(rel) ||
        "shortcut icon".equalsIgnoreCase(rel) ||
        "fluid-icon".equalsIgnoreCase(rel) ||
        "shortlink".equalsIgnoreCase(rel) ||
        "license".equalsIgnoreCase(rel);
  }

  /**
   * Check the href to expand it if required
   *
   * @param href The href for the link
   * @param url  The URL of the page containing the link
   *
   * @return The corresponding absolute href
   */
  private static String fixHref(final String href, final String url) {
    // http://
    if (href.startsWith("http://") || href.startsWith("https://")) return href;
    // //
    if (href.startsWith("//")) {
      // use site scheme as relative
      final String scheme = url.substring(0, url.indexOf(':') + 1);
      return scheme + href;
    }
    try {
      return URI.create(url).resolve(href).toString();
    } catch (IllegalArgumentException ex) {
      return href;
    }
  }

  /**
   * Extracts the media type from the specified content type value.
   *
   * @param contentType The content type value.
   *
   * @return the media type from the specified content type value.
   */
  private static String toMediaType(String contentType) {
    if (contentType == null) {
      return null;
    }
    // if there are no parameters return the entire string
    if (contentType.indexOf(';') == -1) {
      return contentType;
    }
    return contentType.substring(0, contentType.indexOf(';'));
  }

  /**
   * Extracts the charset from the specified content type value. If a charset cannot be extracted, {@code utf-8} is returned.
   *
   * @param contentType The content type value.
   *
   * @return the charset from the specified content type value.
   */
  private static String toCharset(String contentType) {
    if (contentType == null) return null;
    Matcher m = Pattern.compile("charset=(([^()<>@,;:\"/\\[\\]?.=\\s]+)|(\"[^()<>@,;:\"/\\[\\]?.=\\s]+\"))", Pattern.CASE_INSENSITIVE).matcher(contentType);
    if (m.find()) return m.group(1).replaceAll("\"", "");
    return "utf-8"; // Fall back to utf-8
  }

}
