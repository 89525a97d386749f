package com.obvavik.action;

import com.obvavik.action.legacy.*;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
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
 * Handles batch actions on URIs and other DBObjects.
 */
public final class BatchActionServlet extends HttpServlet {

  /**
   * File serialID.
   */
  private static final long serialVersionUID = -8012064324138955740L;

  /**
   * The "object", "action" and "ids" parameters are all required. A null from getParameter ends
   * the request with nothing more written here.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Set the character encoding for the request
    // not available in servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }

    // Open the data and perform some very simple checks
    WebRequest wreq = new WebRequest(req, res);
    String object = wreq.getParameter("object", true);
    if (object == null) return;
    String action = wreq.getParameter("action", true);
    if (action == null) return;
    String idsAsString = wreq.getParameter("ids", true);
    if (idsAsString == null) return;

    // Convert the IDs
    String[] idsStr = Strings.split(idsAsString, ',');
    Long[] ids = new Long[idsStr.length];
    for (int i = 0; i < ids.length; i++) {
      try {
        ids[i] = Long.parseLong(idsStr[i]);
      } catch (NumberFormatException ex) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ID parameter: "+idsStr[i]);
        return;
      }
    }

    // Select the processor
    ActionProcessor<? extends DBObject> processor = createProcessor(req, res, action, object);
    // createProcessor has already sent the error when it returns null.
    if (processor == null) return;

    // Prepare the XML writer
    res.setCharacterEncoding("utf-8");
    res.setContentType("text/xml");
    XMLWriter xml = new XMLWriterImpl(res.getWriter());
    // The request is echoed before execution so it appears even when the action fails.
    xml.openElement("root", true);
    xml.element("object", object);
    xml.element("action", action);
    xml.element("ids", idsAsString);

    // Start the actual task
    try {
      // An ActionException becomes an error element inside root, so the response still completes
      // as XML. The finally closes root and flushes on every outcome.
      processor.execute(ids, xml);
    } catch (ActionException ex) {
      ActionUtils.xmlError(xml, "Unknown error.", ex);
    } finally {
      xml.closeElement();
      xml.flush();
    }
  }

  /**
   * Creates the processor to handle the given type of objects.
   *
   * @param req    the request
   * @param res    the response to possibly output the error
   * @param action the action parameter
   * @param object the object type parameter
   *
   * @return an action processor
   *
   * @throws IOException if thrown while trying to output an error
   */
  private ActionProcessor<? extends DBObject> createProcessor(HttpServletRequest req, HttpServletResponse res, String action, String object) throws IOException {
    // A rejected action surfaces as IllegalArgumentException from the processor constructors and
    // maps to 400. An ActionException maps to 500.
    try {
      if ("uri".equals(object)) return new URIActionProcessor(req, res, action);
      if ("xlink".equals(object)) return new XLinkActionProcessor(req, res, action);
    } catch (IllegalArgumentException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid action parameter '"+action+"' for object "+object);
      return null;
    } catch (ActionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error when creating XLink Action Processor: "+ex.getMessage());
      return null;
    }
    res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid object parameter '"+object+"', currently, only 'uri' and 'xlink' are supported.");
    return null;
  }

  /**
   * GET is handled exactly like POST.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

}
