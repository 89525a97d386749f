package com.obvavik;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLStringWriter;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * The service the publisher's security filter asks whether a member belongs to a group:
 * <code>/service/groups/[group]/members/[member ID or username]/details</code>.
 *
 * <p>For a logged-in user, it answers the membership as XML (200), or 403 when the member is not in the
 * group (or its membership is deleted), or 404 when the group or the member is unknown; without a
 * logged-in user, 401.
 */
public final class MemberDetailsService extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().split("/");
    // "", group, "members", member, "details"
    if (path.length != 5 || !"members".equals(path[2]) || !"details".equals(path[4])) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    if (SecurityUtils.getAuthenticatedMemberId(req) == null) {
      res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getMessage());
      return;
    }
    try {
      Group group = DatabaseQuery.getGroupByName(db, path[1]);
      Member member = path[3].matches("\\d+") ? DatabaseQuery.getMemberById(db, Long.valueOf(path[3]))
          : DatabaseQuery.getMemberByUsername(db, path[3]);
      if (group == null || member == null) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
      if (mfg == null || MemberForGroupRule.isDeletedMember(mfg)) {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      XMLStringWriter xml = new XMLStringWriter(false);
      xml.openElement("membership");
      xml.attribute("id", mfg.getId().toString());
      xml.attribute("group", group.getName());
      xml.attribute("member", member.getUsername());
      xml.closeElement();
      res.setContentType("application/xml;charset=utf-8");
      res.getWriter().write(xml.toString());
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    } finally {
      db.close();
    }
  }
}
