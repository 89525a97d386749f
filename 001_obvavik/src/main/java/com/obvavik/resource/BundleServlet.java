package com.obvavik.resource;

import com.obvavik.base.WebSettings;
import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.http.WebBundleTool;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves bundles of files from the web application.
 * 
 * <p>This servlet is aimed at bundling text resources such as CSS and JavaScript which
 * can then be cached at the site level by setting more agressive caching headers.
 * 
 * <p>The files to bundles must be listed using a 'file' parameter (this can be repeated):
 * 
 * <pre>
 *   GET /bundle?file=css/reset.css&file=css/fonts.css
 * </pre>
 * 
 * <p>An existing bundle can be retrieved by its name using the pathinfo, in which case
 * no 'file' parameter is needed.
 * 
 * <p>It is also possible to explicitly name the bundle using the 'as' parameter. For example:
 * 
 * <pre>
 *   GET /bundle?file=css/reset.css&file=css/fonts.css&as=client.css
 * </pre>
 * 
 * In all cases, bundles are cached on disk if the directory WEB-INF/state/cache/bundle can be created.
 * 
 * @see com.obvavik.common.http.WebBundleTool
 */
public final class BundleServlet extends HttpServlet {

  /**
   * As per requirement for Serializable.
   */
  private static final long serialVersionUID = 3421423547814358910L;

  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(BundleServlet.class);

  /**
   * The request max age. Set to one month.
   */
  private static final int MAX_AGE = (int) (30L * 24 * 60 * 60);

  /**
   * The root folder of the web application.
   */
  private File root = null;

  /**
   * Where the bundle files are kept.
   */
  private File bundles = null;

  /**
   * Creates a new bundle servlet.
   */
  public BundleServlet() { }

  // Initialisation
  // ----------------------------------------------------------------------------------------------

