package com.obvavik.base.document;

import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The content of an XML document, fetched or read from its file, with the parts asked for added to
 * its root element (document info, fragment info, reverse xrefs: see
 * {@link DocumentContentResolver}).
 *
 * <p>It may also be limited to one fragment, taken from the draft of a member when there is one,
 * and its transclusions (<code>xref</code> elements of type <code>transclude</code>) may be marked
 * with <code>transcluded</code> (whether the user may see the target) and the
 * <code>documenturl</code> of the target.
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

  private String _fragment;

  private String _draftUsername;

  private UserDetails _transclude;

  /**
   * @param db        The database
   * @param uri       The document
   * @param fetcher   The fetcher that fetched its content (<code>null</code> to read its file)
   * @param groupName The group it is read for
   */
  public XMLContentResolver(Database db, URI uri, URIFetcher fetcher, String groupName) {
    this._db = db;
    this._uri = uri;
    this._fetcher = fetcher;
    this._groupName = groupName;
  }

  /**
   * Reads the content from the document's file.
   *
   * @param db        The database
   * @param uri       The document
   * @param groupName The group it is read for
   */
  public XMLContentResolver(Database db, URI uri, String groupName) {
    this(db, uri, null, groupName);
  }

  /** @param fragment The ID of the only fragment to return */
  public void setFragment(String fragment) {
    this._fragment = fragment;
  }

  /** @param username The member whose draft of the fragment is returned when there is one */
  public void includeDraftContent(String username) {
    this._draftUsername = username;
  }

  /** @param user The user whose access decides how transclusions are marked */
  public void setTransclude(UserDetails user) {
    this._transclude = user;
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
    try {
      byte[] draft = draft();
      if (draft != null) return new ByteArrayInputStream(draft);
      byte[] data;
      if (this._fetcher != null) {
        try (InputStream in = this._fetcher.getContent()) {
          if (in == null) throw new URIException("No content for document " + this._uri.getId());
          data = in.readAllBytes();
        }
      } else {
        File file = PSMLFiles.toFile(this._uri);
        if (!file.isFile()) throw new URIException("File of document " + this._uri.getId() + " not found");
        data = Files.readAllBytes(file.toPath());
      }
      Document doc = DocumentContentResolver.parse(data);
      if (this._fragment != null) doc = DocumentContentResolver.fragment(doc, this._fragment);
      if (this._transclude != null) transclusions(doc);
      return new ByteArrayInputStream(DocumentContentResolver.decorate(doc, this._uri, this._documentInfo,
          this._fragmentInfo, this._reverseXRefs));
    } catch (DatabaseException | SAXException | ParserConfigurationException | TransformerException ex) {
      throw new URIException("Unable to resolve document " + this._uri.getId() + " for " + this._groupName + ": "
          + ex.getMessage(), ex);
    }
  }

  /** The content of the member's draft of the fragment, if any. */
  private byte[] draft() throws DatabaseException {
    if (this._draftUsername == null || this._fragment == null) return null;
    Member member = DatabaseQuery.getMemberByUsername(this._db, this._draftUsername);
    Group group = DatabaseQuery.getGroupByName(this._db, this._groupName);
    if (member == null || group == null) return null;
    for (Locator l : this._uri.getLocatorsCol()) {
      if (!this._fragment.equals(l.getFragment())) continue;
      Iterator<XLink> drafts = DatabaseQuery.getXLinksByDraftGroupLocatorMember(this._db, group.getId(), l.getId(),
          member.getId(), true);
      while (drafts.hasNext()) {
        for (Iterator<Content> c = drafts.next().getContents(); c.hasNext();) {
          String text = c.next().getData();
          if (text != null) return text.getBytes(StandardCharsets.UTF_8);
        }
      }
    }
    return null;
  }

  /** Marks each transclusion with whether the user may see its target, and the target's URL. */
  private void transclusions(Document doc) throws DatabaseException {
    NodeList xrefs = doc.getElementsByTagName("xref");
    for (int i = 0; i < xrefs.getLength(); i++) {
      Element xref = (Element) xrefs.item(i);
      if (!"transclude".equals(xref.getAttribute("type")) || !xref.getAttribute("uriid").matches("\\d+")) continue;
      URI target = DatabaseQuery.getURIById(this._db, Long.valueOf(xref.getAttribute("uriid")));
      boolean visible = false;
      if (target != null) {
        for (Group g : DatabaseQuery.getGroupsByURIIdCol(this._db, target.getId())) {
          if (this._transclude.flags().groups().containsKey(g.getName())) visible = true;
        }
      }
      xref.setAttribute("transcluded", Boolean.toString(visible));
      if (visible) xref.setAttribute("documenturl", target.getPath());
    }
  }

}
