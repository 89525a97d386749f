/*
 * Handles a GET request that shows the form for accepting an XLink, using one database
 * transaction. It first finds the target URI. That is either the general-discussion URI of the
 * group given by `grp`, or the URI that contains the given uri, reply or xlink ids. It then loads
 * the link and checks edit permission. It turns away links that are already accepted and replies
 * to themselves with a message page. Otherwise it renders the form with the link, the groups it
 * may be added to, contributors who can be assigned, and the placement asked for. The transaction
 * commits only after the form renders.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays a form for accepting an XLink. <br>
 *  After determining if the user has permission to edit this link
 *  this servlet displays a form with available options, but does
 *  not accept the link.
 *   <b>Params:</b>
 *   <table>
 *   <tbody><tr><td>xl:</td><td>Id of link to modify</td></tr>
 *   <tr><td>uri:</td><td>Id of Uri to add link under</td></tr>
 *   <tr><td>reply:</td><td>Id of xlink this is a reply to</td></tr>
 *   </tbody>
 *  </table>
 */
@PublicAPI(
    ant    = PublicAPI.Support.UNSUPPORTED,
    layout = PublicAPI.Support.SUPPORTED)
public final class AcceptForm extends HttpServlet {

  /** Unique ID used for serialization. */
  private static final long serialVersionUID = 2051159537250689176L;

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    // Set the request encoding unless running on servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      // The encoding is only set when the client declared none, and it has to be set before any
      // parameter is read to affect how they are decoded.
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }

    // `xl` is required: if it is missing or not a number, a NumberFormatException is thrown here,
    // before the database is obtained and outside the try block.
    Long xlink_id       = Long.parseLong(req.getParameter("xl"));
    String new_loc_frag = req.getParameter("loc");
    // `uri`, `reply` and `grp` are optional and become null when absent, but a value that is
    // present and not numeric, even an empty one, throws.
    Long new_uri_id     = (req.getParameter("uri")   != null) ? Long.valueOf(req.getParameter("uri"))   : null;
    Long new_reply_to_id= (req.getParameter("reply") != null) ? Long.valueOf(req.getParameter("reply")) : null;
    Long new_grp_id     = (req.getParameter("grp")   != null) ? Long.valueOf(req.getParameter("grp"))   : null;
    // An empty `loc` is turned into null, so the template gets no fragment rather than an empty
    // one.
    if("".equals(new_loc_frag)) new_loc_frag = null;

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      URI uri = null;
      // `grp` overrides `uri`: the group's discussion URI replaces the requested URI id, and the
      // fragment is forced to "default" whatever `loc` held. The reply id is kept.
      if (new_grp_id != null) {
        Group grp = DatabaseQuery.getGroupById(db, new_grp_id);
        if (grp == null) throw new DatabaseException("Group id: "+new_grp_id+" Not found.");
        uri = URIRule.getURIForGeneralDiscussion(db, tr, grp);
        new_uri_id = uri.getId();
        new_loc_frag = "default";
      }
      else {
        uri = URIRule.getContainingURI(db, new_uri_id, new_reply_to_id, xlink_id);
      }
      XLink xl = DatabaseQuery.getXLinkById(db, xlink_id);
      if (xl == null) throw new DatabaseException("XLinkId not found: "+xlink_id);

      // Check user permissions
      Permissions perm = CustomFactory.getPermissions();
      // On a failed check, the transaction is aborted and nothing more is written here.
      if (!PermissionManager.check(req, res, db, perm, new EditXLinkCheck(uri, xl))) {
        tr.abort();
        return;
      }

      String move = req.getParameter("move");
      // A link that is already accepted reaches the form only when `move` is exactly "true". If
      // `move` is absent or holds any other value, the error page is shown.
      if (xl.getAccepted() && !"true".equals(move)) {
         // Already accepted
         XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
         tmpl.addObject("title", "Comment Already Accepted");
         tmpl.addObject("status", "error");
         tmpl.addObject("message", "This comment has already been accepted.");
         tmpl.resolve(Settings.messagePage);
         tr.abort();
         return;
      }
      
      // When the reply id is null, Long.equals returns false, so this only catches an explicit
      // `reply` equal to `xl`.
      if (xl.getId().equals(new_reply_to_id)) {
        // Trying to accept into itself
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Comment cannot be a reply to itself");
        tmpl.addObject("status", "error");
        tmpl.addObject("message", "Please choose another Insert location.");
        tmpl.resolve(Settings.messagePage);
        tr.abort();
        return;
      }

      // The same group collection also picks the contributors who can be assigned further down.
      Collection<Group> grpc = GroupRule.getGroupsByNames(db,perm.getAddGroups());

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, db, uri));
      tmpl.addObject("XLink", xl, "Member | AssignedTo | Contents | GroupsForXLink/Group",false);
      if (xl.getMember() != null)     tmpl.addObject("memberemail", xl.getMember().getEmail());
      if (xl.getAuthorEmail() != null)  tmpl.addObject("authoremail", xl.getAuthorEmail());
      tmpl.addObject("addGroups", grpc.iterator());
      tmpl.addObject("uriType", URIRule.getContentType(uri));
      tmpl.addObject("newURIId",            new_uri_id);
      tmpl.addObject("newLocatorFragment",  new_loc_frag);
      tmpl.addObject("newReplyToId",        new_reply_to_id);
      tmpl.addObject("permissions",         perm);        // Permissions
      tmpl.addObject("assignMembers",       MemberRule.getContributorsForGroups(db, grpc).iterator());
      // True when the link already has reply-to entries or a reply target was requested. For
      // example, a link with no replies and reply=5 gives true.
      tmpl.addObject("isreply",
              Boolean.valueOf(Boolean.valueOf(xl.getReplyTos().hasNext()).booleanValue() || new_reply_to_id != null)); // True/False
      tmpl.addObject("move", move);
      tmpl.resolve();
      // The commit comes after resolve, so a failure while rendering is caught below and aborts
      // instead.
      tr.commit();
    } catch(StartTransactionException ex) {
      // begin() failed here, so there is no transaction to abort.
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (DatabaseException ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (Exception ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());
    } finally {
      // Closing the DB Connection is crucial. Even if there's an exception thrown
      // the database connection must be closed.
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Displays a form for accepting an XLink.";
  }
}
