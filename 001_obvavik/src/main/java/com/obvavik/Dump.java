/*
 * Serves an admin page that copies the database into a UTF-8 file of SQL insert statements, or
 * replays such a file into the database. doGet renders the form. doPost reads the form fields and
 * opens a JDBC connection, then either calls dumpTable once per table or reads the file statement
 * by statement and executes each one. doPost stores the response, writer, connection and dump
 * writer in instance fields that dumpTable reads, so dumpTable works only while doPost has set
 * them. Both request methods are synchronized, which keeps one request at a time on those fields.
 * Both paths refuse to run unless the adminEnable template setting contains admin-database.
 */
package com.obvavik;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.util.RuleUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <p>This servlet can be used to dump the database to a file, or load the database
* from a file.
*/
@PublicAPI(ant=PublicAPI.Support.UNSUPPORTED,
           layout=PublicAPI.Support.UNSUPPORTED)
public final class Dump extends HttpServlet {

  /**
   * As per Java guidelines.
   */
  private static final long serialVersionUID = -5291418354723858378L;

  /**
   * The logger to use.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Dump.class);

// class variables ---------------------------------------------------------------------------

  private OutputStreamWriter dump;
  /**
   * Opened by doPost from the DBURL setting and the submitted credentials, used by dumpTable, and
   * closed in doPost's finally block.
   */
  private Connection con;
  /**
   * Set by doPost so that dumpTable can flush progress to the client after each table.
   */
  private HttpServletResponse res;
  /**
   * Set only by doPost; doGet writes through a local writer of the same name instead.
   */
  private PrintWriter out;

// servlet methods ---------------------------------------------------------------------------

  /**
   * Display the form.
   */
  @Override
  public synchronized void doGet(HttpServletRequest req, HttpServletResponse response)
                    throws ServletException, IOException {

    res = response;
    // Servlet API 2.2 has no setCharacterEncoding, so parameters are forced to UTF-8 only when
    // another API level is configured and the client sent no encoding.
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();
// check to see if we can process admin requests ----------------------------------------------
    if (TemplateConstants.get("adminEnable", "").indexOf("admin-database") == -1) {
      // A missing adminEnable setting defaults to an empty string, so the page is denied unless
      // the setting lists admin-database.
      out.println("<HTML><HEAD></HEAD><BODY>Access Denied</BODY></HTML>");
      return;
    }
    out.println("<HTML><HEAD>");
    out.println("<TITLE>" + "ObvaVik Database Dump");
    out.println("</TITLE></HEAD><BODY>");
    out.println("<H1>ObvaVik Database Dump</H1>");
    out.println("<P><B>WARNING: Only perform a load on a completely empty database, " +
                "otherwise the database will be corrupted.</B></P>");
    out.println("<P><B>Current database:</B> " + DatabaseSettings.get("DBURL") + "</P>");
    // The form posts back to this servlet under the configured servlet prefix; its action, target,
    // projects, path, username and password fields are the parameters doPost reads.
    out.println("<form method=\"POST\" action=\"" + TemplateConstants.get("servletPrefix") +
                           "/com.obvavik.Dump" + "\">");
    out.println("  <p><b>Action: <input type=\"radio\" value=\"dump\" name=\"action\" " +
                       "checked /> Dump");
    out.println("  <input type=\"radio\" value=\"load\" name=\"action\" /> Load</b></p>");
    out.println("  <P><B>NOTE: The setting dbload=true should be added to global.properties " +
                       "before doing ObvaVik Setup.</B></P>");
    // No target is checked by default; a missing target takes the same code paths as Oracle in
    // both dumpTable and the load branch.
    out.println("  <p><b>Target: <input type=\"radio\" value=\"SQLServer\" name=\"target\" /> SQLServer");
    out.println("  <input type=\"radio\" value=\"Oracle\" name=\"target\" /> Oracle");
    out.println("  <input type=\"radio\" value=\"MySQL\" name=\"target\" /> MySQL</b></p>");
    out.println("  <P><B>NOTE: Unicode characters my be converted to '?' for SQLServer target.</B></P>");
    out.println("  <p><b>Project Name(s), comma separated (optional):</b>" +
                       " <input type=\"text\" name=\"projects\" size=\"30\"></p>");
    out.println("  <p><b>Path:</b> <input type=\"text\" name=\"path\" size=\"60\"></p>");
    out.println("  <p><b>DB Username: </b><input type=\"text\" name=\"username\" size=\"20\"></p>");
    out.println("  <p><b>DB Password: </b><input type=\"password\" name=\"password\" size=\"20\"></p>");
    out.println("  <p><input type=\"submit\" value=\"Submit\" name=\"submit\"></p>");
    out.println("</form>");
    out.println("</BODY></HTML>");
    out.close();
  }

