package com.obvavik.uri;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A URI resolver that resolves URIs to ObvaVik XML Content.
 *
 */
final class SchematronURIResolver implements URIResolver {

  /**
   * Simple logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SchematronURIResolver.class);

  /**
   * The user name to use for validation (for group rule and security).
   */
  private final String _username;

  /**
   * The server URL used to resolve URIs with a leading '/'.
   *
   * <p>This is used only for absolute URIs with a leading slash e.g. '/en/docs/file.xml'.
   */
  private String _server = null;

  private final Database _db;
  private UserDetails userdetails = null;

  /**
   * Creates a new resolver for the specified user.
   *
   * <p>Upon resolving, the rules that apply for a user are used to determine whether a resource
   * can be used or not.
   *
   * @param username The user name to use for validation (for group rule and security).
   * @param db       The database.
   */
  public SchematronURIResolver(String username, Database db) {
    // Both arguments are checked here so that a null fails at construction rather than during a
    // later transformation.
    if (username == null || db == null) throw new NullPointerException();
    this._username = username;
    this._db = db;
  }

  /**
   * Set the server URL used to resolve URIs with a leading '/'.
   *
   * <p>This is used only for absolute URIs with a leading slash e.g. '/en/docs/file.xml'.
   *
   * @param uri The current URI.
   */
  public void setServerFromURI(URI uri) {
    Host host = uri.getHost();
    StringBuilder baseurl = new StringBuilder();
    baseurl.append(uri.getScheme()).append(':');
    // Only "mailto" omits the "//" authority marker.
    if (!"mailto".equals(uri.getScheme())) baseurl.append("//");
    if (host != null) {
      baseurl.append(host.getName());
    }
    if (uri.getPort() != null && URIRule.getDefaultPort(uri.getScheme()) != uri.getPort().intValue()) {
      baseurl.append(':').append(uri.getPort());
    }
    this._server = baseurl.toString();
  }

  /**
   * Resolve the specified uri.
   *
   * @param href The href attribute from as-is from the source
   * @param base The base uri to use for resolution
   *
   * @return A non null instance
   *
   * @throws TransformerException The href could not be resolved
   */
  @Override
  public Source resolve(String href, String base) throws TransformerException {
    LOGGER.debug("Resolving ({},{})", href, base);
    // Lazy initialisation of the userdetails
    lazyInit();
    // Build the full URL from the href
    URL url = buildURL(href, base);
    // This method never returns null. A null URL, an unknown URI or no usable group all end in the
    // TransformerException below.
    if (url != null) {
      // We have a base URL, we can try to resolve it
      URI uri = fetchURI(this._db, url);
      if (uri != null) {
        Group group = identifyGroup(this._db, uri, userdetails);
        if (group != null) {
          // We have a group: resolve the URI
          return resolveDocument(this._db, uri, group);
        }
      }
    }
    // We couldn't resolve the URI
    throw new TransformerException("URI not found: "+href);
  }

  // Private helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * If required, load the details for the user to use for validation.
   */
  private void lazyInit() {
    // The details are loaded on first use, not in the constructor, and are fetched again while the
    // lookup keeps returning null.
    if (this.userdetails == null) {
      this.userdetails = SecurityUtils.getUserDetails(this._db, false, this._username);
    }
  }

  /**
   * Build the URL to the document to retrieve.
   *
   * <p>This method also handles the conversion to absolute URL.
   *
   * @param href The href attribute from within the source
   * @param base The base uri to use for resolving relative uri
   *
   * @return The URL, or <code>null</code> if it could not be parsed.
   *
   * @throws TransformerException If the URI parameters are not correct.
   */
  private URL buildURL(String href, String base) throws TransformerException {
    try {
      // Ignore the parameters if there are
      int question = href.indexOf('?');
      if (question != -1) {
        href = href.substring(0, question);
      }
      // Ignore file:/
      if (href.startsWith("file://")) return null;
      // Can we resolve the full URL
      if (href.startsWith("http://") || href.startsWith("https://")) return new URL(href);
      // Are we in a published server?
      if (href.startsWith("/") && this._server != null) return new URL(this._server + href);
      // Let's try to build from the base URI
      int slash = base.indexOf('/');
      // base must not be null. Everything up to and including its last '/' is kept, e.g. base
      // ".../docs/a.xml" with href "b.xml" gives ".../docs/b.xml". A base without '/' is simply
      // prefixed.
      if (slash != -1) {
        return new URL(base.substring(0, base.lastIndexOf('/') + 1) + href);
      } else {
        return new URL(base + href);
      }
    } catch (MalformedURLException ex) {
      // A malformed URL is not an error here. It returns null and surfaces as "URI not found".
      LOGGER.debug("Unable to construct URL to resolve due to", ex);
      return null;
    }
  }

  /**
   * Get the URI corresponding to the specified URL.
   *
   * @param url the complete URL
   *
   * @return The URI, <code>null</code> if none could be found.
   *
   * @throws TransformerException If any errors occurred while reading
   * from the database.
   */
  private static URI fetchURI(Database db, URL url) throws TransformerException {
    try {
      return URIRule.getURIByURL(db, url);
    } catch (DatabaseException ex) {
      throw new TransformerException("Unable fetch URI for Schematron from "+url, ex);
    }
  }

  /**
   * Identify the group.
   *
   * @param uri     The URI.
   * @param details The details for the user to use for validation.
   *
   * @return The group, or <code>null</code> If the group could not be identified or access is
   * denied for that user on the group.
   *
   * @throws TransformerException If any errors occurred while reading from the database.
   */
  private static Group identifyGroup(Database db, URI uri, UserDetails details) throws TransformerException {
    Group group = null;
    try {
      // We try the default group first
      group = URIRule.getDefaultGroupForURI(uri);
      // The default group is kept only if the user can access it. Otherwise the lookup by URI id
      // may still return null.
      if (group == null || !GroupRule.userHasAccess(group, details)) {
        // Else let's see if we can find a group for that URI for that user
        group = URIRule.getGroupForURI(db, uri.getId(), details);
      }
      return group;
    } catch (DatabaseException ex) {
      throw new TransformerException("Unable to load group for URI: "+ex.getMessage());
    }
  }

  /**
   * Load a document for the specified URI.
   *
   * Currently this can only load XML documents, other types
   * will result in an empty XML document mentioning the URI.
   *
   * @param uri   The URI of the document to load.
   * @param group The group to which the document belongs.
   *
   * @return A source instance giving access to the document.
   * @throws TransformerException If the document could not be resolved.
   *
   * @see URIResolver
   */
  private Source resolveDocument(Database db, URI uri, Group group) throws TransformerException {
    String mediatype = uri.getType();
    Source source = null;
    // A type ending in "xml" is read as a document, e.g. "application/xml" or a "+xml" type. A
    // null type throws NullPointerException.
    if (mediatype.endsWith("xml")) {
      try {
        DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
        resolver.setDocumentInfo(true);
        resolver.setFragmentInfo(true);
        resolver.setReverseXRefs(true);
        resolver.setUnresolvedXRefs(true);
        // Resolve the document
        source = new StreamSource(resolver.getContent(db));
        // The system id is the URI string, so references inside this document resolve relative to
        // it on later calls.
        source.setSystemId(URIRule.getURIString(uri));
      } catch (URIException ex) {
        throw new TransformerException("Unable to resolve document "+uri, ex);
      }
    } else {
      // If not XML, return an empty document with information about the URI
      source = new StreamSource(new StringReader("<!-- "+URIRule.getURIString(uri)+" --><root/>"));
      source.setSystemId(URIRule.getURIString(uri));
    }
    return source;
  }

}
