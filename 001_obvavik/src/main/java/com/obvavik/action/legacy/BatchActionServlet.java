package com.obvavik.action.legacy;

import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * A page server that executes a specific action on selected
 * object(s).
 *
 * <p>Such action allows for an admin to do a large amount of work on contents
 * locked in the {@link com.obvavik.db.Database Database}.
 *
 * @deprecated
 */
@Deprecated
public final class BatchActionServlet extends HttpServlet {

  /**
   * Required because HttpServlet is serializable.
   */
  private static final long serialVersionUID = -8012064324138955740L;

  /**
   * Runs a batch action on a list of objects.
   *
   * <p><b>HTTP Request parameters</b>
   * <table border="0">
   * <tr><td align="right"><tt>object </tt></td><td>the name of the object manipulated.</td></tr>
   * <tr><td align="right"><tt>action </tt></td><td>the action to execute.</td></tr>
   * <tr><td align="right"><tt>ids    </tt></td><td>the list of IDs of the object to processed (URI IDs, etc).</td></tr>
   * </table>
   * </p>
   *
   * <p><strong>Example:</strong></p>
   *
   * <xmp>http://localhost:8090/admin/batch?object=uri&action=addlabel&ids=1,2,3</xmp>
   *
   * <p>In this example, the URIs addlabel action will be executed for URIs
   * 1, 2 and 3.</p>
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Make sure the request is decoded as UTF-8
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    if (WebUtilities.deprecatedError(req, res))
      return;
    WebRequest wreq = new WebRequest(req, res);
    // Set up some parameters
    String object = wreq.getParameter("object", true);
    // Each required parameter ends the request with no XML output when it is absent.
    if (object == null) return;
    String action = wreq.getParameter("action", true);
    if (action == null) return;
    String idsAsString = wreq.getParameter("ids", true);
    if (idsAsString == null) return;
    // IDs are split on commas without trimming, so "1, 2" fails to parse at the second ID.
    String[] idsStr = Strings.split(idsAsString, ',');
    Long[] ids = new Long[idsStr.length];
    for (int i = 0; i < ids.length; i++) {
      try {
        // A value outside the long range also throws NumberFormatException and gets the same 400
        // response.
        ids[i] = Long.parseLong(idsStr[i]);
      } catch (NumberFormatException ex) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ID parameter: " + idsStr[i]);
        return;
      }
    }
    // Get the processor
    final ActionProcessor<? extends DBObject> processor = createProcessor(req, res, action, object);
    // A null processor means createProcessor has already sent an error response.
    if (processor == null) return;
    // Build the XML
    res.setCharacterEncoding("utf-8");
    res.setContentType("text/xml");
    XMLWriter xml = new XMLWriterImpl(res.getWriter());
    xml.openElement("root", true);
    xml.element("object", object);
    xml.element("action", action);
    xml.element("ids", idsAsString);
    try {
      // Execute the action
      processor.execute(ids, xml);
    } catch (ActionException ex) {
      // execute closes its own actions element in its finally block, so this error lands directly
      // under root.
      ActionUtils.xmlError(xml, "Unknown error.", ex);
    } finally {
      xml.closeElement();
      xml.flush();
    }
  }

  /**
   * Just makes sure we redirect a {@link #doGet(HttpServletRequest, HttpServletResponse) GET} request
   * to the {@link #doPost(HttpServletRequest, HttpServletResponse) POST} method.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // GET accepts the same parameters and runs the same action as POST.
    doPost(req, resp);
  }

  /**
   * Creates a new {@link ActionProcessor}.
   *
   * @param req    the HTTP request.
   * @param res    the HTTP response.
   * @param action the action to execute.
   * @param object the object being manipulated
   *
   * @throws IOException If an error occurs while sending an error response.
   */
  private ActionProcessor<? extends DBObject> createProcessor(HttpServletRequest req, HttpServletResponse res, String action, String object) throws IOException {
    try {
      // Object names are matched case-sensitively. For an unknown action the processor constructor
      // throws IllegalArgumentException, which is reported below as a 400.
      if ("uri".equals(object)) return new URIActionProcessor(req, res, action);
      if ("xlink".equals(object)) return new XLinkActionProcessor(req, res, action);
    } catch (IllegalArgumentException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid action parameter '" + action + "' for object " + object);
      return null;
    } catch (ActionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error when creating XLink Action Processor: " + ex.getMessage());
      return null;
    }
    // Reached only when no object name matched.
    res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid object parameter '" + object + "', currently, only 'uri' and 'xlink' are supported.");
    return null;
  }

}