  /**
   * Dump or load database from path.
   */
  @Override
  public synchronized void doPost(HttpServletRequest req, HttpServletResponse response)
                     throws ServletException, IOException {

    res = response;
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }
    String path = req.getParameter("path");
    String action = req.getParameter("action");
    String target = req.getParameter("target");
    String projects = req.getParameter("projects");

    res.setContentType("text/html");
    // Kept in the field so that dumpTable writes its progress to the same page.
    out = res.getWriter();
// check to see if we can process admin requests ----------------------------------------------
    if (TemplateConstants.get("adminEnable", "").indexOf("admin-database") == -1) {
      out.println("<HTML><HEAD></HEAD><BODY>Access Denied</BODY></HTML>");
      return;
    }
// continue with operation --------------------------------------------------------------------
    out.println("<HTML><HEAD><TITLE>");
    out.println("ObvaVik Database Dump");
    out.println("</TITLE></HEAD><BODY>");
    // Flushing the header before the long-running work lets the browser start showing the progress
    // lines written below.
    out.flush();
    res.flushBuffer();
    // Shared by the group lookups of a project dump and, created lazily, by every statement of a
    // load.
    Statement statement = null;
    // table and id track the last statement parsed by a load, so the catch block can report where
    // it failed; a dump leaves both null.
    String table = null;
    String id = null;
    try {
      String username = req.getParameter("username");
      String password = req.getParameter("password");
      // An empty password stops the request before connecting, and the message reaches the page
      // through the catch block.
      if ("".equals(password)) {
        throw new Exception("Password required");
      }
// set up the Connection ----------------------------------------------------------------------
      Class.forName(DatabaseSettings.get("DBDriver")).newInstance();
      // Loading the DBDriver class first registers it with DriverManager, which then resolves
      // DBURL with the submitted credentials.
      con = DriverManager.getConnection(DatabaseSettings.get("DBURL"), username, password);
      if ("dump".equals(action)) {
        LOGGER.info("Started Dump.");
        // The file at the submitted server-side path is created or overwritten and written as
        // UTF-8, the encoding the load branch reads back.
        dump = new OutputStreamWriter(new FileOutputStream(new File(path)), "UTF-8");
        // With project names, only rows reachable from the matching groups are dumped; otherwise
        // every listed table is dumped whole.
        if (projects != null && !"".equals(projects)) {
          String grp_ids = "";
          statement = con.createStatement();
          StringTokenizer pt = new StringTokenizer(projects, ",");
          while (pt.hasMoreTokens()) {
            // Each name is trimmed, lower-cased, and matched both exactly and as a prefix followed
            // by a hyphen, so "Alpha, beta" selects groups alpha, alpha-docs and beta.
            String project = pt.nextToken().trim().toLowerCase();
// get group --------------------------------------------------------------------------------
            PreparedStatement query = con.prepareStatement(
                "select distinct GroupID,GroupName from DGROUP where GroupName=?");
            query.setString(1, project);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
              String grp_id = rs.getString(1);
              String grp_name = rs.getString(2);
              // Ids accumulate with a leading comma, for example ",3,7", which the later
              // substring(1) strips.
              grp_ids = grp_ids + "," + grp_id;
              out.println("<br>Group: " + grp_id + " - " + grp_name);
            }
            query.close();
// get subgroups ----------------------------------------------------------------------------
            query = con.prepareStatement(
                "select distinct GroupID,GroupName from DGROUP where GroupName like ?");
            query.setString(1, project + "-%");
            rs = query.executeQuery();
            while (rs.next()) {
              String grp_id = rs.getString(1);
              String grp_name = rs.getString(2);
              grp_ids = grp_ids + "," + grp_id;
              out.println("<br>Group: " + grp_id + " - " + grp_name);
            }
            query.close();
          }
          // Checked before the id lists are wrapped, so a name list matching nothing fails with a
          // message instead of building an empty in ().
          if (grp_ids.isEmpty()) throw new Exception("No group matches the projects: " + projects);
// get public and admin groups --------------------------------------------------------------
          String admin_grp_ids = grp_ids;
          ResultSet rs = statement.executeQuery("select distinct GroupID,GroupName " +
                                                "from DGROUP where GroupName='public'");
          while (rs.next()) {
            String grp_id = rs.getString(1);
            String grp_name = rs.getString(2);
            admin_grp_ids = admin_grp_ids + "," + grp_id;
            out.println("<br>Group: " + grp_id + " - " + grp_name);
          }
          rs = statement.executeQuery("select distinct GroupID,GroupName " +
                                      "from DGROUP where GroupName='admin'");
          while (rs.next()) {
            String grp_id = rs.getString(1);
            String grp_name = rs.getString(2);
            admin_grp_ids = admin_grp_ids + "," + grp_id;
            out.println("<br>Group: " + grp_id + " - " + grp_name);
          }
// build sql
          grp_ids = "(" + grp_ids.substring(1) + ") ";
          admin_grp_ids = "(" + admin_grp_ids.substring(1) + ") ";
          // URIs reachable from the project groups through the group URIs linked to those groups.
          String uri_select = "(select URI_FOR_DGROUPURI.URIID from DGROUPURI_FOR_DGROUP,"
                            + "URI_FOR_DGROUPURI where DGROUPURI_FOR_DGROUP.GroupID in " + grp_ids
                            + "and URI_FOR_DGROUPURI.GroupURIID = DGROUPURI_FOR_DGROUP.GroupURIID) ";
          String guri_select = "(select DGROUPURI_FOR_DGROUP.GroupURIID from DGROUPURI_FOR_DGROUP "
                             + "where DGROUPURI_FOR_DGROUP.GroupID in " + grp_ids + ") ";
          String attached_xlink_select = "(select distinct DGROUP_FOR_XLINK.XLinkID "
                                       + "from DGROUP_FOR_XLINK where DGROUP_FOR_XLINK.GroupID "
                                       + "in " + grp_ids + ") ";
          // Xlinks tagged with a project group, plus xlinks attached to a project group's default
          // locator; attached_xlink_select above holds only the first half.
          String xlink_select = "(select distinct DGROUP_FOR_XLINK.XLinkID from DGROUP_FOR_XLINK "
                              + "where DGROUP_FOR_XLINK.GroupID in " + grp_ids
                              + "union select LOCATOR_FOR_XLINK.XLinkID from LOCATOR_FOR_XLINK "
                              + "where LOCATOR_FOR_XLINK.LocatorID in "
                              + "  (select DGROUP.DefaultLocatorID from DGROUP "
                              + "where DGROUP.GroupID in " + grp_ids + ")) ";
          // Members of any selected, public or admin group, plus each member named in the
          // MemberID, ModeratorID, StatusChangedByID or AssignedToID column of a selected xlink.
          String member_select = "(select MEMBER_FOR_DGROUP.MemberID from "
                               + "MEMBER_FOR_DGROUP where MEMBER_FOR_DGROUP.GroupID in "
                               + admin_grp_ids + " union "
                               + "select MEMBER.MemberID from MEMBER,XLINK "
                               + "where XLINK.XLinkID in " + xlink_select
                               + "  and (XLINK.MemberID = MEMBER.MemberID "
                               + "or XLINK.ModeratorID = MEMBER.MemberID "
                               + "    or XLINK.StatusChangedByID = MEMBER.MemberID "
                               + "or XLINK.AssignedToID = MEMBER.MemberID)) ";
          // The project groups' default locators plus the locators attached to the selected URIs.
          String locator_select = "(select DGROUP.DefaultLocatorID from DGROUP "
                                + "where DGROUP.GroupID in " + grp_ids
                                + "  union select LOCATOR_FOR_URI.LocatorID from "
                                + "LOCATOR_FOR_URI where LOCATOR_FOR_URI.URIID in "
                                + uri_select + ") ";
          // Each where argument is appended right after "from TABLE", so a leading comma adds a
          // joined table, as in from HOST,DGROUPURI where…; only TABLE.* is selected, so the join
          // only filters rows. Both branches dump the tables in the same order, and a load replays
          // the file in that order.
          dumpTable("LOCATOR", "LocatorID", target,
                    " where LOCATOR.LocatorID in " + locator_select);
          dumpTable("DGROUP", "GroupID", target, " where DGROUP.GroupID in " + admin_grp_ids);
          dumpTable("HOST", "HostID", target,
                    ",DGROUPURI where HOST.HostID = DGROUPURI.HostID "
                    + "and DGROUPURI.GroupURIID in " + guri_select);
          dumpTable("MEMBER", "MemberID", target, " where MEMBER.MemberID in " + member_select);
          dumpTable("MEMBER_GROUP_DETAILS", "MemberGroupDetailsID", target,
                    ",MEMBER_FOR_DGROUP where MEMBER_GROUP_DETAILS.MemberGroupDetailsID = " +
                            "MEMBER_FOR_DGROUP.MemberGroupDetailsID "
                    + "and MEMBER_FOR_DGROUP.GroupID in " + admin_grp_ids);
          dumpTable("LOCATOR_FOR_URI", "URIID, LocatorID", target,
                    " where LOCATOR_FOR_URI.URIID in " + uri_select);
          dumpTable("XLINK", "XLinkID", target, " where XLINK.XLinkID in " + xlink_select);
          dumpTable("URI", "URIID", target, " where URI.URIID in " + uri_select);
          dumpTable("MODERATOR", "ModeratorID", target,
                    ",MEMBER_FOR_DGROUP where MODERATOR.ModeratorID = " +
                            "MEMBER_FOR_DGROUP.ModeratorID "
                    + "and MEMBER_FOR_DGROUP.GroupID in " + admin_grp_ids);
          dumpTable("URI_FOR_URI", null, target,
                    ",URI where URI.URIID in " + uri_select
                                    + "and (URI_FOR_URI.URIID = URI.URIID or " +
                                            "URI_FOR_URI.CloneURIID = URI.URIID)");
          dumpTable("DGROUPURI", "GroupURIID", target, " where DGROUPURI.GroupURIID in "
                                                                      + guri_select);
          dumpTable("URI_FOR_DGROUPURI", "URIID, GroupURIID", target,
                    " where URI_FOR_DGROUPURI.GroupURIID in "
                                    + guri_select);
          dumpTable("MEMBER_FOR_DGROUP", "GroupID, MemberForGroupID", target,
                    " where MEMBER_FOR_DGROUP.GroupID in " + admin_grp_ids);
          dumpTable("DGROUPURI_FOR_DGROUP", "GroupURIID, GroupID", target,
                    " where DGROUPURI_FOR_DGROUP.GroupURIID in " + guri_select
                    + "and DGROUPURI_FOR_DGROUP.GroupID in " + admin_grp_ids);
          // The second column is qualified because this query joins XLINK; the full dump below has
          // no join and leaves it bare.
          dumpTable("XLINK_FOR_XLINK", "ReplyToID, XLINK_FOR_XLINK.ReplyID", target,
                    ",XLINK where XLINK.XLinkID in " + xlink_select
                                    + "and (XLINK_FOR_XLINK.ReplyToID = XLINK.XLinkID "
                                    + "  or XLINK_FOR_XLINK.ReplyID = XLINK.XLinkID)");
          dumpTable("HOSTALIAS", "HostAliasID", target,
                    ",DGROUPURI where DGROUPURI.GroupURIID in " + guri_select
                    + "and HOSTALIAS.HostID = DGROUPURI.HostID");
          dumpTable("CONTENT", "XLinkID, ContentID", target,
                    " where CONTENT.XLinkID in " + xlink_select);
          dumpTable("LOCATOR_FOR_XLINK", "LocatorForXLinkID", target,
                    " where LOCATOR_FOR_XLINK.LocatorID in " + locator_select
                    + "and LOCATOR_FOR_XLINK.XLinkID in " + xlink_select);
          dumpTable("DGROUP_FOR_XLINK", "XLinkID, GroupForXLinkID", target,
                    " where DGROUP_FOR_XLINK.XLinkID in " + xlink_select
                    + "and DGROUP_FOR_XLINK.GroupID in " + admin_grp_ids);
          dumpTable("ARC", "FromLocator, ArcID", target,
                    " where ARC.XLinkID in " + xlink_select);
          dumpTable("VIRTUAL_DIRECTORY", "VirtualDirectoryID", target,
                    ",DGROUPURI where DGROUPURI.GroupURIID in " + guri_select
                    + "and VIRTUAL_DIRECTORY.HostID = DGROUPURI.HostID");
          dumpTable("DGROUP_FOR_DGROUP", "GroupForGroupID", target,
                    " where DGROUP_FOR_DGROUP.GroupID in " + grp_ids
                    + "and DGROUP_FOR_DGROUP.MemberGroupID in " + grp_ids);
          dumpTable("XLINK_FOR_ATTACHEDXLINK", "XLinkForAttachedXLinkID", target,
                    " where XLINK_FOR_ATTACHEDXLINK.XLinkID in " + attached_xlink_select
                    + "and XLINK_FOR_ATTACHEDXLINK.AttachedXLinkID in " + attached_xlink_select);
          dumpTable("DGROUP_FOR_URI", "GroupForURIID", target,
                    " where DGROUP_FOR_URI.GroupID in " + grp_ids);
        } else {
          // A null where clause dumps every row of the table.
          dumpTable("LOCATOR", "LocatorID", target, null);
          dumpTable("DGROUP", "GroupID", target, null);
          dumpTable("HOST", "HostID", target, null);
          dumpTable("MEMBER", "MemberID", target, null);
          dumpTable("MEMBER_GROUP_DETAILS", "MemberGroupDetailsID", target, null);
          dumpTable("LOCATOR_FOR_URI", "URIID, LocatorID", target, null);
          dumpTable("XLINK", "XLinkID", target, null);
          dumpTable("URI", "URIID", target, null);
          dumpTable("MODERATOR", "ModeratorID", target, null);
          // URI_FOR_URI has no order column, so its rows come out in whatever order the database
          // returns.
          dumpTable("URI_FOR_URI", null, target, null);
          dumpTable("DGROUPURI", "GroupURIID", target, null);
          dumpTable("URI_FOR_DGROUPURI", "URIID, GroupURIID", target, null);
          dumpTable("MEMBER_FOR_DGROUP", "GroupID, MemberForGroupID", target, null);
          dumpTable("DGROUPURI_FOR_DGROUP", "GroupURIID, GroupID", target, null);
          dumpTable("XLINK_FOR_XLINK", "ReplyToID, ReplyID", target, null);
          dumpTable("HOSTALIAS", "HostAliasID", target, null);
          dumpTable("CONTENT", "XLinkID, ContentID", target, null);
          dumpTable("LOCATOR_FOR_XLINK", "LocatorForXLinkID", target, null);
          dumpTable("DGROUP_FOR_XLINK", "XLinkID, GroupForXLinkID", target, null);
          dumpTable("ARC", "FromLocator, ArcID", target, null);
          dumpTable("VIRTUAL_DIRECTORY", "VirtualDirectoryID", target, null);
          dumpTable("DGROUP_FOR_DGROUP", "GroupForGroupID", target, null);
          dumpTable("XLINK_FOR_ATTACHEDXLINK", "XLinkForAttachedXLinkID", target, null);
          dumpTable("DGROUP_FOR_URI", "GroupForURIID", target, null);
        }
        // Closed here on success; the finally block closes it again on the error path and clears
        // the field.
        dump.close();
      } else if ("load".equals(action)) {
        BufferedReader in =
            new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
        String line, sql_string, new_table;
        StringBuffer sql;
        out.println("Started Loading.");
        try {
          line = null;
          LOGGER.info("Started Loading.");
          int rows = 0;
          while ((line = in.readLine()) != null) {
            sql = new StringBuffer();
            // Lines are joined with newlines until one ends with ");". A value holding line breaks
            // therefore stays in one statement, and on a SQL Server file each set identity_insert
            // line runs together with the insert that follows it. dumpTable writes semicolons in
            // values as \; so that a value line ending in ");" does not end the statement early.
            while (line != null && !line.endsWith(");")) {
              sql.append(line + "\n");
              line = in.readLine();
            }
            if (line != null) {
              // Dropping the last character removes only the final semicolon: "insert into URI
              // values (1,'a');" becomes "insert into URI values (1,'a')". Lines left at end of
              // file with no terminator run as they are.
              sql.append(line.substring(0, line.length() - 1));
            }
// remove invalid XML characters and replace with ?
            boolean replaced = false;
            // Code points outside the XML character ranges (tab, newline, carriage return,
            // 0x20-0xD7FF, 0xE000-0xFFFD, 0x10000-0x10FFFF) and in the control range 127-159
            // become '?', for example code 1 or 133. For a code point above 65535 the index also
            // skips the second char of its surrogate pair.
            for (int charIndex = 0; charIndex < sql.length(); charIndex++) {
              int code = sql.codePointAt(charIndex);
              if (code > 65535) {
                charIndex++;
              }
              if (((code < 32 || code > 55295) && code != 9 && code != 10 && code != 13 &&
                      (code < 57344 || code > 65533) && (code < 65536 || code > 1114111))
                      || (code >= 127 && code <= 159)) {
                // The whole statement is shown once, before its first replacement; it is cut to
                // 5000 chars on the page but logged in full.
                if (!replaced) {
                  if (sql.length() > 5000) {
                    out.println(
                            "<br>Load replaced sql: " + sql.toString().substring(0, 5000) + "...");
                  }
                  else {
                    out.println("<br>Load replaced sql: " + sql.toString());
                  }
                  LOGGER.warn("Load replaced sql: " + sql.toString());
                }
                out.println("<br>Load replaced: " + sql.charAt(charIndex) + "[" + code + "] with '?'");
                LOGGER.warn("Load replaced: " + sql.charAt(charIndex) + "[" + code + "] with '?'");
                sql.setCharAt(charIndex, '?');
                replaced = true;
              }
            }
            sql_string = sql.toString();
            if (!"".equals(sql_string)) {
              // dumpTable escapes semicolons as \; for every target; for MySQL the escape stays in
              // the quoted literal for the server to read, while other targets turn it back into a
              // plain semicolon here.
              if (!"MySQL".equals(target)) {
                sql_string = RuleUtils.replaceSubstring(sql_string, "\\;", ";");
              }
              // The text between "insert into " (12 chars) and the first '(' names the table for
              // progress output. With a SQL Server column list it is just the table; without one
              // it also contains " values ". Statements whose first '(' comes earlier skip this
              // tracking but still run.
              int parenIndex = sql_string.indexOf('(');
              if (parenIndex > "insert into".length() + 1) {
                new_table = sql_string.substring("insert into".length() + 1, parenIndex);
                if (!new_table.equals(table)) {
                  table = new_table;
                  rows = 0;
                  out.print("<br>\n" + table + ": ");
                }
                int valuesIndex = -1;
                // SQL Server dumps put a column list first, so their values list opens at the
                // second '('; if there is none, the first '(' is used.
                if ("SQLServer".equals(target)) {
                  valuesIndex = sql_string.indexOf('(', parenIndex + 1);
                }
                if (valuesIndex == -1) {
                  valuesIndex = parenIndex;
                }
                // The first value is taken as the row id: in "insert into URI(URIID,Name) values
                // (42,'a')" it is 42. rows restarts at 0 for each new table, and every 20th row's
                // id is printed.
                int commaIndex = sql_string.indexOf(",", valuesIndex);
                if (commaIndex != -1) {
                  id = sql_string.substring(valuesIndex + 1, commaIndex);
                  if (rows % 20 == 0) {
                    out.print(id + " ");
                  }
                }
                ++rows;
              }
              // Created on the first statement and reused for the rest of the file; a failing
              // statement ends the loop, and the catch below reports its table and id.
              if (statement == null) statement = con.createStatement();
              statement.executeUpdate(sql_string);
            }
          }
        } finally {
          if (statement != null) statement.close();
          in.close();
        }
      }
    } catch (Exception e) {
      // Prints where a load stopped as table:id; both are null when the failure happened in a dump
      // or before the first statement.
      out.println(table + ":" + id);
      e.printStackTrace(out);
      LOGGER.error("Load error: " + e.getMessage());
    } finally {
      try {
        if (dump != null) dump.close();
      } catch (IOException e) {
        LOGGER.error("Dump error: " + e.getMessage());
      }
      // Cleared so a later request never writes to this request's file.
      dump = null;
      try {
        // Any failure here, including a connection that was never opened, is printed and logged
        // instead of propagating.
        con.close();
      } catch (Exception e) {
        e.printStackTrace(out);
        LOGGER.error("Load error: " + e.getMessage());
      }
    }
    out.println("<br>\nFinished.");
    LOGGER.info("Finished.");
    out.println("</BODY></HTML>");
    out.close();
  }

  /**
   * Dump the specified table to the dump file.
   *
   * @param table_name Name of database table to dump.
   * @param order_by List of comma separated columns to order results by.
   * @param target The target database type.
   * @param where Where clause for select statement.
   *
   * @throws Exception If thrown by called methods.
   */
  public void dumpTable(String table_name, String order_by, String target, String where)
                  throws Exception {

    // Relies on con, dump, out and res having been set by doPost; writes one insert line per row
    // to dump and progress to the page.
    out.println("<br><br>Dumping table " + table_name);
// build the select statement -----------------------------------------------------------------
    String sql_string = "select ";
    // DGROUP and CONTENT are selected without distinct; every other table gets distinct, which
    // collapses rows repeated by a joined where clause, so a HOST row appearing once per linked
    // group URI is written once.
    if (!"DGROUP".equals(table_name) && !"CONTENT".equals(table_name)) {
      sql_string = sql_string + "distinct ";
    }
    sql_string = sql_string + table_name + ".* from " + table_name;
    if (where != null) {
      sql_string = sql_string + where;
    }
    // Only the first order column is prefixed with the table: "URIID, LocatorID" gives order by
    // LOCATOR_FOR_URI.URIID, LocatorID.
    if (order_by != null) {
      sql_string = sql_string + " order by " + table_name + "." + order_by;
    }
    out.println("<br>SQL: " + sql_string + "<br>");
// dump the results of the select statement ---------------------------------------------------
    Statement statement = con.createStatement();
    try {
      ResultSet rs = statement.executeQuery(sql_string);
      ResultSetMetaData rsmd = rs.getMetaData();
      int numCols = rsmd.getColumnCount();
      StringBuilder col_names = new StringBuilder();
      String value;
      // For SQL Server, tables outside this list are wrapped in identity_insert on/off and get an
      // explicit column list, which SQL Server requires for inserts that supply identity values;
      // tables in the list get neither.
      if ("SQLServer".equals(target)) {
        if (!"LOCATOR_FOR_URI".equals(table_name)
           && !"URI_FOR_URI".equals(table_name)
           && !"URI_FOR_DGROUPURI".equals(table_name)
           && !"DGROUPURI_FOR_DGROUP".equals(table_name)
           && !"XLINK_FOR_XLINK".equals(table_name)
           && !"DATABASE_METADATA".equals(table_name)) {
          dump.write("set identity_insert " + table_name + " on;\n");
          col_names.append('(');
          for (int i = 1; i <= numCols; i++) {
            if (i > 1) col_names.append(',');
            col_names.append(rsmd.getColumnLabel(i));
          }
          col_names.append(')');
        }
      }
      int rows = 0;
      boolean more = rs.next();
      while (more) {
        // Without a column list the line reads insert into TABLE values (….
        dump.write("insert into " + table_name + col_names.toString() + " values (");
        rows++;
        if (rows % 20 == 0) {
          out.print(rows + " ");
        }
        for (int i = 1; i <= numCols; i++) {
          if (i > 1) {
            dump.write(",");
          }
          // Values are read as strings, and non-null values of other column types, such as
          // numbers, are written unquoted.
          value = rs.getString(i);
          if (value == null) {
            dump.write("null");
          } else if (rsmd.getColumnType(i) == Types.VARCHAR ||
                     rsmd.getColumnType(i) == Types.LONGVARCHAR ||
                     rsmd.getColumnType(i) == Types.NVARCHAR ||
                     rsmd.getColumnType(i) == Types.LONGNVARCHAR ||
                     rsmd.getColumnType(i) == Types.CHAR ||
                     rsmd.getColumnType(i) == Types.NCHAR ||
                     rsmd.getColumnType(i) == Types.CLOB ||
                     rsmd.getColumnType(i) == Types.NCLOB ||
                     rsmd.getColumnType(i) == Types.DATE ||
                     rsmd.getColumnType(i) == Types.TIMESTAMP) {
            // Backslashes are doubled first so the escapes added after them are not doubled again:
            // it's; becomes 'it\'s\;'.
            if ("MySQL".equals(target)) {
              value = RuleUtils.replaceSubstring(value, "\\", "\\\\");
              value = RuleUtils.replaceSubstring(value, "'", "\\'");
              value = RuleUtils.replaceSubstring(value, ";", "\\;");
            } else {
              // For other targets, dates and timestamps lose their hyphens inside the quotes, so
              // yyyy-mm-dd hh:mm:ss becomes yyyymmdd hh:mm:ss. Text doubles its quotes and escapes
              // its semicolons, so it's; becomes 'it''s\;'.
              if (rsmd.getColumnType(i) == Types.DATE ||
                      rsmd.getColumnType(i) == Types.TIMESTAMP) {
                value = RuleUtils.replaceSubstring(value, "-", "");
              } else {
                value = RuleUtils.replaceSubstring(value, "'", "''");
                value = RuleUtils.replaceSubstring(value, ";", "\\;");
              }
            }
            dump.write("'" + value + "'");
          } else {
            dump.write(value);
          }
        }
        // Each row ends with ");" and a newline, the terminator the load branch looks for.
        dump.write(");\n");
        more = rs.next();
      }
      if ("SQLServer".equals(target)) {
        if (!"LOCATOR_FOR_URI".equals(table_name)
           && !"URI_FOR_URI".equals(table_name)
           && !"URI_FOR_DGROUPURI".equals(table_name)
           && !"DGROUPURI_FOR_DGROUP".equals(table_name)
           && !"XLINK_FOR_XLINK".equals(table_name)
           && !"DATABASE_METADATA".equals(table_name)) {
          dump.write("set identity_insert " + table_name + " off;\n");
        }
      }
      // Flushed after each table so the page shows progress while the remaining tables run.
      out.print("\n");
      out.flush();
      res.flushBuffer();
    } catch (Exception e) {
      // A failing table is reported and skipped: doPost carries on with the next table, and any
      // rows already written for this one stay in the file.
      e.printStackTrace(out);
      LOGGER.error("Dump error: " + e.getMessage());
    } finally {
      statement.close();
    }
  }

  @Override
  public String getServletInfo() {
    return "Dumps the whole ObvaVik database to a file.";
  }
}
