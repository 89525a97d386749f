package com.obvavik.layout.content;

import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.util.TokenValues;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.core.UIParameter;
import com.obvavik.layout.utils.UIXMLUtils;

import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class invokes the servlets as required in the web-application.
 */
public final class UIServletInvoker implements UIContentRetriever {

  /**
   * the logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIServletInvoker.class);

  /**
   * The name of the login servlet, the only one allowed to redirect.
   */
  private static final String LOGIN_SERVLET = "com.obvavik.Login";

  /**
   * The servlet context.
   */
  private final ServletContext _context;

  /**
   * To recycle contents already generated.
   */
  private final Map<String, UIProcessResult> _contents = new HashMap<String, UIProcessResult>();

  /**
   * Creates a new Servlet invoker.
   *
   * @param context The servlet context.
   */
  public UIServletInvoker(ServletContext context) {
    this._context = context;
  }

  /**
   * Returns the process result of these requests
   *
   * @param requests The list of requests
   *
   * @return the corresponding results.
   */
  @Override
  public List<UIProcessResult> get(List<UIContentRequest> requests) {
    List<UIProcessResult> results = new ArrayList<UIProcessResult>(requests.size());
    for (UIContentRequest cr : requests)
      results.add(get(cr));
    return results;
  }

  /**
   * Returns the process result of this request
   *
   * @param request The requests
   *
   * @return the corresponding results.
   */
  @Override
  public UIProcessResult get(UIContentRequest request) {

    // Log the request
    LOGGER.debug("Processing servlet request: {}", request.definition().name());

    // If the component request contains an ID, then use it to avoid
    // processing the request again
    // this is an internal process.
    if (request.id() != null && _contents.containsKey(request.id())) {
      LOGGER.debug("Reclycing content for {}", request.id());
      return _contents.get(request.id());
    }

    // Retrieve definition
    UIContentDefinition def = request.definition();

    // Get the environment
    TokenValues env = request.environment();

    // Retrieve who called this servlet
    HttpServletRequest req = request.getHttpRequest();
    HttpServletResponse res = request.getHttpResponse();

    // Set parameters
    HttpServletRequest dreq = toRequest(def, req, env);

    // Generate hash key
    String key = def.name() + "?" + dreq.getQueryString();
    request.setId(key);

    // Try to see if processed previously
    UIProcessResult results = _contents.get(key);

    if (results == null) {

      LOGGER.debug("Invoking servlet: {}", key);

      // Start timing execution time
      long before = System.currentTimeMillis();

      // Create the servlet response wrapper
      UIContentServletResponse dres = new UIContentServletResponse(res);

      // Assume everything is fine...
      UIProcessResult.Status status = UIProcessResult.Status.OK;
      // Set to false when the servlet throws or reports an error, so that callers can tell through
      // isHandled.
      boolean handled = true;

      // Result String buffer
      StringWriter xml = new StringWriter();
      xml.write("<servlet name=\"" + def.name() + "\">");

      // Retrieve the servlet dispatcher
      RequestDispatcher dispatcher = this._context.getNamedDispatcher(def.name());
      if (dispatcher == null) {
        StringBuilder x = new StringBuilder();
        UIContentErrorUtils.handle(HttpServletResponse.SC_NOT_IMPLEMENTED, "Unable to provide a dispatcher for servlet class: " + def.name(), x);
      } else {
        // Invoke it here...
        PerformanceUtils.setDataProcessName(dreq, "Data " + request.getComponentId() + " " + def.name());
        try {

          // Include the result into the response xml
          dispatcher.include(dreq, dres);
          // The buffer is flushed so the wrapper holds all output before the status and buffer are
          // read.
          dres.flushBuffer();
          status = toStatus(dres.getStatus());

          // Copy any cookies from the servlet to the response
          for (Cookie ck : dres.getCookies()) {
            res.addCookie(ck);
          }

          // If this servlet attempted a redirect, only the login servlet
          // propagates it to the browser; otherwise it is ignored
          if (dres.getRedirect() != null) {

            // Only the login servlet's redirect reaches the browser. It returns INTERRUPT at once,
            // without closing the XML element and without caching the result.
            if (LOGIN_SERVLET.equals(def.name())) {
              LOGGER.debug("Servlet redirecting to page");
              HttpRedirect.sendRedirect(req, res, dres.getRedirect());
              long after = System.currentTimeMillis();
              return new UIProcessResult("Redirect", after - before, UIProcessResult.Status.INTERRUPT);
            }
            // Otherwise, just display the warning and continue
            else {
              LOGGER.info("!The servlet {} is attempting a redirect - ignored", def.name());
            }
          }

        } catch (Exception ex) {
          LOGGER.error("An error occurred while invoking servlet", ex);
          handleError(dreq, dres, ex, xml, def.name());
          // ERROR replaces any earlier status. The content checks below still run, so an exception
          // can be followed by content or further error XML.
          status = UIProcessResult.Status.ERROR;
          handled = false;
        }

        // If there was some error, our servlet may not have returned
        // anything useful...
        String contentType = dres.getContentType();
        // A reported error replaces the servlet output. The status keeps the value mapped from the
        // HTTP code.
        if (dres.hasError()) {
          LOGGER.error("An error was reported by the servlet");
          handleError(dreq, dres, null, xml, def.name());
          handled = false;

        } else if (isXML(contentType)) {
          CharBuffer cb = dres.getCharBuffer();
          // Removing the declaration and doctypes lets the output nest inside the servlet element.
          // A null buffer writes nothing.
          cb = UIXMLUtils.removeXMLDeclaration(cb);
          cb = UIXMLUtils.removeDoctypes(cb);
          if (cb != null) {
            xml.write(cb.array(), cb.position(), cb.remaining());
          }

        } else {
          // Non-XML output is not inlined. A reference element with escaped attributes points to
          // the document instead.
          xml.write("<document-ref content-type=\"" + XMLUtils.escapeAttValue(contentType) + '"');
          xml.write(" uri-id=\"" + XMLUtils.escapeAttValue(env.getProperty("uri.id")) + '"');
          xml.write(" uri-docpath=\"" + XMLUtils.escapeAttValue(env.getProperty("uri.docpath")) +'"');
          xml.write(" url=\"" + XMLUtils.escapeAttValue(env.getProperty("uri.url")) + '"');
          xml.write(" external=\"" + XMLUtils.escapeAttValue(env.getProperty("uri.external")) +'"');
          xml.write("/>");
        }
      }
      xml.write("</servlet>");
      xml.flush();

      long after = System.currentTimeMillis();

      LOGGER.debug("HTTP Status for {}: {} ({})", new Object[]{def.name(), dres.getStatus(), status});

      results = new UIProcessResult(xml.getBuffer(), after - before, status);
      results.setHandled(handled);

      // Save for future requests
      _contents.put(key, results);

    } else {
      LOGGER.debug("Recycling content for {}", key);
    }
    return results;
  }

