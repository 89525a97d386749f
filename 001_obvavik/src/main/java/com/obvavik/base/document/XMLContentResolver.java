package com.obvavik.base.document;

import com.obvavik.base.rule.URIFetcher;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * The content of a fetched XML document with the parts asked for added to its root element
 * (document info, fragment info, reverse xrefs: see {@link DocumentContentResolver}).
 */
public final class XMLContentResolver {

  private final Database _db;

  private final URI _uri;

  private final URIFetcher _fetcher;

  private final String _groupName;

  private boolean _documentInfo;

  private boolean _fragmentInfo;

  private boolean _reverseXRefs;

  private boolean _unresolvedXRefs;

  /**
   * @param db        The database
   * @param uri       The document
   * @param fetcher   The fetcher that fetched its content
   * @param groupName The group it is read for
   */
  public XMLContentResolver(Database db, URI uri, URIFetcher fetcher, String groupName) {
    this._db = db;
    this._uri = uri;
    this._fetcher = fetcher;
    this._groupName = groupName;
  }

  /** @param documentInfo Whether to add the document info */
  public void setDocumentInfo(boolean documentInfo) {
    this._documentInfo = documentInfo;
  }

  /** @param fragmentInfo Whether to list the fragments that have comments */
  public void setFragmentInfo(boolean fragmentInfo) {
    this._fragmentInfo = fragmentInfo;
  }

  /** @param reverseXRefs Whether to add the xrefs pointing to the document */
  public void setReverseXRefs(boolean reverseXRefs) {
    this._reverseXRefs = reverseXRefs;
  }

  /** @param unresolvedXRefs Whether to keep the xrefs that point to no stored document (they are kept) */
  public void setUnresolvedXRefs(boolean unresolvedXRefs) {
    this._unresolvedXRefs = unresolvedXRefs;
  }

  /**
   * @return the content, as UTF-8 XML.
   * @throws URIException If it cannot be read or is not XML
   * @throws IOException  If the fetcher cannot be read
   */
  public InputStream getContent() throws URIException, IOException {
    byte[] data;
    try (InputStream in = this._fetcher.getContent()) {
      if (in == null) throw new URIException("No content for document " + this._uri.getId());
      data = in.readAllBytes();
    }
    try {
      return new ByteArrayInputStream(DocumentContentResolver.decorate(DocumentContentResolver.parse(data), this._uri,
          this._documentInfo, this._fragmentInfo, this._reverseXRefs));
    } catch (DatabaseException | SAXException | ParserConfigurationException | TransformerException ex) {
      throw new URIException("Unable to resolve document " + this._uri.getId() + " for " + this._groupName + ": "
          + ex.getMessage(), ex);
    }
  }

}
