/*
 * Serves an XML report on layout configuration to system administrators. Inside a database
 * transaction it checks the system-admin permission and resolves the requested layout. It answers
 * 403 unless that layout is named after a project group or is the default. Otherwise it lists
 * every layout found under the web application folder and appends the LayoutAnalyzer report for
 * the requested one. The web application root captured in init is shared by layout discovery and
 * the analyzer, and the transaction is committed before the XML is printed.
 */
package com.obvavik.layout.developer;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.layout.LayoutException;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For testing layouts configuration.
 *
 */
public final class LayoutAnalyserServlet extends HttpServlet {

  private static final long serialVersionUID = -8012064324138815740L;

  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutAnalyserServlet.class);

  /**
   * Real filesystem path of the web application root; it stays null when init receives a null
   * config, and destroy clears it again.
   */
  private File webapp;

  @Override
  public void init(ServletConfig config) throws ServletException {
    if (config != null) {
      ServletContext context = config.getServletContext();
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The encoding has to be set before any parameter is read, otherwise the layout, style-owner
    // and perspective values would be decoded with the container default.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    res.setContentType("text/xml");
    PrintWriter out = res.getWriter();
    // When no database is available this method writes nothing more, and the finally block is not
    // reached because the try has not started yet.
    Database db = WebRequest.getDatabase(res);
    if (db == null)
      return;

    Transaction tr = new Transaction(db);
    try {
      // Begun before the permission check because hasPermission aborts this transaction on
      // refusal; the early return that follows relies on the finally block to close the database
      // and writer.
      tr.begin();
      // Check permission
      if (!hasPermission(req, res, db, tr))
        return;

      Collection<Group> groups = DatabaseQuery.getAllProjects(db);
      String customFolder = TemplateConstants.get("customFolder");
      UILayoutFactory factory = UILayoutFactory.newInstance(customFolder);
      UILayout layout = getLayout(factory, req);

      // A requested layout that is neither tied to a project group nor the default gets 403 with
      // an empty body, and the transaction is aborted rather than committed.
      if (!isProjectName(layout, groups)) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        tr.abort();
        return;
      }

      List<UILayout> layouts = factory.available(this.webapp);

      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      xml.openElement("layout-analyser-servlet", true);
      xml.openElement("available-layouts", true);
      // The project attribute tells whether each listed layout would pass the same check applied
      // to the requested one above.
      for (UILayout ui : layouts) {
        xml.openElement("layout");
        xml.attribute("id", ui.getKey());
        xml.attribute("name", ui.getName());
        xml.attribute("view", ui.perspective());
        xml.attribute("perspective", ui.perspective());
        xml.attribute("project", Boolean.toString(isProjectName(ui, groups)));
        xml.closeElement();
      }
      xml.closeElement();
      // A layout that fails to load yields an error element in place of the analysis, so the
      // response stays well-formed XML and still carries the available layouts.
      LayoutAnalyzer analyzer = new LayoutAnalyzer(layout, this.webapp);
      try {
        analyzer.load();
        analyzer.analyze();
        analyzer.toXML(xml);
      } catch (LayoutException ex) {
        xml.openElement("error");
        xml.writeText("Unable to load layout "+layout);
        xml.closeElement();
      }
      xml.closeElement();
      xml.flush();
      // Committed before the body is printed; a DatabaseException raised up to this point aborts
      // instead and is reported as 502.
      tr.commit();
      out.print(xml.toString());
    } catch (StartTransactionException ex) {
      // No abort here, since the transaction never started.
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
      return;
    } finally {
      // Runs on every exit from the try, including the permission and 403 returns, so the database
      // and writer are closed once per request.
      db.close();
      db = null;
      out.close();
    }

  }

  /**
   * The layout parameter wins when present; otherwise the layout is built from style-owner and
   * perspective, either of which may be null.
   */
  private UILayout getLayout(UILayoutFactory factory, HttpServletRequest req) {
    if (req.getParameter("layout") != null)
      return factory.newLayout(req.getParameter("layout"));
    String name = req.getParameter("style-owner");
    String perspective = req.getParameter("perspective");
    return factory.newLayout(name, perspective);
  }

  @Override
  public String getServletInfo() {
    return "Displays the layout configuration analysis.";
  }

  @Override
  public void destroy() {
    this.webapp = null;
  }

  /**
   * Only a system administrator passes; on refusal the transaction is aborted here, so callers
   * need only return.
   */
  private boolean hasPermission(HttpServletRequest req, HttpServletResponse res, Database db, Transaction tr) {
    Permissions perm = new Permissions();
    // System admin only
    if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
      tr.abort();
      return false;
    }
    return true;
  }

  /**
   * Linear scan comparing the layout name with each group name: a layout named alpha among groups
   * alpha and beta matches, while a name with no match falls back to isDefault().
   */
  private boolean isProjectName(UILayout layout, Collection<Group> groups) {
    for (Group group : groups) {
      if (layout.getName().equals(group.getName())) return true;
    }
    return layout.isDefault();
  }

}
