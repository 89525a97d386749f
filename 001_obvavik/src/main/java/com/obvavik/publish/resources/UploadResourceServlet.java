package com.obvavik.publish.resources;

import com.obvavik.publish.utils.DeveloperZone;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitHistory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet to upload resources on the server.
 *
 * <p>This servlet is read-write, so it must be wrapped with read-write managers if access
 * control is required.
 *
 * <p>It supports uploads using
 * <a href="http://en.wikipedia.org/wiki/Multipart/form-data">multipart/form-data</a> or
 * the request content with the <code>X-File-Name</code> header.
 *
 * <p>It uses the Apache Common File Upload library.
 */
public final class UploadResourceServlet extends HttpServlet {

  // ------------------------------------------------------------------------------------------
  // Class attributes
  // ------------------------------------------------------------------------------------------

  /**
   * The maximum upload size allowed by the servlet.
   */
  private static final int MAX_UPLOAD_SIZE = 10000000;

  /**
   * Adds status="uploaded" if the file exists.
   */
  private static final ResourcesUtils.FileAttributes UPLOADED_ATTRIBUTE = new ResourcesUtils.FileAttributes() {

    @Override
    public void toXML(XMLWriter xml, File f, String location) throws IOException {
      if (f.exists())
        xml.attribute("status", "uploaded");
    }

  };

  /**
   * The header we expect which specifies the target filename.
   */
  private static final String FILENAME_HEADER = "X-File-Name";

  /**
   * As per the Serializable interface
   */
  private static final long serialVersionUID = -6517647547309137220L;

  /**
   * Logger
   */
  private static Logger logger = LoggerFactory.getLogger(UploadResourceServlet.class);

  // ------------------------------------------------------------------------------------------
  // Class methods
  // ------------------------------------------------------------------------------------------

  /**
   * Initialises the directory.
   *
   * @throws ServletException If thrown by {@link HttpServlet#init(ServletConfig)}.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      this.webapp = new File(context.getRealPath("/"));
    }
  }

  /**
   * Add a resource to the repository.
   *
   * <p>The content of the request is written to the file named by the <code>X-File-Name</code>
   * header, either in the dropbox of the kit specified by the <code>project</code> parameter or
   * in the folder specified by the <code>location</code> parameter.
   *
   * <p>An existing file is only replaced if the <code>overwrite</code> parameter is
   * <code>true</code>.
   *
   * @param req The HTTP request
   * @param res The HTTP response.
   *
   * @throws IOException Should any error occur while sending a response.
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Set charset - necessary?
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Check preconditions and set response http error codes if needed
    boolean ok = checkPutPreconditions(req, res);
    if (!ok)
      return;

    // by now the location is valid
    File destination = null;
    Kit kit = null;

    // Check if uploading to dropbox folder
    String project = req.getParameter("project");
    if (project != null) {
      kit = KitFactory.getKit(project);
      File dropbox = new File(this.webapp, DeveloperZone.DROPBOX.folder(kit));
      dropbox.mkdirs();
      destination = new File(dropbox, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)));
    } else {
      String location = req.getParameter("location");
      kit =  KitFactory.forLocation(location);
      logger.debug("Using location :" + location);
      destination = toFileOrForbid(location, FilenameUtils.getName(req.getHeader(FILENAME_HEADER)), res);
      if (destination == null) return;
    }

    // Check the destination location
    String overwrite = req.getParameter("overwrite");
    if (destination.exists() && !"true".equals(overwrite)) {
      res.sendError(HttpServletResponse.SC_CONFLICT,
          "Destination file already exist and overwrite is set to false");
      return;
    }

    // Write the file
    logger.info("destination :" + destination);
    FileOutputStream fos = FileUtils.openOutputStream(destination);
    try {
      IOUtils.copy(req.getInputStream(), fos);
    } finally {
      fos.close();
    }

    KitHistory history = new KitHistory(kit, this.webapp);
    history.backup("/"+Files.path(webapp, destination));

    // send resource to browser
    printXML(res, destination);
  }

  /**
   * Process the HTTP Post request.
   *
   * <p>This servlet supports the following types of request:
   * <ul>
   *   <li>multipart requests containing one or more files
   *       <i>(compatible with Apache Commons FileUpload)</i>.</li>
   *   <li>requests using the post method in which the body contains the file data using the
   *       following HTTP headers:
   *       <ul>
   *         <li><code>Content-Length</code></li>
   *         <li><code>Content-Type</code></li>
   *         <li><code>X-File-Name</code> (the name of the file)</li>
   *       </ul></li>
   * </ul>
   * <p>
   * If the file already exists its content will be overwritten.
   *
   * @param req The HTTP request
   * @param res The HTTP response.
   *
   * @throws ServletException If servlet functionalities are not guaranteed.
   * @throws IOException      Should any error occur while sending a response.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // Set charset - necessary?
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Determine request by attributes
    boolean isMultipart = ServletFileUpload.isMultipartContent(req);

    // Check if there are file uploads
    Collection<Resource> uploaded = new ArrayList<Resource> ();
    try {
      if (isMultipart) {
        Collection<Resource> files = getFromMultipart(req, res);
        uploaded.addAll(files);
      }
      else if (req.getHeader(FILENAME_HEADER) != null) {
        Collection<Resource> files = getFromRequestContent(req, res);
        uploaded.addAll(files);
      }
    } catch (FileUploadException e) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to read uploaded file: " + e.getMessage());
      return;
    }
    // A file that may not be written at its location was refused with 403
    if (res.isCommitted()) return;

    // send resource to browser
    printXML(res, uploaded);

  }

  /**
   * Returns the servlet information.
   *
   * @return A short description of this servlet.
   */
  @Override
  public String getServletInfo() {
    return "Returns/updates the contents of a resource.";
  }

