/*
 * Exposes a group URI to the layout environment as a VarInstance holding its id, document path,
 * truncated URL, permission flags and sharing details as XML. The factory builds the base entries,
 * runs a view-URI permission check with a fresh Permissions object, then hands that object to
 * load. load publishes the flags and asks the universal printer for this group URI's sharing
 * details. Once put in a UIEnvironment under a name such as guri, the entries appear as guri.id,
 * guri.permissions.viewuri and so on.
 */
package com.obvavik.layout.env;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.PrintException;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.util.GroupURIs;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VarGroupURI extends VarInstance {

  /**
   * TODO figure out whether we really need that one.
   */
  private final Long guriid;

  private static final Logger LOGGER = LoggerFactory.getLogger(VarGroupURI.class);

  private VarGroupURI(GroupURI guri) {
    // Kept as a field as well as the id entry because loadSharing passes the numeric id to the
    // printer.
    this.guriid = guri.getId();
    put("id", Long.toString(guri.getId()));
    put("docpath", guri.getPath());
    // The URL is the rule's URI string passed through truncatePath.
    put("url", GroupURIs.truncatePath(GroupURIRule.getURIString(guri)));
  }

  public static VarGroupURI newVarGroupURI(GroupURI guri, Database db, HttpServletRequest req) throws InstantiationException {
    VarGroupURI var = new VarGroupURI(guri);
    Permissions permissions = new Permissions ();

    // load publishes the Permissions object that was passed to this check, so the flags reflect
    // whatever the check left in it.
    PermissionManager.check(req, db, permissions, new ViewURICheck(guri));
    var.load(permissions, db);
    return var;
  }

  private void load(Permissions permissions, Database db) {
    // With null permissions neither flags nor sharing details are added.
    if (permissions == null)
      return;

    // Each getter goes through the Boolean or Collection overload, so values are stored as text
    // such as true, false or null, or a list such as [a, b].
    put("permissions.addeditxlinks", permissions.getAddEditXLinks());
    put("permissions.addreleasexlinks", permissions.getAddReleaseXLinks());
    put("permissions.addxlinks", permissions.getAddXLinks());
    put("permissions.admindatabase", permissions.getAdminDatabase());
    put("permissions.adminsystem", permissions.getAdminSystem());
    put("permissions.approveallxlinks", permissions.getApproveAllXLinks());
    put("permissions.archiveallxlinks", permissions.getArchiveAllXLinks());
    put("permissions.archivegroup", permissions.getArchiveGroup());
    put("permissions.archiveuri", permissions.getArchiveURI());
    put("permissions.archivexlinks", permissions.getArchiveXLinks());
    put("permissions.deleteallxlinks", permissions.getDeleteAllXLinks());
    put("permissions.deletegroup", permissions.getDeleteGroup());
    put("permissions.deleteuri", permissions.getDeleteURI());
    put("permissions.deletexlinks", permissions.getDeleteXLinks());
    put("permissions.displaygroups", permissions.getDisplayGroups());
    put("permissions.editallxlinks", permissions.getEditAllXLinks());
    put("permissions.editgroup", permissions.getEditGroup());
    put("permissions.edituri", permissions.getEditURI());
    put("permissions.editxlinks", permissions.getEditXLinks());
    put("permissions.setgroups", permissions.getSetGroups());
    put("permissions.viewgroup", permissions.getViewGroup());
    put("permissions.viewmembers", permissions.getViewMembers());
    put("permissions.viewuri", permissions.getViewURI());

    loadSharing(permissions.getUserDetails(), db);
  }

  private void loadSharing(UserDetails userdetails, Database db) {
    UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
    try {
      // On a print failure the error is logged, and sharing-xml is still set to whatever the
      // printer holds.
      xml.writeGroupFolderSharingDetails(this.guriid, userdetails, db);
    } catch (PrintException ex) {
      LOGGER.error("Failed to output URI sharing details: ", ex);
    }
    put("sharing-xml", xml.toString());
  }

  /**
   * Stores the collection as its string representation.
   */
  private void put(String key, Collection<String> value) {
    // String.valueOf gives null for a null collection and the bracketed list form otherwise, e.g.
    // [a, b].
    put(key, String.valueOf(value));
  }

  @Override
  public String toString() {
    // Built from the id entry, so id 42 prints as [GURI:42].
    return "[GURI:"+get("id")+"]";
  }

}
