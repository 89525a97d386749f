package com.obvavik.display;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.http.GenericEntityInfo;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.util.MD5;
import com.obvavik.base.util.TextImageProducer;
import com.obvavik.base.util.TextStyle;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the "text" parameter as a PNG image, styled by the colour and font parameters. Responses
 * can be cached and are revalidated by ETag or Last-Modified.
 */
public final class TextImageServlet extends HttpServlet {

  /**
   * As per the servlet specification.
   */
  private static final long serialVersionUID = -8718008790451262674L;

  /**
   * Marks the last modified date: one day before this class was loaded.
   */
  private static final long LAST_MODIFIED;

  /**
   * Marks the "expire" date.
   */
  private static final long EXPIRES;

  /**
   * The number of seconds an the image can be cached.
   *
   * <p>This is measured in seconds and is set to one week.
   */
  private static final int MAX_AGE = 60 * 60 * 24 * 7;

  // Initialize variables
  // ---------------------------------------------------------------

  static {
    // The last modified date is yesterday
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH, -1);
    // This is fixed once per class load. Because the ETag hashes it, reloading the class changes
    // every ETag and invalidates every cached image.
    LAST_MODIFIED = calendar.getTimeInMillis();
    // The expire date is in 10 years
    int maxAgeYears = 10;
    Calendar expiresCalendar = Calendar.getInstance();
    // The expiry is the load date with its year increased by ten.
    expiresCalendar.roll(Calendar.YEAR, maxAgeYears);
    EXPIRES = expiresCalendar.getTimeInMillis();
  }

  // class methods
  // ==============================================================================================

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * To create a text style image.
   *
   * <p>The ETag is the MD5 of the text, style and last modified date; if the conditional headers
   * of the request show that the image has not changed, no image is generated.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   *
   * @throws ServletException
   * @throws IOException
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Make sure encoding is UTF-8
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // The encoding must be set before the first getParameter call, or parameters are decoded
      // with the container default. Servlet API 2.2 has no setCharacterEncoding, so it is skipped
      // there.
      req.setCharacterEncoding("UTF-8");
    }

    // Get all the parameters
    String text = req.getParameter("text");
    TextStyle style = new TextStyle();
    style.setColor(req.getParameter("color"));
    style.setFontSize(req.getParameter("font-size"));
    style.setFontFamily(req.getParameter("font-family"));
    style.setFontWeight(req.getParameter("font-weight"));
    style.setFontStyle(req.getParameter("font-style"));

    // Default text
    if (text == null) {
      // A missing text still produces an image of a single space rather than failing.
      text = " ";
    }

    // Set cache headers
    res.setDateHeader("Last-Modified", LAST_MODIFIED);
    res.setDateHeader("Expires", EXPIRES);
    // 60*60*24*7 = 604800 seconds. After that the client must revalidate.
    res.setHeader("Cache-Control", "max-age="+MAX_AGE+", must-revalidate");

    // Create an entity descriptor
    // the etag is an MD5 hash of the text + style + last modified date
    String etag = MD5.hash(new StringBuilder().append(text)
                                              .append('\t')
                                              .append(style.toString())
                                              .append('\t')
                                              .append(LAST_MODIFIED)
                                              .toString());
    // The hashed string is text, tab, style, tab, LAST_MODIFIED. A change to any style property
    // therefore gives a new ETag.
    GenericEntityInfo info = new GenericEntityInfo(LAST_MODIFIED, "image/png", etag);
    // False means the conditional headers have already settled the response, so no image is
    // rendered.
    if (!HttpHeaderUtils.checkIfHeaders(req, res, info)) return;

    // Headers must be set before the output stream is obtained and written to.
    res.setHeader("ETag", info.getETag());
    res.setContentType(info.getMimeType());

    // Setup output
    OutputStream out = res.getOutputStream();
    // Create producer
    TextImageProducer p = new TextImageProducer();

    // Create image producer
    p.setFont(style.toFont());
    p.setColor(style.toColor());
    p.createImage(text, out);
    out.flush();
  }

}
