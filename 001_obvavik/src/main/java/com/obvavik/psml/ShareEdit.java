/*
 * Shares a single documentation edit, chosen by the `editid` parameter, on one fragment of the
 * request URI, and returns that fragment's updated PSML. The edit must exist, have a Documentation
 * or Documentation-Hidden role, and sit on a locator of this URI. It must also pass the
 * last-modified clash check. Only then does `PSML.shareEdit` run. The share is committed before
 * indexing and before the fragment content is read back, and that content is written inside an
 * `edit-sharing` element.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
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
import com.obvavik.base.rule.URIRule;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Shares the edit with the given ID on a URI fragment.
 *
 */
@Requires(uri=true, group=true, member=true, parameters="editid")
public final class ShareEdit implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The member must pass the view check, and the group must be allowed to add or edit XLinks on
    // this URI.
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI(), true));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    // An absent parameter becomes -1, which still goes through the lookup and the null check
    // below.
    Long editid = req.getParameter(StandardParameters.editid, -1L);
    XLink edit = DatabaseQuery.getXLinkById(db, editid);
    // XLinks with any other content role get the same not-found reply as a missing edit.
    if (edit == null || (!"Documentation".equals(edit.getContentRole()) && !"Documentation-Hidden".equals(edit.getContentRole()))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit was not found with ID: "+editid);
      return;
    }

    URI uri = req.getURI();
    // Captured before sharing changes the URI, so indexing can compare against the earlier date.
    Date previousModified = uri.getLastModified();

    Group group = req.getGroup();
    Member member = req.getMember();
    Locator loc = LocatorRule.getLocatorByXLink(db, edit);
    URI locU = URIRule.getURIByLocator(db, loc);
    // An edit that exists but belongs to another URI is reported as not found on this one.
    if (!uri.equals(locU)) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit with this ID not found on URI: "+editid);
      return;
    }

    // Stop if the client's last modified date clashes with the stored fragment
    if (PSML.editClash(loc, group, req.getParameter(StandardParameters.lastmodified), db, res)) return;

    String fragment = loc.getFragment();
    FragmentEditor editor = PSML.shareEdit(res, db, uri, fragment, edit, group, member);
    // A non-OK status returns before the commit, so nothing is committed, indexed or written here.
    if (editor.getStatus() != FragmentEditor.Status.OK) return;

    // Commits the shared edit and opens a new transaction for the indexing and content reads that
    // follow.
    req.getTransaction().commitAndStart();

    PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, req.getGroup(), previousModified, "Sharing");

    // Reads back only the shared fragment, with fragment info, in PSML form.
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), req.getGroup().getName());
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);
    InputStream in = null;
    String new_content = null;
    try {
      in = resolver.getContent(req.getDatabase());
    } catch (URIException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: "+ex.getMessage());
      return;
    }
    try {
      new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
    } finally {
      in.close();
    }
    if (new_content != null && !new_content.isEmpty()) {
      // Removes the XML declaration so the content can be nested. For example, `<?xml
      // version="1.0"?><fragment/>` becomes `<fragment/>`, because the lazy match stops at the
      // first `>`.
      new_content = new_content.replaceAll("<\\?xml(.*?)\\>", "");
    } else {
      // Empty content still gives `edit-sharing` a child element.
      new_content = "<document-fragment/>";
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("edit-sharing");
    xml.writeXML(new_content);
    xml.closeElement();
  }

}