  /**
   * Handles error messages, HTTP status etc.
   *
   * @param req     The original servlet request.
   * @param res     The wrapper servlet response.
   * @param ex      The exception thrown (if any)
   * @param out     The buffer where to write the raw XML of the error.
   * @param servlet The servlet name.
   */
  private static void handleError(HttpServletRequest req, UIContentServletResponse res, Exception ex, StringWriter out, String servlet) {
    StringBuilder sb = new StringBuilder();

    // Build the error message
    String message = ex != null ? ex.getMessage() : res.getMessage();
    if (message == null) {
      message = (String) req.getAttribute("javax.servlet.error.message");
    }
    Throwable exception = ex;
    if (exception == null) {
      exception = (Throwable) req.getAttribute("javax.servlet.error.exception");
    }

    // Handle ServletException cause
    if (ex instanceof ServletException && ex.getCause() != null) {
      // Retrieve real cause
      message = ex.getMessage();
      exception = ex.getCause();
    }

    UIContentErrorUtils.handle(req, res.getStatus(), message, exception, sb);
    out.write(sb.toString());

    // Log the real exception here...
    if (exception != null) {
      // The error is logged under a logger named after the servlet.
      LoggerFactory.getLogger(servlet).error("Unexpected error caught by UIServletInvoker", exception);
    }

    // Reset the servlet parameters
    req.removeAttribute("javax.servlet.error.status_code");
    req.removeAttribute("javax.servlet.error.message");
    req.removeAttribute("javax.servlet.error.request_uri");
    req.removeAttribute("javax.servlet.error.servlet_name");
    req.removeAttribute("javax.servlet.error.exception");
  }

