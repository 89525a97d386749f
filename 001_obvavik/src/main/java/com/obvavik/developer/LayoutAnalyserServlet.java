package com.obvavik.developer;

import com.obvavik.layout.developer.LayoutAnalyzer;
import com.obvavik.layout.LayoutManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.layout.LayoutException;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.web.WebRequest;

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
 * Displays the layout configuration to the developers.
 *
 * <p>This servlet generates some XML to analyse the current layout.
 *
 *
 */
public final class LayoutAnalyserServlet extends HttpServlet {

  private static final long serialVersionUID = -8012064324138815740L;

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutManager.class);

  /**
   * The web application folder.
   */
  private File webapp;

  @Override
  public void init(ServletConfig config) throws ServletException {
    if (config != null) {
      ServletContext context = config.getServletContext();
      // The root of the web application is used both to list the available layouts and by the
      // analyser.
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  @Override
   public void doGet(HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException {

    if (!"2.2".equals(GlobalSettings.get("servletApi"))
        && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Set the response type and get the writer
    res.setContentType("text/xml");
    // The writer is obtained before the connection. The finally block closes both once the try is
    // entered.
    PrintWriter out = res.getWriter();

    // Open a database connection
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {

      tr.begin();
      // On failure, hasPermission has already aborted the transaction.
      if (!hasPermission(req, res, db, tr)) return;

      Collection<Group> groups = DatabaseQuery.getAllProjects(db);

      String customFolder = TemplateConstants.get("customFolder");
      UILayoutFactory factory = UILayoutFactory.newInstance(customFolder);
      UILayout layout = getLayout(factory, req);
      // Only layouts named after a project, or the default layout, can be analysed. Any other
      // layout gets 403.
      if (!isProjectName(layout, groups)) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        tr.abort();
        return;
      }

      List<UILayout> layouts = factory.available(this.webapp);

      // Generate the XML
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      xml.openElement("layout-analyser-servlet", true);

      // First the list of available layouts
      xml.openElement("available-layouts", true);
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

      // Then analyse the requested layout
      LayoutAnalyzer analyzer = new LayoutAnalyzer(layout, this.webapp);
      // A layout that fails to load is reported as an "error" element inside the document rather
      // than failing the request, so the response is still complete XML.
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
      xml.close();

      tr.commit();
      // Output is written only after the commit has succeeded.
      out.print(xml.toString());

    } catch (StartTransactionException ex) {
      // Database failures are reported as 502 Bad Gateway.
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
    } catch (DatabaseException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
    } finally {
      db.close(); db = null;
      out.close();
    }
  }

  /**
   * Retrieves the layout from the request.
   *
   * @param factory The layout factory.
   * @param req     The HTTP request.
   *
   * @return uiLayout The layout.
   */
  private UILayout getLayout(UILayoutFactory factory, HttpServletRequest req) {
    // The "layout" parameter takes precedence over "style-owner" plus "perspective".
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
   * A FactoryException is logged and treated as denied. The transaction is aborted on every
   * denial.
   */
  private boolean hasPermission(HttpServletRequest req, HttpServletResponse res, Database db, Transaction tr) {
    try {
      // This functionality is for administrators only, so check authorisation first
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return false;
      }
      return true;
    } catch (FactoryException ex) {
      LOGGER.error("Error while checking permission", ex);
      tr.abort();
      return false;
    }
  }

  /**
   * Returns <code>true</code> if the given layout has the same name as one of the group names.
   *
   * @param layout the layout to analyse
   * @param groups The collection of groups to compare
   *
   * @return <code>true</code> if this layout is a project layout.
   */
  private boolean isProjectName(UILayout layout, Collection<Group> groups) {
    // Names are compared exactly and case-sensitively. With no groups, the result depends only on
    // whether the layout is the default.
    for (Group group : groups) {
      if (layout.getName().equals(group.getName()))
        return true;
    }
    return layout.isDefault();
  }

}
