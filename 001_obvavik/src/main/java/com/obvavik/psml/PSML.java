package com.obvavik.psml;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

/**
 * Sharing of the edits of PSML documents: an edit (a "Documentation" XLink on the locator of a fragment) is shared
 * as a new published edit of the group titled "Share ...", and the earlier edits of the fragment become
 * "Documentation-Old".
 */
public final class PSML {

  private PSML() {
  }

  /**
   * @param loc          The locator of the fragment
   * @param group        The group
   * @param lastModified The date of the fragment the client edited (ISO 8601), <code>null</code> for no check
   * @param db           The database
   * @param res          Gets the error when they clash
   * @return whether the fragment has a shared edit after that date (the error is set).
   * @throws DatabaseException If its edits cannot be read
   */
  public static boolean editClash(Locator loc, Group group, String lastModified, Database db, GeneratorResponse res)
      throws DatabaseException {
    if (lastModified == null || lastModified.isEmpty()) return false;
    Date date;
    try {
      date = ISO8601.parseAuto(lastModified);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid lastmodified date: " + lastModified);
      return true;
    }
    for (LocatorForXLink link : loc.getXLinksForLocatorCol(null)) {
      XLink xl = link.getXLink();
      if ("Documentation".equals(xl.getContentRole()) && !"Documentation-Old".equals(xl.getStatus())
          && XLinkRule.belongsToGroup(xl, group) && xl.getDate() != null && xl.getDate().after(date)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "The fragment " + loc.getFragment() + " was changed since " + lastModified);
        return true;
      }
    }
    return false;
  }

  /**
   * Shares an edit of a fragment with the group.
   *
   * @param res      The response (unused: sharing has no error of its own)
   * @param db       The database
   * @param uri      The document
   * @param fragment The fragment
   * @param edit     The edit
   * @param group    The group
   * @param member   The member who shares it
   * @return the editor, with its status and the groups of the shared edit.
   * @throws DatabaseException If it cannot be stored
   */
  public static FragmentEditor shareEdit(GeneratorResponse res, Database db, URI uri, String fragment, XLink edit,
      Group group, Member member) throws DatabaseException {
    FragmentEditor editor = new FragmentEditor();
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
    for (LocatorForXLink link : loc.getXLinksForLocatorCol(null)) {
      XLink xl = link.getXLink();
      if (xl.getContentRole() != null && xl.getContentRole().startsWith("Documentation") && xl != edit) xl.setStatus("Documentation-Old");
    }
    XLink shared = XLink.create(db);
    shared.setContentRole("Documentation");
    shared.setContentTitle("Share " + (edit.getContentTitle() != null ? edit.getContentTitle() : fragment));
    shared.setMember(member);
    shared.setDate(new Date());
    XLinkRule.copyContents(db, edit, shared);
    shared = shared.insert(db);
    XLinkRule.addGroups(db, shared, Arrays.asList(group));
    XLinkRule.addXLink(db, shared, uri, fragment, null);
    edit.setStatus("Documentation-Old");
    uri.setLastModified(new Date(shared.getDate().getTime()));
    editor.getEditGroups().add(group);
    return editor;
  }

  /**
   * Records as modified the document and the targets of its cross-references changed since a date.
   *
   * @param db               The database
   * @param uri              The document
   * @param editor           The editor of the shared edit
   * @param loc              The locator of the fragment (unused: the whole document is recorded)
   * @param group            The group
   * @param previousModified The date of the document before sharing
   * @param reason           Why (names the batch)
   * @throws DatabaseException If the cross-references cannot be read
   */
  public static void indexFragmentAndTargetURIs(Database db, URI uri, FragmentEditor editor, Locator loc, Group group,
      Date previousModified, String reason) throws DatabaseException {
    ChangesManager changes = ChangesManager.getInstance();
    String batch = reason + " " + uri.getDecodedPath();
    changes.startBatch(db, batch);
    changes.modifyURI(db, batch, uri, editor.getEditGroups());
    for (XLink xl : DatabaseQuery.getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(db, uri, group, null,
        previousModified, true, false, 1, -1)) {
      changes.modifyURI(db, batch, new XRef(xl).getTargetURI(), XLinkRule.getGroups(xl));
    }
    changes.completeBatch(db, batch);
  }

}
