/*
 * Serves one group's member list to a template. First, getPermissionCheck resolves the grpId
 * parameter to a Group and returns a view-members check for it. Then updateXTemplate loads that
 * group again, pages through its members in alphabetical order and wraps each member in a template
 * node. Each node carries the member object, an email child only for listed members, and the
 * detail fields that the group's details form allows. The group, the node iterator and the
 * permissions object are added to the template under fixed keys.
 */
package com.obvavik.review;

import com.obvavik.PublicAPI;
import com.obvavik.utils.TemplateServlet;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionException;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default member list for an review
 *
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class MemberList extends TemplateServlet {

  /**
   * Serialization version.
   */
  private static final long serialVersionUID = 2628831788069523387L;

  /**
   * Default maximum number of list members to return
   */
  private static final long DEFAULT_MAX_NB = 1000L;
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getXslPath() {
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(HttpServletRequest req, Database db) throws PermissionException {
    // grpId must be a decimal number; a missing or non-numeric value makes parseLong throw
    // NumberFormatException, which is not turned into a PermissionException.
    Long grp_id = Long.parseLong(req.getParameter("grpId"));
    Group listGroup;
    try {
      listGroup = DatabaseQuery.getGroupById(db, grp_id);
    } catch (QueryFailedException ex) {
      throw new PermissionException(ex);
    }
    // An unknown id also fails here instead of producing a check.
    if (listGroup == null)
      throw new PermissionException("grpId=" + grp_id + " not found");
    return new ViewMembersCheck(listGroup);
  }

   /**
   * Build list of group members details
   *
   * @param req  the servlet request object
   * @param res  the servlet response object
   * @param db   the database connection object
   * @param tr   the database transaction object
   * @param perm access permissions
   * @param tmpl the template object
   *
   * @throws com.weborganic.db.DatabaseException    if the group cannot be found or a query fails
   */
  @Override
  public void updateXTemplate(HttpServletRequest req, HttpServletResponse res,
                              Database db, Transaction tr, Permissions perm, XTemplate tmpl)
          throws Exception {
    WebRequest wreq = new WebRequest(req, res);
    // page defaults to 1 and pagesize to DEFAULT_MAX_NB (1000) when absent; both Long values are
    // narrowed to int.
    int page = wreq.getLongParameter("page", false, 1L).intValue();
    int pagesize = wreq.getLongParameter("pagesize", false, DEFAULT_MAX_NB).intValue();
    // On a parameter error the method returns before anything is added to the template.
    if (wreq.hasError()) return;

    Long grp_id = Long.parseLong(req.getParameter("grpId"));
    // The group is looked up again, separately from getPermissionCheck; here an unknown id raises
    // DatabaseException.
    Group listGroup = DatabaseQuery.getGroupById(db, grp_id);
    if (listGroup == null) throw new DatabaseException("grpId=" + grp_id + " not found");
    
    Iterator<MemberForGroup> grp_memi = DatabaseQuery.getMembersForGroupByGroupIdAlpha(db, page, pagesize, listGroup.getId());
    int list = 0;
    // list stays 0 when the group has no details form or its properties lack "listed". For
    // example, listed=3 gives 3, which is passed to addAllowedDetailsFields for every member. A
    // non-integer value makes parseInt throw.
    if (listGroup.getDetailsForm()!=null) {
      Properties props = MemberGroupDetailsRule.getFormProperties(listGroup);
      list = (props != null && props.containsKey("listed"))? Integer.parseInt(props.getProperty("listed")) : 0;
    }
    List<XTemplateNode> grp_mems = new ArrayList<>();
    while (grp_memi.hasNext()) {
      MemberForGroup mfg = grp_memi.next();
      XTemplateNode mfg_node = new XTemplateNode();
      mfg_node.setObject(mfg);
      mfg_node.setXpath("Member | Moderator");
      // The email is added only for members whose listed flag is set.
      if (mfg.getListed()) {
        XTemplateNode dnode = new XTemplateNode();
        dnode.setName("email");
        dnode.setObject(mfg.getMember().getEmail());
        mfg_node.addChild(dnode);
      }
      MemberGroupDetails mgd = mfg.getMemberGroupDetails();
      MemberGroupDetailsRule.addAllowedDetailsFields(mgd, mfg_node, list);
      grp_mems.add(mfg_node);
    }

    tmpl.addObject("group", listGroup);
    // The nodes are gathered in a list first and then handed over as an iterator.
    tmpl.addObject("groupMembers", grp_mems.iterator());
    tmpl.addObject("permissions", perm);
  }
}
