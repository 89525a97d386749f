/*
 * Marks an existing cross-reference link as archived and returns it as XML. The permission check
 * loads the link named by the xrefid parameter and refuses the request when no link is found.
 * Otherwise the member must be able to view it and to archive that link within the request's group
 * and URI. process loads the same link again and rejects it if it is already archived or is not an
 * XRef link. It also requires the link's source to be the request's URI, then sets the archived
 * status, commits, notifies the changes manager and writes the link.
 */
package com.obvavik.xref;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveXLinkCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.utils.StandardParameters;
import com.obvavik.base.xref.XRef;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives an XRef using an XRefLink ID. If the xlink is already archived,
 * an error is returned.
 */
@Deprecated
@Requires(member = true, group = true, uri = true, parameters = { "xrefid" })
public final class ArchiveXRef implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveXRef.class);

  /**
   * Constructor
   */
  public ArchiveXRef() {
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Database db = req.getDatabase();
    // A missing xrefid parameter becomes -1, which is then looked up like any other id.
    XLink xlink = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xrefid, -1L));
    // An unknown id is answered as forbidden, not as not found.
    if (xlink == null) return new ForbiddenCheck();
    return new ViewMemberCheck(req.getMember(),
        new ArchiveXLinkCheck(req.getGroup(), req.getURI(), xlink));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    // Get the XRef link
    XLink xl = DatabaseQuery.getXLinkById(db, req.getParameter(StandardParameters.xrefid, -1L));
    // A link counts as archived either by the XLinks helper or by already carrying the status this
    // method sets below, so archiving twice yields the same error.
    if (XLinks.isArchived(xl) || "Documentation-Old".equals(xl.getStatus())) {
      // already archived, return an error
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.COMMENT_ARCHIVED);
      return;
    }

    // A null content role, or one without the "XRef-" prefix, falls through to the NOT_AN_XREF
    // error; for example "XRef-document" passes.
    if (xl.getContentRole() != null && xl.getContentRole().startsWith("XRef-")) {
      // Create XRef object
      XRef xref = new XRef(xl);
      // Get the source URI
      URI uri = xref.getSourceURI();
      // The XRef must belong to the requested URI
      if (!uri.getId().equals(req.getURI().getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.XREF_ON_DIFFERENT_URI);
        return;
      }

      // Set Archive status
      xl.setStatus("Documentation-Old");
      // Status-change and modified times come from two separate Date objects, so they may differ
      // slightly.
      xl.setStatusChangedDate(new Date());
      xl.setModifiedBy(req.getMember());
      xl.setModifiedDate(new Date());
      // Commit
      req.getTransaction().commitAndStart();

      // Inform changes manager
      ChangesManager.getInstance().modifyURI(db, uri, XLinkRule.getGroups(xl));

      // Return PSML
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("xref-archive");
      xref.xRefToPSML(xml, db, true);
      xml.closeElement();
      xml.flush();

    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.NOT_AN_XREF);
    }

  }

}
