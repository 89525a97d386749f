/*
 * Serves a form for viewing and editing one group's settings and saves the posted changes. doGet
 * looks up the group by id or name, checks edit permission and renders it with its properties.
 * doPost validates the new name, the style owner and the project limit, then either deletes the
 * group or rewrites its fields and flag letters. handleProperties stores the posted "prop-"
 * parameters, and addProperties renders stored properties as escaped XML nodes. Each request opens
 * its own database and transaction, and closes the database in a finally block.
 */
package com.obvavik;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.util.Flags;
import com.obvavik.flint.IndexMaster;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles editing of groups.
 */
@Deprecated
@PublicAPI(ant=PublicAPI.Support.DEPRECATED, layout=PublicAPI.Support.DEPRECATED)
public final class EditGroups extends HttpServlet {

  private static final long serialVersionUID = -3710432164886254762L;

  /**
   * Error of style name owner.
   */
  private static final String INVALID_STYLEOWNER_MESSAGE = "Style owner cannot contain '.'";

  private static final String MAX_PROJECT_REACHED_MESSAGE =
      "Can't add more projects: You are currently using the maximum number of projects that you are licensed for."
          + " Please contact Example Vendor to increase your project limit.";

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // The request encoding only takes effect if it is set before any parameter is read, so it is
    // set first. It is skipped when the configured servlet API setting is "2.2" or the container
    // already has an encoding.
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    WebRequest wr = new WebRequest(req, res);

    String group_name = req.getParameter("group");
    // The id is optional here; when present it wins over the name at the lookup below, so the name
    // is used only when the id is missing.
    Long grp_id = wr.getLongParameter("grp", false);

    Database db = wr.getDatabase();
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Group grp = null;
      if (grp_id != null) grp = DatabaseQuery.getGroupById(db, grp_id);
      else grp = DatabaseQuery.getGroupByName(db, group_name);

      if (grp == null) {
        // The return still passes through the finally block, so the database is closed.
        res.sendError(404, "Group not found for id: " + grp_id + " or name: " + group_name);
        return;
      }

      Permissions perm = CustomFactory.getPermissions();
      // A failed permission check aborts the transaction and ends the request without rendering.
      if (!PermissionManager.check(req, res, db, perm, new EditGroupCheck(grp))) { tr.abort(); return; }
      res.setContentType("text/html");

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("admin", perm.getAdminSystem());
      addProperties(grp, db, tmpl);
      tmpl.addObject("group", grp, "GroupURIs/Host");
      tmpl.addObject("new", req.getParameter("new"));
      // The properties are added before resolve so the template can list both overridden and
      // default group properties.
      tmpl.resolve();

      tr.commit();

