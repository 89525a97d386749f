package com.obvavik.developer;

import com.obvavik.base.FoundationException;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.publish.resources.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.Collection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the resource templates as XML.
 * 
 */
public final class EditResourceServlet extends HttpServlet {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = -7835195688213613753L;

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EditResourceServlet.class);

  /**
   * The root directory of the web application, resources are resolved against it.
   */
  private File webapp;

  /**
   * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // With no config, webapp stays null, and new File(null, location) then resolves locations as
    // plain paths rather than against the web application.
    if (config != null) {
      ServletContext context = config.getServletContext();
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  /**
   * Returns the resource and its contents as XML via HTTP Get request.
   * 
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @throws ServletException If thrown by an included JSP.
   * @throws IOException      Should an I/O error occur.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    Database db = null;
    try {
      // GET opens its own database here, while POST obtains one through WebRequest.
      db = Database.open();

    } catch (OpenDatabaseException ex) {
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      db = null;
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // Make sure that the member can perform this action
      Permissions perm = CustomFactory.getPermissions();
      // Both reading and saving resources are limited to system administrators.
      if (!PermissionManager.check(req, res, db, perm, 
          new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // get the resource
      Resource resource = getResource(req);

      // display the contents
      writeXML(res, resource);

      // Committed after the XML is written.
      tr.commit();

    } catch (StartTransactionException ex) {
      // begin() failed, so there is nothing to abort.
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;

    } catch (FoundationException|DatabaseException ex) {
      tr.abort();
      throw new ServletException(ex);

    } finally {
      db.close(); db = null;
    }
  }

  /**
   * Updates the contents of the resource via HTTP Post request and returns it as XML.
   * 
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @throws ServletException If thrown by an included JSP.
   * @throws IOException      Should an I/O error occur.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // Make sure that the member can perform this action
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, 
          new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // get the resource
      Resource resource = getResource(req);
      Collection<Group> groups = DatabaseQuery.getAllProjects(db);
      // A refused save still returns 403 with the resource's current content written below.
      boolean allow = allowEditing(req.getParameter("location"), groups);
      if (!allow) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      } else {
        String content = req.getParameter("content");
        // save it to the file
        if (content != null && resource != null) {
          DevUtils.save(resource, content);
        }
      }
      // send back the resource details with the content
      writeXML(res, resource);

      tr.commit();

    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;

    } catch (FoundationException|DatabaseException ex) {
      tr.abort();
      throw new ServletException(ex);

    } finally {
      db.close(); db = null;
    }
  }

  /**
   * @see javax.servlet.Servlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Returns/updates the contents of a resource.";
  }

  /**
   * Make sure we clean up the used variables.
   */
  @Override
  public void destroy() {
    this.webapp = null;
  }

  /**
   * Returns the resource specified in the given servlet request.
   * 
   * @param req	The servlet request
   * 
   * @return the resource or <code>null</code> if none could be found.
   */
  private Resource getResource(ServletRequest req) {
    String location = req.getParameter("location");
    String name = req.getParameter("name");
    File file = toFile(location, name);
    if (file != null) return new Resource(file, true);
    return null;
  }

  /**
   * Returns the file corresponding to this location; and make sure
   * the location is accessible before returning a file.
   * 
   * @param location  the location such as "/301/tags/blog.xsl"
   * @param name 		  the file name such as "blog.xsl"
   * @return the corresponding file or <code>null</code>
   */
  private File toFile(String location, String name) {
    // Any ".." in the location is refused, so the path cannot climb above the webapp directory.
    if (location == null || location.indexOf("..") >= 0) return null;
    // Name must be word characters or hyphens, one dot, then word characters. For example,
    // "blog.xsl" passes, while "a.b.xsl" and anything containing "/" are refused.
    if (name == null || !name.matches("[\\w\\-]+\\.[\\w]+")) return null;
    File dir = new File(this.webapp, location);
    return new File(dir, name);
  }

  /**
   * Copy the contents of the resource out to the specified <code>XMLWriter</code>.
   * 
   * @param r   the resource to output
   * @param xml the XML writer.
   * @throws IOException  if thrown by any of the methods.
   */
  private static void resourceContentAsXML(Resource r, XMLWriter xml) throws IOException {
    try {
      // The file's charset is detected rather than assumed, so non-UTF-8 files still read as text.
      CharBuffer cs = CharsetDetector.decode(r.getFile());
      xml.writeText(cs.toString());

    } catch (FileNotFoundException ex) {
      // Read failures are only logged, leaving resource-content empty instead of failing the
      // response.
      LOGGER.info("Could not find the find corresponding to the specified resource.", ex);
    } catch (IOException ex) {
      LOGGER.info("An error occurred while reading the file.", ex);
    }
  }

  /**
   * Build the XML for the following resource.
   * 
   * @param res      The servlet response.
   * @param resource The resource to display as XML.
   * @throws IOException Should an I/O error occur.
   */
  private void writeXML(ServletResponse res, Resource resource) throws IOException {
    res.setContentType("text/xml");
    PrintWriter out = res.getWriter();
    try {
      // Cached output to avoid glitches in case of error retrieving the file's contents.
      StringWriter s = new StringWriter();
      XMLWriter xml = new XMLWriterImpl(s);
      // <edit-resource-servlet>
      xml.openElement("edit-resource-servlet", true);
      if (resource != null) {
        resource.toXML(xml);
        xml.openElement("resource-content", true);
        // A missing file still yields an empty resource-content element, so a new file can be
        // created by posting content.
        if (resource.getFile().exists()) {
          resourceContentAsXML(resource, xml);
        }
        xml.closeElement();
      } else {
        xml.emptyElement("no-resource");
      }
      // </edit-resource-servlet>
      xml.closeElement();
      xml.flush();
      xml.close();
      // Output is printed only once the whole document is built, so a failure partway through
      // never sends partial XML.
      out.print(s.toString());

    } finally {
      out.close();
    }
  }

  /**
   * Determines if the specified location exists within a listed project.
   * 
   * @param location The 'real' location of the resource.
   * @param groups   The projects to check against.
   * 
   * @return <code>true</code> if the location existed within one of the listed projects.
   */
  private boolean allowEditing(String location, Collection<Group> groups) {
    if (location == null) return false;
    Kit kit = KitFactory.forLocation(location);
    // for the default kits, we need to double check to see if they correspond to a group name
    if (kit == null) {
      // For example, "/WEB-INF/template/301/tags/blog.xsl" becomes "301/tags/blog.xsl"
      // (18-character prefix) and then "301", which is compared with project names.
      String test = location;
      // strip off template dir
      if (location.startsWith("/WEB-INF/template/")) test = location.substring(18);
      else if (location.startsWith("/woconfig/")) test = location.substring(10);
      // test first name entry
      int x = test.indexOf('/');
      if (x != -1) test = test.substring(0, x);
      for (Group g : groups) {
        if (g.getName().equals(test)) return true;
      }
    }
    // No kit and no project with a matching name means editing is refused.
    if (kit == null) return false;
    // if we have a kit, the default kits should be read-only
    // compare the owner with the list of names
    if (kit.isDefault()) return false;
    for (Group group : groups) {
      if (kit.owner().equals(group.getName())) return true;
    }
    // it wasn't found...
    return false;
  }


}
