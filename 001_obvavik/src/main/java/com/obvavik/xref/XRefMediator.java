package com.obvavik.xref;

import com.obvavik.base.customizable.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the cross-references (<code>xref</code> and <code>blockxref</code> elements) of the content of a document
 * and stores them as XRef XLinks from the document to their targets.
 *
 * <p>A fragment is the nearest enclosing element whose name ends with "fragment" and that has an <code>id</code>.
 * External xrefs (<code>external="true"</code> or an <code>href</code> with a scheme) are skipped; an xref whose
 * target can't be found is a warning, or an error that stops the mediation when failing on the first error.
 */
public final class XRefMediator {

  private final Group group;

  private final URI uri;

  private final Member member;

  private final Date created;

  private final Database db;

  /** Whether the XLinks are published (otherwise drafts, shared later). */
  private boolean createEdit = true;

  private boolean failOnFirstError = true;

  private final List<XRef> xrefs = new ArrayList<XRef>();

  private final List<String> errors = new ArrayList<String>();

  private final List<String> warnings = new ArrayList<String>();

  /**
   * @param group   The group of the XLinks
   * @param uri     The document
   * @param member  Their author (may be <code>null</code>)
   * @param changes Unused: xref XLinks send no mail
   * @param created Their date, <code>null</code> for now
   * @param db      The database
   */
  public XRefMediator(Group group, URI uri, Member member, XLinkChanges changes, Date created, Database db) {
    this.group = group;
    this.uri = uri;
    this.member = member;
    this.created = created;
    this.db = db;
  }

  /**
   * A mediator dated now.
   *
   * @see #XRefMediator(Group, URI, Member, XLinkChanges, Date, Database)
   */
  public XRefMediator(Group group, URI uri, Member member, XLinkChanges changes, Database db) {
    this(group, uri, member, changes, null, db);
  }

  /** @param createEdit Whether the XLinks are published (otherwise drafts with status "Documentation-Draft") */
  public void setCreateEdit(boolean createEdit) {
    this.createEdit = createEdit;
  }

  /** @param failOnFirstError Whether a missing target stops the mediation with an XRefException */
  public void setFailOnFirstError(boolean failOnFirstError) {
    this.failOnFirstError = failOnFirstError;
  }

  /**
   * Stores the xrefs of the whole content of a new document.
   *
   * @param content The content
   * @throws XRefException If it can't be read or stored, or a target is missing when failing on the first error
   */
  public void mediateNewDocument(InputStream content) throws XRefException {
    loadXRefsFromContent(content, null);
    store();
  }

  /**
   * Replaces the xrefs of one fragment of the document by those of its new content.
   *
   * @param content The new content of the fragment
   * @param loc     The locator of the fragment
   * @throws XRefException If it can't be read or stored, or a target is missing when failing on the first error
   */
  public void mediateFragment(InputStream content, Locator loc) throws XRefException {
    loadXRefsFromContent(content, loc.getFragment());
    if (this.failOnFirstError) for (XRef xref : this.xrefs) if (xref.getWarning() != null) throw new XRefException(xref.getWarning());
    try {
      List<XLink> old = new ArrayList<XLink>();
      for (LocatorForXLink link : loc.getXLinksForLocatorCol(null)) {
        XLink xl = link.getXLink();
        if ("source".equals(link.getRole()) && xl.getContentRole() != null && xl.getContentRole().startsWith("XRef-")) old.add(xl);
      }
      for (XLink xl : old) XLinkRule.deleteXLink(this.db, xl);
    } catch (DatabaseException ex) {
      throw new XRefException("Unable to remove the previous xrefs: " + ex.getMessage(), ex);
    }
    store();
  }

  /**
   * Reads the xrefs of the content (see {@link #getXrefsList()}) and finds their targets; stores nothing.
   *
   * @param content  The content
   * @param fragment The fragment outside any fragment element, <code>null</code> for "default"
   * @throws XRefException If the content can't be read
   */
  public void loadXRefsFromContent(InputStream content, String fragment) throws XRefException {
    final String outer = fragment != null ? fragment : "default";
    final List<String> fragments = new ArrayList<String>();
    DefaultHandler handler = new DefaultHandler() {
      @Override
      public void startElement(String ns, String localName, String qName, Attributes atts) {
        String name = qName.substring(qName.indexOf(':') + 1);
        fragments.add(name.endsWith("fragment") && atts.getValue("id") != null ? atts.getValue("id") : null);
        if (!"xref".equals(name) && !"blockxref".equalsIgnoreCase(name)) return;
        String href = atts.getValue("href");
        if ("true".equals(atts.getValue("external")) || (href != null && href.contains("://"))) return;
        String current = outer;
        for (String f : fragments) if (f != null) current = f;
        XRefMediator.this.xrefs.add(new XRef(XRefMediator.this.uri, current, atts, name, false, false));
      }

      @Override
      public void endElement(String ns, String localName, String qName) {
        fragments.remove(fragments.size() - 1);
      }
    };
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.newSAXParser().parse(content, handler);
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new XRefException("Unable to read the xrefs: " + ex.getMessage(), ex);
    }
    String path = this.uri.getPath();
    for (XRef xref : this.xrefs) {
      xref.retrieveTarget(this.db, this.uri.getScheme(), this.uri.getHost().getName(), this.uri.getPort(),
          path.substring(0, path.lastIndexOf('/') + 1));
    }
  }

  /** Stores the xrefs read whose target was found. */
  private void store() throws XRefException {
    for (XRef xref : this.xrefs) {
      if (xref.getWarning() != null) {
        if (this.failOnFirstError) throw new XRefException(xref.getWarning());
        this.warnings.add(xref.getWarning());
        continue;
      }
      try {
        XLink xl = XLinkRule.createXRefXLink(this.group, "XRef-" + xref.getDisplay(), xref.getTitle(), this.member, null,
            xref.getType(), true, null, null, this.uri, xref.getSourceFragment(), xref.getTargetURI(),
            xref.getTargetFragment() != null ? xref.getTargetFragment() : "default", this.created, this.db);
        if (!this.createEdit) xl.setStatus("Documentation-Draft");
      } catch (DatabaseException ex) {
        if (this.failOnFirstError) throw new XRefException("Unable to store an xref: " + ex.getMessage(), ex);
        this.errors.add("Unable to store the xref to " + xref.getTargetURI().getPath() + ": " + ex.getMessage());
      }
    }
  }

  /** @return the xrefs read. */
  public List<XRef> getXrefsList() {
    return this.xrefs;
  }

  /** @return the errors (xrefs that could not be stored). */
  public List<String> getErrors() {
    return this.errors;
  }

  /** @return the errors, then the warnings (targets not found). */
  public List<String> getErrorsAndWarnings() {
    List<String> all = new ArrayList<String>(this.errors);
    all.addAll(this.warnings);
    return all;
  }

}
