package com.obvavik.publish.resources;

import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A basic servlet for serving static content.
 *
 * <p>Not intended for production use!
 *
 * TODO Not yet used?
 *
 */
public final class ResourceServlet extends HttpServlet {

  /**
   * This class implements {@link java.io.Serializable} to comply with the Servlet
   * specification.
   *
   * <p>However, there is no guarantee that this class will not change in the future and
   * therefore should not be deserialized by another version of it.
   */
  private static final long serialVersionUID = 4005269787730968910L;

  /**
   * 2k buffer
   */
  private static final int WRITE_BUFFER = 2048;

  /**
   * To find the files
   */
  private File webapp = null;

  /**
   * Recycle memory.
   */
  @Override
  public void destroy() {
    this.webapp = null;
  }

  /**
   * Sets the webapp directory from the servlet context.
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
   * Serve the file requested.
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    getResource(request, response, true);
  }

  /**
   * Essentially the same a GET but without the content being sent.
   */
  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    getResource(request, response, false);
  }

  /**
   * Write the requested file to the response.
   *
   * @param req     The HTTP request
   * @param res     The HTTP response
   * @param content Whether to include the content of the file
   * @throws IOException If an error occurs while reading or writing
   * @throws ServletException Should an error occur
   */
  private void getResource(HttpServletRequest req, HttpServletResponse res, boolean content)
      throws IOException, ServletException {
    boolean includeContent = content;

    // Force the input to UTF-8 if not provided
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // Determine the resource path
    String location = req.getParameter("location");
    if (location == null) {
      location = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
    }

    // Do not allow relative '..'
    if (location == null || "".equals(location)) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter 'location' is missing");
      return;
    } else if (location.contains("..")) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, location);
      return;
    }

    // Checks the access
    // FIXME Security Should be checked
    Kit kit = KitFactory.forLocation(location);
    String lowerLocation = ("/" + location).toLowerCase();
    if ((lowerLocation.contains("/web-inf/") || lowerLocation.contains("/meta-inf/")) && kit == null) {
      res.sendError(HttpServletResponse.SC_FORBIDDEN, location);
      return;
    }

    File file = new File(this.webapp, location);
    if (!file.exists()) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, location);
      return;
    }

    // Find the corresponding mime-type
    String media = ResourcesUtils.getMediaType(file);
    if (media != null) {
      res.setContentType(media + ";charset=utf-8");
    }

    // Ignore range
    if (req.getHeader("Range") != null) {
      res.setHeader("Accept-Ranges", "none");
    }

    long contentLength = file.length();
    if (contentLength == 0) {
      includeContent = false;
    }

    HttpHeaderUtils.setContentLength(res, contentLength);

    res.setDateHeader("Last-Modified", file.lastModified());

    if (includeContent) {
      // Opens a download dialog
      if ("true".equals(req.getParameter("download"))) {
        res.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
      }

      // Write the response
      res.setCharacterEncoding("UTF-8");
      res.setBufferSize(WRITE_BUFFER);
      ServletOutputStream out = res.getOutputStream();

      // Write compressed content if accepted
      boolean isCompressed = false;
      if (HttpHeaderUtils.isCompressible(media)) {
        res.setHeader("Vary", "Accept-Encoding");

        if (HttpHeaderUtils.acceptsGZipCompression(req)) {
          byte[] compressed = null;
          if (ResourcesUtils.isText(media)) {
            CharBuffer c = CharsetDetector.decode(file);
            compressed = ResourcesUtils.compressResource(c.toString().getBytes(Charset.forName("utf8")));
          } else {
            byte[] c = FileUtils.readFileToByteArray(file);
            compressed = ResourcesUtils.compressResource(c);
          }
          res.setIntHeader("Content-Length", compressed.length);
          res.setHeader("Content-Encoding", "gzip");
          out.write(compressed);
          isCompressed = true;
        }
      }

      // Write the file if compression did not work
      if (!isCompressed) {
        if (ResourcesUtils.isText(media)) {
          CharBuffer c = CharsetDetector.decode(file);
          byte[] encoded = c.toString().getBytes(Charset.forName("utf8"));
          HttpHeaderUtils.setContentLength(res, encoded.length);
          out.write(encoded);
        } else {
          InputStream in = null;
          try {
            in = new BufferedInputStream(FileUtils.openInputStream(file));
            IOUtils.copy(in, out);
          } finally {
            IOUtils.closeQuietly(in);
          }
        }
      }
      out.flush();
      out.close();
    }

  }

}