  /**
   * @param type The type to check
   *
   * @return <code>true</code> if this type is an XML type.
   */
  private static boolean isXML(String type) {
    if (type == null)
      return false;
    // Prefix matching accepts parameters such as "; charset=UTF-8".
    return type.startsWith("text/xml")
        || type.startsWith("application/xml")
        || type.startsWith("application/vnd.obvavik.psml+xml");
  }

  /**
   * Converts a servlet HTTP status into a UIProcessResult status.
   *
   * @param code The servlet status
   *
   * @return the matching UIProcessResult status.
   */
  protected static UIProcessResult.Status toStatus(int code) {
    switch (code) {
      case HttpServletResponse.SC_OK:
        return UIProcessResult.Status.OK;
      case HttpServletResponse.SC_BAD_REQUEST:
        return UIProcessResult.Status.BAD_REQUEST;
      case HttpServletResponse.SC_UNAUTHORIZED:
        return UIProcessResult.Status.UNAUTHORIZED;
      case HttpServletResponse.SC_FORBIDDEN:
        return UIProcessResult.Status.FORBIDDEN;
      case HttpServletResponse.SC_NOT_FOUND:
        return UIProcessResult.Status.NOT_FOUND;
      case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
        return UIProcessResult.Status.ERROR;
      default:
        // Codes not listed are mapped by range: 503 gives ERROR, 409 gives BAD_REQUEST, and 302 or
        // 201 give OK.
        if (code >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
          return UIProcessResult.Status.ERROR;
        if (code >= HttpServletResponse.SC_BAD_REQUEST)
          return UIProcessResult.Status.BAD_REQUEST;
        else
          return UIProcessResult.Status.OK;
    }
  }

  /**
   * Transforms the Definition and servlet request into a servlet request.
   *
   * @param def The UI Content Definition
   * @param req The servlet request
   * @param env The environment
   *
   * @return the corresponding servlet request.
   */
  public static HttpServletRequest toRequest(UIContentDefinition def, HttpServletRequest req, TokenValues env) {
    UIContentServletRequest r = new UIContentServletRequest(req, def.name());

    // Get the parameters
    for (UIParameter p : def.parameters()) {
      // Every value of a multi-valued parameter is added, and a null array adds nothing.
      String[] values = p.toValues(env);
      for (int i = 0; values != null && i < values.length; i++) {
        r.addParameter(p.name(), values[i]);
      }
    }

    // If we pass all parameters, copy them one by one
    if (def.passAllParameters()) {
      Enumeration<?> params = req.getParameterNames();
      while (params.hasMoreElements()) {
        String pname = (String) params.nextElement();
        // A request parameter is skipped when the wrapper already has it, so declared values win.
        // Unlike the generator path, all values are copied.
        if (!"ps-transform".equals(pname) && r.getParameter(pname) == null) {
          String[] values = req.getParameterValues(pname);
          for (String value : values) {
            r.addParameter(pname, value);
          }
        }
      }
    }
    return r;
  }

}
