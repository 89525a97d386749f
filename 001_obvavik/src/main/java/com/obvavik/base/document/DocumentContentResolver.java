package com.obvavik.base.document;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.utils.MediaUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The content of an internal document, as it is or as PSML with the parts asked for.
 *
 * <p>With no option, the file is returned as it is. Otherwise the content is PSML: a PSML file, or
 * a document wrapping any other file (an XML file in an <code>xml-fragment</code>, a text file in
 * a <code>preformat</code>), then:
 * <ul>
 *   <li>a fragment: the document holds only that fragment, in a section;</li>
 *   <li>document info: the <code>documentinfo</code> (URI details) is first in the document;</li>
 *   <li>fragment info: a <code>fragmentinfo</code> lists the fragments that have comments;</li>
 *   <li>reverse xrefs: a <code>reversexrefs</code> lists the xrefs pointing to the document;</li>
 *   <li>a release: the content is that of the version XLink of this ID when it has one.</li>
 * </ul>
 * The xrefs of the document are kept as they are written, resolved or not. A folder has no file:
 * its content is a PSML document holding its document info.
 */
public final class DocumentContentResolver {

  /** The URI ID. */
  private final Long _uriId;

  /** The group the document is read for. */
  private final String _groupName;

  private String _fragment;

  private boolean _fragmentInfo;

  private boolean _psmlFormat;

  private Long _releaseId;

  private boolean _documentInfo;

  private boolean _reverseXRefs;

  private boolean _unresolvedXRefs;

  /**
   * @param uriId     The ID of the document
   * @param groupName The group it is read for
   */
  public DocumentContentResolver(Long uriId, String groupName) {
    this._uriId = uriId;
    this._groupName = groupName;
  }

  /** @param fragment The ID of the only fragment to return */
  public void setFragment(String fragment) {
    this._fragment = fragment;
  }

  /** @param fragmentInfo Whether to list the fragments that have comments */
  public void setFragmentInfo(boolean fragmentInfo) {
    this._fragmentInfo = fragmentInfo;
  }

  /** @param psmlFormat Whether to return the content as PSML */
  public void setPSMLFormat(boolean psmlFormat) {
    this._psmlFormat = psmlFormat;
  }

  /** @param releaseId The ID of the version to return */
  public void setReleaseId(Long releaseId) {
    this._releaseId = releaseId;
  }

  /** @param documentInfo Whether to add the document info */
  public void setDocumentInfo(boolean documentInfo) {
    this._documentInfo = documentInfo;
  }

  /** @param reverseXRefs Whether to add the xrefs pointing to the document */
  public void setReverseXRefs(boolean reverseXRefs) {
    this._reverseXRefs = reverseXRefs;
  }

  /** @param unresolvedXRefs Whether to keep the xrefs that point to no stored document */
  public void setUnresolvedXRefs(boolean unresolvedXRefs) {
    this._unresolvedXRefs = unresolvedXRefs;
  }

  /**
   * @param db The database
   * @return the content.
   * @throws URIException If the document, its file or the fragment cannot be found or read
   */
  public InputStream getContent(Database db) throws URIException {
    try {
      URI uri = DatabaseQuery.getURIById(db, this._uriId);
      if (uri == null) throw new URIException("No document with ID " + this._uriId);
      if (Boolean.TRUE.equals(uri.getExternal())) throw new URIException("Document " + this._uriId + " is external");
      File file = PSMLFiles.toFile(uri);
      boolean folder = URIRule.isFolder(uri);
      byte[] data = release(db);
      if (data == null && !folder) {
        if (!file.isFile()) throw new URIException("File of document " + this._uriId + " not found");
        data = Files.readAllBytes(file.toPath());
      }
      boolean psml = PSMLFiles.isPSML(file.getName());
      boolean asPSML = folder || this._psmlFormat || this._fragment != null || this._documentInfo || this._fragmentInfo
          || this._reverseXRefs;
      if (!asPSML) return new ByteArrayInputStream(data);
      Document doc = psml ? parse(data) : wrap(file, data);
      if (this._fragment != null) doc = fragment(doc, this._fragment);
      return new ByteArrayInputStream(decorate(doc, uri, this._documentInfo || folder, this._fragmentInfo, this._reverseXRefs));
    } catch (DatabaseException ex) {
      throw new URIException("Unable to load document " + this._uriId + ": " + ex.getMessage(), ex);
    } catch (IOException | SAXException | ParserConfigurationException | TransformerException ex) {
      throw new URIException("Unable to read document " + this._uriId + " for " + this._groupName + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Adds the parts asked for to the root element of a document.
   *
   * @param doc          The document
   * @param uri          The URI it is the content of
   * @param documentInfo Whether to add the <code>documentinfo</code> first (replacing any)
   * @param fragmentInfo Whether to add the <code>fragmentinfo</code>
   * @param reverseXRefs Whether to add the <code>reversexrefs</code>
   * @return the document as UTF-8 XML.
   */
  static byte[] decorate(Document doc, URI uri, boolean documentInfo, boolean fragmentInfo, boolean reverseXRefs)
      throws DatabaseException, IOException, SAXException, ParserConfigurationException, TransformerException {
    Element root = doc.getDocumentElement();
    if (documentInfo) {
      NodeList old = root.getElementsByTagName("documentinfo");
      for (int i = old.getLength() - 1; i >= 0; i--) old.item(i).getParentNode().removeChild(old.item(i));
      root.insertBefore(documentInfo(doc, uri), root.getFirstChild());
    }
    if (fragmentInfo) root.appendChild(fragmentInfo(doc, uri));
    if (reverseXRefs) root.appendChild(reverseXRefs(doc, uri));
    return serialize(doc);
  }

  private byte[] release(Database db) throws DatabaseException {
    if (this._releaseId == null) return null;
    XLink version = DatabaseQuery.getXLinkById(db, this._releaseId);
    if (version == null) return null;
    for (Iterator<Content> i = version.getContents(); i.hasNext();) {
      Content c = i.next();
      if (c.getData() != null && !c.getData().isEmpty()) return c.getData().getBytes(StandardCharsets.UTF_8);
    }
    return null;
  }

  static Document parse(byte[] data) throws IOException, SAXException, ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(data)));
  }

