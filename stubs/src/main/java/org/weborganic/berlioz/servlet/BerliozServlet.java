// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.servlet;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.Initializable;

/**
 * Maps service paths to content generators and answers each request with the XML of its generator.
 *
 * <p>The services file (init parameter <code>services</code>, by default
 * <code>/WEB-INF/config/services.xml</code>) reads:
 * <pre>
 * &lt;services&gt;
 *   &lt;service path="/about" generator="com.example.About"/&gt;
 * &lt;/services&gt;
 * </pre>
 * The path of a request is its path info (servlet mapped as <code>/prefix/*</code>) or else its servlet
 * path. Each generator is made once; an {@link Initializable} one is told on start and stop. The answer
 * is <code>&lt;root service="path"&gt;&lt;content generator="class"&gt;…&lt;/content&gt;&lt;/root&gt;</code>,
 * unless the generator sent an error or a status of its own without content.
 */
public final class BerliozServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /** Generators by service path. */
  private final Map<String, ContentGenerator> services = new LinkedHashMap<>();

  @Override
  public void init() throws ServletException {
    String name = getInitParameter("services");
    File file = new File(getServletContext().getRealPath(name == null ? "/WEB-INF/config/services.xml" : name));
    try {
      NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("service");
      for (int i = 0; i < list.getLength(); i++) {
        Element service = (Element)list.item(i);
        String generator = service.getAttribute("generator");
        ContentGenerator g = (ContentGenerator)Class.forName(generator).getDeclaredConstructor().newInstance();
        if (g instanceof Initializable) ((Initializable)g).init();
        this.services.put(service.getAttribute("path"), g);
      }
    } catch (Exception ex) {
      throw new ServletException("Unable to load services from " + file, ex);
    }
  }

  @Override
  public void destroy() {
    for (ContentGenerator g : this.services.values()) {
      if (g instanceof Initializable) ((Initializable)g).destroy();
    }
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String path = req.getPathInfo() != null ? req.getPathInfo() : req.getServletPath();
    ContentGenerator generator = this.services.get(path);
    if (generator == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "No service " + path);
      return;
    }
    req.setCharacterEncoding("utf-8");
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("root", true);
    xml.attribute("service", path);
    xml.openElement("content", true);
    xml.attribute("generator", generator.getClass().getName());
    try {
      generator.process(new HttpContentRequest(req, res), xml);
    } catch (BerliozException ex) {
      throw new ServletException(ex);
    }
    if (res.isCommitted() || res.getStatus() >= 400) return;
    xml.closeElement();
    xml.closeElement();
    res.setContentType("application/xml;charset=utf-8");
    res.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml.toString());
  }

}