  @Override
  public void destroy() {
    this.root = null;
    this.bundles = null;
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      File webapp = new File(context.getRealPath("/"));
      if (!webapp.exists())
        throw new UnavailableException("Cannot create bundle servlet for '"+webapp+"': does not exist.");

      // Save the root
      this.root = webapp;

      // The WEB-INF directory
      File webinf = new File(webapp, "WEB-INF");

      // Use the cache directory if possible
      if (webinf.exists() && webinf.canWrite()) {
        File cache = new File(webinf, "state/cache");
        this.bundles = new File(cache, "bundle");
        // Failure to create the directory is not checked here.
        this.bundles.mkdirs();
        LOGGER.debug("Bundle: bundles stored in {}", this.bundles);
      } else {
        LOGGER.error("Bundle: caching disabled, {} does not exists or no write permission", webinf);
      }
    }
  }

  // Service GET method
  // ---------------------------------------------------------------------------------------------

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // GET and HEAD share one path so both return identical headers; only GET writes the body.
    serveBundle(request, response, true);
  }

  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    serveBundle(request, response, false);
  }

  /**
   * Parse parameters and return bundle.
   * 
   * @param request  The servlet request.
   * @param response The servlet response.
   * @param content  <code>true</code> to include the body;
   *                 <code>false</code> if serving a HEAD request.
   * 
   * @throws IOException      Should an I/O occur.
   * @throws ServletException Should a servlet error occur.
   */
  private void serveBundle(HttpServletRequest request, HttpServletResponse response, boolean content)
      throws IOException, ServletException {

    // Determine the path to the bundle
    File bundle = null;
    String path = request.getPathInfo();
    // A path info of "/" alone counts as absent, so the bundle is built from the file parameters.
    if (path != null && path.length() > 1) {
      if (isSafePath(path)) {
        LOGGER.debug("Retrieving bundle: {}", path);
        bundle = new File(this.bundles, path);
      } else {
        LOGGER.warn("Path to bundle {} considered unsafe", path);
      }

    // Create bundle and path
    } else {
      String[] filepaths = request.getParameterValues("file");

      // Bundle the requested files
      WebBundleTool bundler = new WebBundleTool(this.bundles);
      File virtual = new File(this.root, request.getServletPath() + "/");
      LOGGER.debug("Setting  virtual servlet to {}", virtual.getCanonicalPath());
      bundler.setVirtual(virtual);
      List<File> files = asList(filepaths);
      // No usable file parameter, whether absent, empty, missing on disk or refused by the path
      // check, is a bad request.
      if (files.isEmpty()) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No files to bundle.");
        return;
      }
      String name = request.getParameter("as");
      boolean min = WebSettings.get("minimize", false);
      bundle = bundler.bundle(files, name, min);
      LOGGER.debug("Creating  bundle {} from {}", bundle, files);
    }

    // Check if the bundle exists
    if (bundle != null && bundle.exists()) {
      // Any name not ending in ".js" is served as CSS.
      String contentType = bundle.getName().endsWith(".js")? "application/javascript" : "text/css";
      FileEntityInfo info = new FileEntityInfo(bundle, contentType);

      // Cannot handle range requests
      if (request.getHeader("Range") != null) {
        // Ranges are advertised as unsupported and the whole bundle is still sent.
        response.setHeader("Accept-Ranges", "none");
      }

      // set the caching headers...
      response.setDateHeader("Last-Modified", info.getLastModified());
      // The Expires date is two years ahead while max-age is 30 days, 2,592,000 seconds.
      response.setDateHeader("Expires", getExpiryDate());
      response.setHeader("Cache-Control", "max-age=" + MAX_AGE + ", no-transform, must-revalidate");
      response.setHeader("ETag", info.getETag());
      // the resource depends on the requesting accept encoding headers
      response.setHeader("Vary", "Accept-Encoding");

      // get the standard location of the file
      if (path == null || path.length() <= 1) {
        // set the content location if a real file
        String location = bundle.getName();
        response.setHeader("Content-Location", location);
      }

      // A false result ends the request here; no body is written by this method.
      if (!HttpHeaderUtils.checkIfHeaders(request, response, info)) return;
      boolean outputContent = content;
      long contentLength = info.getContentLength();

      // no body to send for an empty bundle
      if (contentLength == 0L) {
        // An empty bundle still gets its headers but never a body, even for GET.
        outputContent = false;
      }

      // set the content type
      response.setContentType(info.getMimeType()+";charset=utf-8");

      // set the content length if provided
      HttpHeaderUtils.setContentLength(response, contentLength);

      // set the content
      if (outputContent) {

        // Load the resource as a Resource object
        Resource resource = new Resource(info.getFile());
        resource.loadContent();

        // Check whether we want to GZip responses
        boolean gzip = WebSettings.get("gzip", true);

        // Attempt to compress if possible for text
        if (gzip && HttpHeaderUtils.acceptsGZipCompression(request) && resource.getContent() != null) {
          // On failure the original bytes are still sent, with the headers set earlier for the
          // uncompressed entity.
          boolean ok = ResourceCompressor.compress(resource);
          if (ok) {
            response.setHeader("Content-Encoding", "gzip");
            // The compressed body gets its own ETag so caches do not confuse it with the
            // uncompressed entity.
            response.setHeader("ETag", HttpHeaderUtils.getETagForGZip(info.getETag()));
            response.setIntHeader("Content-Length", resource.getContent().length);
          }
        }
        copyContent(resource, response);
      }
    } else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
      LOGGER.debug("Bundle not found: {}", bundle);
    }
  }

  /**
   * Copy the resource's content to the response.
   * 
   * @param resource The binary resource.
   * @param response The HTTP response.
   * 
   * @throws IOException If thrown by {@link HttpServletResponse#getOutputStream()}.
   */
  private void copyContent(Resource resource, HttpServletResponse response) throws IOException {
    byte[] buffer = resource.getContent();
    if (buffer != null) {
      ServletOutputStream out = response.getOutputStream();
      out.write(resource.getContent(), 0, buffer.length);
    }
  }

  /**
   * @param files   An array of files paths.
   * 
   * @return the list of files that can be bundled
   */
  private List<File> asList(String[] files) {
    if (files == null)
      return Collections.<File>emptyList();
    List<File> list = new ArrayList<File>(files.length);
    for (String f : files) {
      // Empty entries and files that do not exist are dropped without a warning; order and
      // duplicates are kept as requested.
      if (f != null && !"".equals(f)) {
        File file = new File(this.root, f);
        if (file.exists()) {
          LOGGER.debug("Including file {}", file);
          if (isSafePath(file, this.root)) {
            list.add(file);
          } else {
            LOGGER.warn("Excluding file {} due to security restrictions on path.", file);
          }
        }
      }
    }
    return list;
  }

  /**
   * Check that this file path is safe.
   * 
   * <p>In particular, a safe path is a path within the document root (like an URI path) and
   * does not access files within WEB-INF
   * 
   * @param file The file to test.
   * @param root The root directory.
   * 
   * @return true if the file path is safe.
   */
  protected static boolean isSafePath(File file, File root) {
    try {
      String canonical = file.getCanonicalPath();
      String base = root.getCanonicalPath();
      // The trailing separator stops a sibling folder from passing as inside the root, for example
      // "/app-other/x.css" against root "/app".
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      // Canonical paths resolve ".." and symbolic links before the check; any "WEB-INF" anywhere
      // in the canonical path, including the root's own path, rejects the file.
      return canonical.startsWith(base) && canonical.indexOf("WEB-INF") < 0;
    } catch (IOException ex) {
      // cannot set, security 'could' be compromised
      return false;
    }
  }

  /**
   * Check that this relative path is safe.
   * 
   * <p>In particular, this will just check that the string if made of word or an extension.
   * 
   * @param path The path to test.
   * 
   * @return true if the string is unlikely to contain path marker.
   */
  protected static boolean isSafePath(String path) {
    // Dots are allowed only before a final extension, optionally preceded by ".min", so
    // "/client.min.js" passes while anything containing ".." cannot match.
    return path.matches("[\\w\\-/]+(\\.min)?\\.\\w+");
  }

  // Static helpers
  // ---------------------------------------------------------------------------------------------

  private static long getExpiryDate() {
    Calendar calendar = Calendar.getInstance();
    // Rolling YEAR changes only the year, so the result is the same day and time two years from
    // now.
    calendar.roll(Calendar.YEAR, 2);
    return calendar.getTimeInMillis();
  }
}
