/*
 * Publishes every latest unshared draft edit of a URI, together with its structure edit. Fragment
 * IDs come from SAX-parsing either the structure edit's data or, when there is none, the document
 * content. An unshared structure edit is re-created as a published one after older Structure links
 * are marked Documentation-Old. Each fragment's latest draft edit is then shared, and the first
 * failure aborts the transaction. When at least one edit was shared, the work is committed and
 * recorded as one change batch covering the URI and its cross-reference targets. A summary of
 * counts is returned.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Share/publish the latest draft edits for a URI.
 *
 */
@Requires(uri=true, group=true, member=true)
public final class ShareLatestEdits implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI(), true));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    URI uri = req.getURI();
    Date previousModified = uri.getLastModified();
    Group group = req.getGroup();
    Member member = req.getMember();

    // Check if there's a structure edit for this URI
    XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);

    InputStream ins;
    if (structure != null) {
      // Only the first content item of the structure edit is parsed, decoded as UTF-8.
      ins = new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8));
    } else {
      // Otherwise get the document content
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      try {
        ins = resolver.getContent(db);
      } catch (URIException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to resolve document: "+ex.getMessage());
        return;
      }
    }

    // Parse PSML to get the list of fragment IDs
    PSMLFragmentIDLoader loader = new PSMLFragmentIDLoader();
    try {
      XMLHelpers.parse(ins, loader);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse document's content: "+ex.getMessage());
      return;
    } finally {
      // The stream is closed whether parsing succeeds, fails or throws.
      ins.close();
    }

    boolean structure_shared = false;
    // A title starting with "Share" marks an already-shared structure, so it is skipped. A null
    // title counts as unshared.
    if (structure != null && (structure.getContentTitle() == null || !structure.getContentTitle().startsWith("Share"))) {
      // Invalidate old structure transactions
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
      // Selects Structure links on the "default" locator that are not yet Documentation-Old, so
      // only the new structure edit stays current.
      Iterator<LocatorForXLink> nonOldLinks = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByContentrolesAndNotStatuses(
          db, new String[]{ "Structure" }, new String[]{ "Documentation-Old" }));
      while (nonOldLinks.hasNext()) {
        XLink xl = nonOldLinks.next().getXLink();
        xl.setStatus("Documentation-Old");
      }

      // Create new, published structure edit
      XLinkRule.createStructureXLink(uri, group, db, structure.getContents().next().getData(), member, null, "Share Document Structure", true, false);
      structure_shared = true;
    }

    int edits_shared = 0;
    // Holds the editor of the most recent successful share. It is non-null only if at least one
    // edit was shared.
    FragmentEditor editor = null;
    List<String> fragments = loader.getFragmentIDs();
    for (String fragment : fragments) {
      XLink edit = DatabaseQuery.getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(db, uri, group, fragment, false, false, null, null, null);
      // The same "Share" title rule as for the structure applies, so already-shared edits are
      // neither re-shared nor counted.
      if (edit != null && (edit.getContentTitle() == null || !edit.getContentTitle().startsWith("Share"))) {
        editor = PSML.shareEdit(res, db, uri, fragment, edit, group, member);
        edits_shared++;
        if (editor.getStatus() != FragmentEditor.Status.OK) {
          // Rolls back all work in this transaction, including the structure changes above, and
          // writes no XML.
          tr.abort();
          return;
        }
      }
    }

    // Commit and record the changes for the URI and its cross-referenced targets
    if (editor != null) {
      tr.commitAndStart();
      ChangesManager changes = ChangesManager.getInstance();
      String batch = "Sharing latest edits of document " + uri.getDecodedPath();
      changes.startBatch(db, batch);
      // Uses the edit groups of the last editor only.
      changes.modifyURI(db, batch, uri, editor.getEditGroups());
      // The date captured before sharing is passed here. Each returned link's target URI is
      // recorded in the same batch with that link's groups.
      List<XLink> xls = DatabaseQuery.getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(
          db, uri, group, null, previousModified, true, false, 1, -1);
      for (XLink xl : xls) {
        changes.modifyURI(db, batch, new XRef(xl).getTargetURI(), XLinkRule.getGroups(xl));
      }
      // Closes the batch started above. Every `modifyURI` call for this request falls between the
      // two.
      changes.completeBatch(db, batch);
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("edit-sharing");
    // For example, a shared structure plus three fragment edits gives `structure="true"
    // edits="3"`.
    xml.attribute("structure", structure_shared ? "true" : "false");
    xml.attribute("edits", edits_shared);
    xml.closeElement();
  }

  /**
   * Collects fragment IDs in document order for the sharing loop.
   */
  private class PSMLFragmentIDLoader extends DefaultHandler {

    private final List<String> fragmentIds = new ArrayList<>();
    public PSMLFragmentIDLoader() {
      // "default" always comes first, so the default fragment is checked even if the markup never
      // names it.
      fragmentIds.add("default");
    }
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Both fragment elements and `fragment-ref` elements contribute their `id`. Duplicates are
      // kept, and a missing `id` adds null.
      if (PSMLContentUtils.isFragmentElement(localName) || "fragment-ref".equals(localName)) {
        fragmentIds.add(atts.getValue("id"));
      }
    }
    public final List<String> getFragmentIDs() { return fragmentIds; }
  }

}