  /**
   * Clean up the servlet.
   */
  @Override
  public void destroy() {
    this.webapp = null;
  }

  // ------------------------------------------------------------------------------------------
  // Private helpers
  // ------------------------------------------------------------------------------------------

  // the root of the web application
  private File webapp;

  /**
   * One or more files have been uploaded as multipart.
   *
   * @param req The HTTP request
   * @param res The HTTP response.
   *
   * @return The files uploaded.
   *
   * @throws IOException         Should any error occur while sending a response.
   * @throws FileUploadException Should any error occur while uploading a file.
   */
  private Collection<Resource> getFromMultipart(HttpServletRequest req, HttpServletResponse res)
      throws IOException, FileUploadException {

    // create a factory for disk-based file items
    FileItemFactory factory = new DiskFileItemFactory();

    Map<Integer, Resource> uploaded = new HashMap<Integer, Resource>();

    // Parse the request
    List<FileItem> items = parseRequest(factory, req);
    String location = "/"; // By default use the root
    for (FileItem item : items) {
      String name = item.getFieldName();
      if ("location".equals(name))
        location = item.getString();
    }

    for (FileItem item : items) {
      logger.info("parsing :" + item.getFieldName());
      String fieldname = item.getFieldName();
      int dash = fieldname.lastIndexOf('-');
      // only fields whose name ends with a dash followed by a number are considered
      if (dash < 0 || !fieldname.substring(dash + 1).matches("\\d+")) {
        continue;
      }
      Integer i = Integer.parseInt(fieldname.substring(dash + 1));
      if (!item.isFormField()) { // a file has been uploaded
        logger.info("found :" + item.getName() + "(" + FilenameUtils.getName(item.getName()) + ") [" + item.getContentType() + "]");
        String filename = FilenameUtils.getName(item.getName());
        File target = toFileOrForbid(location, filename, res);
        if (target == null) return Collections.emptyList();
        Resource rc = new Resource(target, true);
        uploaded.put(i, rc);
        try {
          item.write(target);
        } catch(Exception ex) {
          throw new IOException("Unable to write uploaded resource", ex);
        }
      }
    }
    return uploaded.values();
  }

  /**
   * One file has been uploaded as the only content of the request
   *
   * @param req The HTTP request
   * @param res The HTTP response.
   *
   * @return The file uploaded.
   *
   * @throws IOException         Should any error occur while sending a response.
   * @throws FileUploadException Should any error occur while uploading a file.
   */
  private Collection<Resource> getFromRequestContent(HttpServletRequest req, HttpServletResponse res)
      throws IOException, FileUploadException {

    // Get location from parameter
    String location = req.getParameter("location");

    if (location == null) location = "/WEB-INF/template/default/.dropbox/";

    logger.info("location :" + location);
    String name = req.getHeader(FILENAME_HEADER);
    logger.info("found :" + name + "(" + FilenameUtils.getName(name) + ")");

    File target = toFileOrForbid(location, name, res);
    if (target == null) return Collections.emptyList();
    FileOutputStream fos = FileUtils.openOutputStream(target);
    try {
      IOUtils.copy(req.getInputStream(), fos);
    } catch(IOException ex) {
      throw new IOException("Unable to write uploaded resource", ex);
    } finally {
      fos.close();
    }
    return Collections.singletonList(new Resource(target, true));
  }