  /** A PSML document holding any other file. */
  private static Document wrap(File file, byte[] data) throws IOException, SAXException, ParserConfigurationException {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("document");
    root.setAttribute("level", "portable");
    doc.appendChild(root);
    Element section = doc.createElement("section");
    section.setAttribute("id", "content");
    root.appendChild(section);
    String type = MediaUtils.getMediaType(file);
    if (type != null && type.endsWith("xml")) {
      Element fragment = doc.createElement("xml-fragment");
      fragment.setAttribute("id", "1");
      fragment.appendChild(doc.importNode(parse(data).getDocumentElement(), true));
      section.appendChild(fragment);
    } else if (MediaUtils.isText(type)) {
      Element fragment = doc.createElement("fragment");
      fragment.setAttribute("id", "1");
      Element pre = doc.createElement("preformat");
      pre.setTextContent(new String(data, StandardCharsets.UTF_8));
      fragment.appendChild(pre);
      section.appendChild(fragment);
    }
    return doc;
  }

  /** A document holding only the fragment of this ID, in its section. */
  static Document fragment(Document doc, String id) throws URIException, ParserConfigurationException {
    Element found = find(doc.getDocumentElement(), id);
    if (found == null) throw new URIException("Fragment " + id + " not found");
    Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = out.createElement("document");
    root.setAttribute("level", "portable");
    out.appendChild(root);
    Element section = out.createElement("section");
    Node parent = found.getParentNode();
    section.setAttribute("id", parent instanceof Element ? ((Element) parent).getAttribute("id") : "");
    root.appendChild(section);
    section.appendChild(out.importNode(found, true));
    return out;
  }

  private static Element find(Element e, String id) {
    if (PSMLContentUtils.isFragmentElement(e.getLocalName() != null ? e.getLocalName() : e.getTagName())
        && id.equals(e.getAttribute("id"))) return e;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        Element f = find((Element) n, id);
        if (f != null) return f;
      }
    }
    return null;
  }

  private static Element documentInfo(Document doc, URI uri) {
    Element info = doc.createElement("documentinfo");
    Element u = doc.createElement("uri");
    u.setAttribute("id", String.valueOf(uri.getId()));
    u.setAttribute("scheme", uri.getScheme());
    if (uri.getHost() != null) u.setAttribute("host", uri.getHost().getName());
    if (uri.getPort() != null) u.setAttribute("port", String.valueOf(uri.getPort()));
    u.setAttribute("path", uri.getPath());
    if (uri.getDocID() != null) u.setAttribute("docid", uri.getDocID());
    if (uri.getType() != null) u.setAttribute("type", uri.getType());
    if (uri.getUserTitle() != null) u.setAttribute("title", uri.getUserTitle());
    File file = PSMLFiles.toFile(uri);
    if (file.isFile()) u.setAttribute("size", String.valueOf(file.length()));
    Element title = doc.createElement("displaytitle");
    title.setTextContent(uri.getDisplayTitle());
    u.appendChild(title);
    String[] labels = Labels.getLabels(uri);
    if (labels.length > 0) {
      Element l = doc.createElement("labels");
      l.setTextContent(String.join(",", labels));
      u.appendChild(l);
    }
    info.appendChild(u);
    return info;
  }

  private static Element fragmentInfo(Document doc, URI uri) throws DatabaseException {
    Element info = doc.createElement("fragmentinfo");
    for (Locator l : uri.getLocatorsCol()) {
      int count = l.getXLinksForLocatorCol(null).size();
      if (count == 0) continue;
      Element locator = doc.createElement("locator");
      locator.setAttribute("fragment", l.getFragment() != null ? l.getFragment() : "default");
      locator.setAttribute("xlinks", String.valueOf(count));
      info.appendChild(locator);
    }
    return info;
  }

  private static Element reverseXRefs(Document doc, URI uri) throws DatabaseException, IOException, SAXException,
      ParserConfigurationException {
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("reversexrefs", true);
    for (Locator l : uri.getLocatorsCol()) {
      for (LocatorForXLink lx : l.getXLinksForLocatorCol(null)) {
        XLink xl = lx.getXLink();
        if (xl == null || xl.getContentRole() == null || !xl.getContentRole().startsWith("XRef-")) continue;
        XRef xref = new XRef(xl);
        URI target = xref.getTargetURI();
        if (target != null && target.getId().equals(uri.getId()) && xref.getReverseLink()) xref.reverseXRefToPSML(xml);
      }
    }
    xml.closeElement();
    Element parsed = parse(xml.toString().getBytes(StandardCharsets.UTF_8)).getDocumentElement();
    return (Element) doc.importNode(parsed, true);
  }

  private static byte[] serialize(Document doc) throws TransformerException {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(out));
    return out.toString().getBytes(StandardCharsets.UTF_8);
  }

}