    // Catch database exception reported
    } catch (DatabaseException ex) {
      // Database failures become a 502 carrying the exception message, not a ServletException.
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      return;

    // Otherwise just abort transaction and send error
    } catch (Exception ex) {
      tr.abort();
      throw new ServletException("An unexpected error occurred.", ex);

    // Close database in all cases
    } finally {
      // Runs on every exit path, including the early returns for a missing group or a failed
      // permission check.
      db.close(); db = null;
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // Everything, including the early error responses, is wrapped so any exception that escapes
    // the inner handlers becomes a ServletException.
    try {
      if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }

      boolean deleted = false;

      WebRequest wr = new WebRequest(req, res);

      // The new name defaults to "" and is lowercased, so name comparisons and lookups below are
      // case-insensitive in effect.
      String group_name = wr.getParameter("name", "").toLowerCase();
      String style_owner = req.getParameter("ownerDirectory");
      // An empty or missing owner directory becomes null, which later clears the field; any other
      // value is lowercased. For example "Acme.Styles" becomes "acme.styles" and is rejected just
      // below.
      style_owner = ("".equals(style_owner) || style_owner == null)? null : style_owner.toLowerCase();
      if (style_owner != null && style_owner.indexOf('.') != -1) {
        res.sendError(400, INVALID_STYLEOWNER_MESSAGE);
        return;
      }

      // Unlike doGet, the id is required here, and the group is only looked up by id.
      long group_id = wr.getLongParameter("id", true);

      Database db = wr.getDatabase();
      if (db == null) return;

      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        Group grp = DatabaseQuery.getGroupById(db, group_id);
        if (grp == null) {
          res.sendError(404, "Group not found for id: " + req.getParameter("id"));
          return;
        }

        Permissions perm = CustomFactory.getPermissions();
        if (!PermissionManager.check(req, res, db, perm, new EditGroupCheck(grp))) { tr.abort(); return; }
        boolean admin = perm.getAdminSystem();

        // The name is validated only when it differs from the current one. An admin delete request
        // skips the check, so a group with an odd name can still be deleted.
        if (!grp.getName().equals(group_name)
          && !GroupRule.isValidGroupName(group_name) && (!"yes".equals(req.getParameter("delete")) || !admin)) {
          String errorMessage = "a group name cannot start with a number or end with \"-silent\" and" +
              " the only characters allowed are alphabetical characters, digits, \"-\", \"~\" and \"_\"";
          // The part before the first dash is tested against the reserved names, so "abc-def" is
          // checked as "abc". A reserved prefix replaces the generic message with a more specific
          // one.
          int dash = group_name.indexOf('-');
          String pjname = dash == -1? group_name : group_name.substring(0, dash);
          if (GroupRule.RESERVED_GROUP_NAMES.contains(pjname)) errorMessage = pjname + " is a reserved name";
          tr.abort();

          res.sendError(400, "Group name is invalid: " + errorMessage + ". Please click on Back and correct it.");
          return;
        }

        Group ngrp = DatabaseQuery.getGroupByName(db, group_name);
        // Another group already holding the requested name blocks the rename; a lookup that
        // returns the edited group itself is allowed.
        if (ngrp != null && ngrp != grp) {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("status", "error");
          tmpl.addObject("title", "Group name already in use");
          tmpl.addObject("message", "The name '" + group_name + "' is already being used by another group. ");
          tmpl.addObject("link", "javascript:history.back()");
          tmpl.addObject("linkLabel", "Back");
          tmpl.resolve();
          tr.abort();

          res.sendError(400, "Group name already in use: The name '" + group_name +
              "' is already being used by another group. ");
          return;
        }

        // The project limit applies only when a limit is configured, the form asks for the folder
        // flag, and the group does not have 'f' yet. Groups that already have it are never counted
        // against the limit again.
        String pr = GlobalSettings.get("projects", "unlimited");
        if (!"unlimited".equals(pr) && "yes".equals(req.getParameter("folder")) &&
            (grp.getFlags() == null || grp.getFlags().indexOf('f') == -1)) {
          int eval = 0;
          Group grpe = DatabaseQuery.getGroupByName(db, "obvavik_eval");
          // An existing "obvavik_eval" project adds one slot to the allowance.
          if (grpe != null && grpe.getFlags() != null && grpe.getFlags().indexOf('f') != -1) eval = 1;
          Collection<Group> grpc = DatabaseQuery.getAllNonArchivedProjects(db);
          // A non-numeric setting gives a limit of 0. For example with "5", an eval project
          // present (eval 1) and 5 non-archived projects, 5 + 1 > 6 is false and the change is
          // allowed; with 6 projects, 7 > 6 sends 402.
          int maxProjectsAllowed = pr.matches("\\d+") ? Integer.parseInt(pr) : 0;

          if (grpc.size() + 1 > maxProjectsAllowed + eval) {
            res.sendError(402, MAX_PROJECT_REACHED_MESSAGE);
            tr.abort();
            return;
          }
        }

        // Deleting needs both the delete parameter and admin rights; without admin rights the
        // request falls through to a normal update.
        if ("yes".equals(req.getParameter("delete")) && admin) {
          Iterator<GroupURI> guris = grp.getGroupURIs();
          // Deletion is refused with 409 while the group still has any group URI.
          if (guris.hasNext()) {
            String msg = "Group folders must be deleted first: Before the group '" + grp.getName() +
                "' can be deleted it's group folders must be deleted. " +
                "To do this select 'Groups > Group Folders'.";
            res.sendError(409, msg);
            tr.abort();
            return;
          }

          // The group's link records are deleted before the group itself.
          Iterator<GroupForXLink> gfxi = DatabaseQuery.getGroupForXLinksByGroup(db, grp).iterator();

          while (gfxi.hasNext()) {
            GroupForXLink gfx = gfxi.next();
            gfx.delete(db);
          }

          grp.delete(db);
          deleted = true;

        // Not deleting
        } else {
          // Description, message and abbreviation are taken as posted, so a missing parameter sets
          // them to null; an empty URL is stored as null.
          grp.setDescription(req.getParameter("description"));
          grp.setMessage(req.getParameter("message"));
          grp.setHomeURL(!"".equals(req.getParameter("url"))? req.getParameter("url") : null);
          grp.setAbbreviation(req.getParameter("abbreviation"));

          String flags = grp.getFlags();

          // Each pair of related flags is kept exclusive: 'r' for "moderated", 'c' for
          // "confirmed", and neither for any other value.
          if ("moderated".equals(req.getParameter("register"))) {
            flags = Flags.add(flags, 'r');
            flags = Flags.remove(flags, 'c');
          } else if ("confirmed".equals(req.getParameter("register"))) {
            flags = Flags.add(flags, 'c');
            flags = Flags.remove(flags, 'r');
          } else {
            flags = Flags.remove(flags, 'c');
            flags = Flags.remove(flags, 'r');
          }

          // 't' is set only for the "Contributor" member role.
          if ("Contributor".equals(req.getParameter("memberRole"))) flags = Flags.add(flags, 't');
          else flags = Flags.remove(flags, 't');

          // 'n' for "None" and 'i' for "Daily" exclude each other; any other value clears both.
          if ("None".equals(req.getParameter("memberNotify"))) {
            flags = Flags.add(flags, 'n');
            flags = Flags.remove(flags, 'i');
          } else if ("Daily".equals(req.getParameter("memberNotify"))) {
            flags = Flags.add(flags, 'i');
            flags = Flags.remove(flags, 'n');
          } else {
            flags = Flags.remove(flags, 'n');
            flags = Flags.remove(flags, 'i');
          }

          // 'd' mirrors the archived checkbox.
          if ("yes".equals(req.getParameter("archived"))) flags = Flags.add(flags, 'd');
          else flags = Flags.remove(flags, 'd');

          // 'a' for "Public" and 'o' for "Contributor" exclude each other; any other value clears
          // both.
          if ("Public".equals(req.getParameter("addBy"))) {
            flags = Flags.add(flags, 'a');
            flags = Flags.remove(flags, 'o');
          } else if ("Contributor".equals(req.getParameter("addBy"))) {
            flags = Flags.add(flags, 'o');
            flags = Flags.remove(flags, 'a');
          } else {
            flags = Flags.remove(flags, 'a');
            flags = Flags.remove(flags, 'o');
          }

          // This flag is inverted: 'e' is removed when emailModerated is "yes" and added
          // otherwise.
          if ("yes".equals(req.getParameter("emailModerated")))  flags = Flags.remove(flags, 'e');
          else flags = Flags.add(flags, 'e');

          if ("yes".equals(req.getParameter("allModerated")))  flags = Flags.add(flags, 'g');
          else flags = Flags.remove(flags, 'g');

          if ("yes".equals(req.getParameter("common")))  flags = Flags.add(flags, 'm');
          else flags = Flags.remove(flags, 'm');

          // Handle group properties
          flags = handleProperties(req, flags, grp, db, tr);

          // Only admins can rename the group or change its control group, form, owner, style
          // owner, format and the 'p', 'f' and 's' flags. For others these fields keep their
          // stored values.
          if (admin) {
            grp.setName(group_name);
            String control = req.getParameter("control");
            grp.setControlGroupName(!"".equals(control) && control != null ? control.toLowerCase() : null);
            grp.setDetailsForm(!"".equals(req.getParameter("detailsForm")) ? req.getParameter("detailsForm") : null);
            grp.setOwner(!"".equals(req.getParameter("owner"))? req.getParameter("owner") : null);
            grp.setOwnerDirectory(style_owner);
            grp.setSiteFormat(!"".equals(req.getParameter("format"))? req.getParameter("format") : null);

            if ("yes".equals(req.getParameter("public")))  flags = Flags.add(flags, 'p');
            else flags = Flags.remove(flags, 'p');

            if ("yes".equals(req.getParameter("folder"))) flags = Flags.add(flags, 'f');
            else flags = Flags.remove(flags, 'f');

            if ("yes".equals(req.getParameter("css"))) flags = Flags.add(flags, 's');
            else flags = Flags.remove(flags, 's');
          }

          // All flag changes are built on a local string and written to the group in one call.
          grp.setFlags(flags);
        }

        SecurityUtils.updateUserDetails(req);

        String redirect = req.getParameter("redirect");

        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          // The template gets the group and its properties only if it was not deleted, since a
          // deleted group has nothing left to show.
          tmpl.addObject("admin", Boolean.valueOf(admin));
          tmpl.addObject("redirect", redirect);
          if (!deleted) {
            tmpl.addObject("group", grp);
            addProperties(grp, db, tmpl);
          }
          tmpl.addObject("changesSaved", Boolean.valueOf(true));
          tmpl.addObject("deleted", Boolean.valueOf(deleted));
          tmpl.resolve();

        // then close stream
        } finally {
          // Closes the writer and commits the transaction whether template resolution succeeded or
          // threw.
          out.close();
          tr.commit();
        }

      // Catch database exception reported
      } catch (DatabaseException ex) {
        // Database failures become a 502 with the exception message; other exceptions abort and
        // are rethrown.
        res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
        return;

      // Otherwise just abort transaction and send error
      } catch (Exception ex) {
        tr.abort();
        throw new ServletException("An unexpected error occurred.", ex);

      // Close database in all cases
      } finally {
        db.close(); db = null;
      }
    } catch (Exception ex) {
      throw new ServletException("An unexpected error occurred.", ex);
    }
  }

  /**
   * Add group properties to be processed into the template.
   *
   * @param grp   the group
   * @param db    the database
   * @param tmpl  the template
   *
   * @throws IOException  if thrown while parsing properties
   */
  private void addProperties(Group grp, Database db, XTemplate tmpl) throws IOException, QueryFailedException {
    // Group (project) properties

    StringBuilder xml = new StringBuilder();
    // Overridden properties are emitted first without a default attribute. Names are escaped for
    // the single-quoted attribute and values as XML text.
    Properties props = GroupProperties.getOverwritten(db, grp);
    Enumeration<?> prop = props.propertyNames();
    while (prop.hasMoreElements()) {
      String name = (String) prop.nextElement();
      xml.append("<groupproperty name='").append(toAttributeValue(name))
        .append("'>").append(RuleUtils.makeXMLSafe((String)props.get(name)))
        .append("</groupproperty>");
    }

    Properties all_props = GroupProperties.get(db, grp);
    prop = all_props.propertyNames();
    while (prop.hasMoreElements()) {
      String name = (String) prop.nextElement();
      // Properties from the full set that are not overridden are emitted with default='true', and
      // a null value is written as empty text. For example, with overrides {a} and full set {a,
      // b}, only b is added here.
      if (props.getProperty(name) == null) {
        String value = all_props.getProperty(name);
        if (value == null) value = "";
        xml.append("<groupproperty name='").append(toAttributeValue(name))
          .append("' default='true'>")
          .append(RuleUtils.makeXMLSafe(value))
          .append("</groupproperty>");
      }
    }

    XTemplateNode node = new XTemplateNode();
    node.setName("groupproperties");
    // The text is already escaped, so the template must not escape it again.
    node.setMakeSafe(false);
    node.setObject(xml.toString());
    tmpl.addObject("groupproperties", node);

    // Project propertiees

    Properties pp = GroupProperties.getProject(db, grp);
    StringBuilder pxml = new StringBuilder();
    // Project properties are emitted with no default marker; each value goes through toString, so
    // a null value there would throw.
    for (Map.Entry<Object, Object> property : pp.entrySet()) {
      pxml.append("<projectproperty name='").append(toAttributeValue(String.valueOf(property.getKey())));
      pxml.append("'>");
      pxml.append(RuleUtils.makeXMLSafe(property.getValue().toString()));
      pxml.append("</projectproperty>");
    }

    XTemplateNode pnode = new XTemplateNode();
    pnode.setName("projectproperties");
    pnode.setMakeSafe(false);
    pnode.setObject(pxml.toString());
    tmpl.addObject("projectproperties", pnode);
  }

  /**
   * Escape a value for use in a single-quoted XML attribute.
   *
   * @param value the value to escape
   *
   * @return the escaped value
   */
  private static String toAttributeValue(String value) {
    if (value == null) return "";
    // makeXMLSafe leaves apostrophes as they are, so they are replaced here. Otherwise a name
    // containing "'" would end the single-quoted attribute early.
    return RuleUtils.makeXMLSafe(value).replace("'", "&apos;");
  }

  /**
   * Update the group properties and notify document index if necessary.
   *
   * @param req     the request
   * @param flags   the flags
   * @param grp     the group
   * @param db      the database
   * @param tr      the transaction
   *
   * @return the updated flags
   *
   * @throws IOException          if thrown while reading or updating properties
   * @throws DatabaseException    if thrown by the database
   */
  private String handleProperties(HttpServletRequest req, String flags, Group grp, Database db, Transaction tr)
      throws IOException, DatabaseException {

    // Only parameters starting with "prop-" are properties. A name and its "-default" twin both
    // map to the same property, so it may be visited twice with the same result.
    Enumeration<?> pnames = req.getParameterNames();
    Properties current_props = null;
    Properties new_props = new Properties();
    boolean update_properties = false;
    while (pnames.hasMoreElements()) {

      String pname = (String)pnames.nextElement();
      if (!pname.startsWith("prop-")) continue;
      // Strips the 8-character "-default" suffix. For example "prop-color-default" becomes
      // "prop-color", giving the property name "color".
      if (pname.endsWith("-default")) pname = pname.substring(0, pname.length() - 8);

      String prop_name = pname.substring(5);
      String prop_value = req.getParameter(pname);
      // A "yes" default checkbox discards the posted value, so the property falls back to its
      // default and is left out of new_props.
      if ("yes".equals(req.getParameter(pname + "-default"))) prop_value = null;

      // The stored overrides are loaded lazily, once, and only if at least one property parameter
      // is present.
      if (current_props == null) current_props = GroupProperties.getOverwritten(db, grp);
      // A change is any difference between stored and posted values, including a value added or
      // removed. A missing and a null value count as equal.
      boolean prop_changed = current_props.getProperty(prop_name) != null && prop_value == null ||
      current_props.getProperty(prop_name) == null && prop_value != null ||
      current_props.getProperty(prop_name) != null && prop_value != null &&
          !current_props.getProperty(prop_name).equals(prop_value);
      if (prop_changed) update_properties = true;

      if (prop_value != null) new_props.put(prop_name, prop_value);
    }

    // Properties have changed
    if (update_properties) {
      // With no overrides left, the property set is removed and 'v' is cleared; otherwise
      // new_props, holding only the submitted non-default values, is stored and 'v' is set.
      if (new_props.isEmpty()) {
        flags = Flags.remove(flags, 'v');
        GroupProperties.remove(db, grp);
      }
      else {
        flags = Flags.add(flags, 'v');
        GroupProperties.set(db, grp, new_props);
      }
      // The index reloads the group's properties only when something changed.
      IndexMaster.getInstance().reloadGroupProperties(grp, db);
    }

    return flags;
  }

  @Override
  public String getServletInfo() {
    return "Handles editing of groups.";
  }

}