  /**
   * Checks the preconditions.
   *
   * <p>Returns <code>true</code> if the preconditions succeed; <code>false</code> otherwise.
   *
   * <dl>
   *   <dt>HTTP 411:</dt><dd>The "Content-Length" header is required but was not specified.</dd>
   *   <dt>HTTP 412:</dt><dd>The HTTP header "X-File-Name" is required but was not specified
   *                         or was invalid.</dd>
   *   <dt>HTTP 400:</dt><dd>Neither the parameter "location" nor "project" was specified.</dd>
   *   <dt>HTTP 413:</dt><dd>The request content is more than 10MB (10000000 bytes)</dd>
   * </dl>
   *
   * @param req The HTTP request
   * @param res The HTTP response.
   *
   * @return <code>true</code> if there is no error; <code>false</code> if an error was sent.
   *
   * @throws IOException If an I/O error occurs while sending the response.
   */
  private static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (req.getHeader("Content-Length") == null) {
      res.sendError(HttpServletResponse.SC_LENGTH_REQUIRED, "HTTP header 'Content-Length' is required");
      return false;
    }
    int length = req.getIntHeader("Content-Length");
    if (length > MAX_UPLOAD_SIZE) {
      res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds 10MB");
      return false;
    }
    String name = req.getHeader(FILENAME_HEADER);
    if (req.getHeader("X-File-Name") == null) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is required");
      return false;
    }
    if (!name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+")) {
      res.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "HTTP header 'X-File-Name' is invalid");
      return false;
    }
    if (req.getParameter("location") == null && req.getParameter("project") == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "One of the parameters 'location' and 'project' is required");
      return false;
    }
    return true;
  }

  /**
   * Prints the specified resources as XML using the mime-type <code>text/xml</code>.
   *
   * @param res      The HTTP response.
   * @param uploaded The files that were uploaded.
   *
   * @throws IOException If an I/O error occurs while sending the response.
   */
  private static void printXML(HttpServletResponse res, Collection<Resource> uploaded)
      throws IOException {
    res.setContentType("text/xml");
    PrintWriter out = res.getWriter();
    try {
      StringWriter s = new StringWriter();
      XMLWriter xml = new XMLWriterImpl(s);
      xml.openElement("upload-resource-servlet", true);
      for (Resource ur : uploaded) {
        ur.toXML(xml);
      }
      xml.closeElement();
      xml.flush();
      xml.close();

      // write as character
      out.print(s.toString());
    } finally {
      out.close();
    }
  }

  /**
   * Prints the specified resource as XML using the mime-type <code>text/xml</code>.
   *
   * @param res  The HTTP response.
   * @param file The file to send as a response.
   *
   * @throws IOException If an I/O error occurs while sending the response.
   */
  private void printXML(HttpServletResponse res, File file) throws IOException {
    res.setContentType("text/xml");
    PrintWriter out = res.getWriter();
    try {
      StringWriter s = new StringWriter();
      XMLWriter xml = new XMLWriterImpl(s);
      ResourcesUtils.fileToXML(new File(getServletContext().getRealPath("/")), file, xml, 0, true, UPLOADED_ATTRIBUTE);
      xml.flush();
      xml.close();

      // write as character
      out.print(s.toString());
    } finally {
      out.close();
    }
  }

  /**
   * Resolves the file as {@link #toFile(String, String)} does, and answers 403 when it may not be written.
   *
   * @return The file, or <code>null</code> once the response is sent.
   */
  private File toFileOrForbid(String location, String name, HttpServletResponse res) throws IOException {
    File file = toFile(location, name);
    if (file == null) res.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot upload at specified location '"+location+"'");
    return file;
  }

  /**
   * Resolves the specified parameters into a single file.
   *
   * <p>This method assumes that all parameters are required.
   *
   * @param location The path of the resource relative to the context.
   * @param name     The full filename of the file to upload (without path).
   *
   * @return The corresponding file object, or <code>null</code> if one of the parameter is
   *         missing or invalid.
   */
  private File toFile(String location, String name) {
    if (location == null || location.indexOf("..") >= 0)
      return null;
    if (name == null || !name.matches("[^./][\\x00-\\x7F&&[^/\\\\]]+"))
      return null;
    File dir = new File(this.webapp, location);
    return new File(dir, name);
  }

  private static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    ServletFileUpload upload = new ServletFileUpload(factory);
    upload.setSizeMax(MAX_UPLOAD_SIZE);
    return upload.parseRequest(req);
  }
}
