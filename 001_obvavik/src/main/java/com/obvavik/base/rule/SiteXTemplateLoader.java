package com.obvavik.base.rule;

import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.web.XTemplateLoader;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.layout.content.UIContentServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Finds the XSL templates of a page in the site kit (the kit of a group's owner directory, if
 * given), falling back to the default kit, in the template zone of the kits; and writes to the
 * response (or to the writer given).
 *
 * <p>With a format, a template is first looked for in the folder "format-[format]/" of the zone.
 * The default template of a servlet page is named after the servlet class: the request
 * "/servlet/com.obvavik.NewGroup" gives "NewGroup.xsl".
 */
public final class SiteXTemplateLoader implements XTemplateLoader {

  /** The compiled templates by file path, with their modification time. */
  private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<String, Object[]>();

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  private final PrintWriter out;

  private final String contentType;

  private final Kit kit;

  private final String format;

  /**
   * @param req The request
   * @param res The response the page is written to
   */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res) {
    this(req, res, null, null, null, null);
  }

  /**
   * @param req         The request
   * @param res         The response the page is written to
   * @param contentType The content type of the page
   */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, String contentType) {
    this(req, res, null, contentType, null, null);
  }

  /**
   * @param req    The request
   * @param res    The response the page is written to
   * @param owner  The owner directory of the group (its kit), <code>null</code> for the site kit
   * @param format The site format of the group, may be <code>null</code>
   */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, String owner, String format) {
    this(req, res, null, null, owner, format);
  }

  /**
   * @param req The request
   * @param res The response the page is written to
   * @param db  The database
   * @param uri The document whose default group gives the kit and format
   */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, Database db, URI uri) {
    this(req, res, null, null, owner(uri), format(uri));
  }

  /**
   * @param out Where the page is written
   * @param db  The database
   * @param uri The document whose default group gives the kit and format
   */
  public SiteXTemplateLoader(PrintWriter out, Database db, URI uri) {
    this(null, null, out, null, owner(uri), format(uri));
  }

  /**
   * @param out    Where the page is written (may be <code>null</code> to only find templates)
   * @param owner  The owner directory of a group (its kit)
   * @param format The site format of the group
   */
  public SiteXTemplateLoader(PrintWriter out, String owner, String format) {
    this(null, null, out, null, owner, format);
  }

  private SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, PrintWriter out, String contentType,
      String owner, String format) {
    this.req = req;
    this.res = res;
    this.out = out;
    this.contentType = isLayoutContent() || isXML() ? "text/xml" : contentType != null ? contentType : "text/html";
    this.kit = owner != null && !owner.isEmpty() && Kit.isValidID(owner) ? KitFactory.getKit(owner, null) : Kit.DEFAULT;
    this.format = format;
  }

  /**
   * @param location The location of a file in the template zone ("NewGroup.xsl")
   * @return the path of the file, from the kit, else the default kit.
   * @throws XTemplateException If there is no such file
   */
  public String getTemplatePath(String location) throws XTemplateException {
    File f = find(location);
    if (f == null) throw new XTemplateException("Template not found: " + location);
    return f.getAbsolutePath();
  }

  @Override
  public Templates getTemplateDoc(XTemplateDoc doc) throws XTemplateException {
    String path = doc.getPath();
    // A servlet that sets no template (an empty path) gets its default one
    XTemplateDoc def = path.isEmpty() ? getDefaultTemplateDoc() : null;
    File f = find(def != null ? def.getPath() : path);
    if (f == null) return null;
    Object[] cached = CACHE.get(f.getAbsolutePath());
    if (cached != null && (Long) cached[0] == f.lastModified()) return (Templates) cached[1];
    try {
      Templates t = TransformerFactory.newInstance().newTemplates(new StreamSource(f));
      CACHE.put(f.getAbsolutePath(), new Object[] { f.lastModified(), t });
      return t;
    } catch (TransformerConfigurationException ex) {
      throw new XTemplateException("Unable to compile template " + f + ": " + ex.getMessage(), ex);
    }
  }

  @Override
  public XTemplateDoc getDefaultTemplateDoc() {
    String path = this.req != null ? this.req.getServletPath() : null;
    if (path == null || path.isEmpty() || isXML()) return null;
    String name = path.substring(path.lastIndexOf('/') + 1);
    return new XTemplateDoc(name.substring(name.lastIndexOf('.') + 1) + ".xsl");
  }

  @Override
  public Writer getWriter() throws IOException {
    if (this.out != null) return this.out;
    if (this.res == null) throw new XTemplateException("No response to write to");
    this.res.setContentType(this.contentType);
    this.res.setCharacterEncoding("utf-8");
    return this.res.getWriter();
  }

  @Override
  public boolean isLayoutContent() {
    return this.req instanceof UIContentServletRequest;
  }

  /**
   * @return <code>true</code> if a servlet page is asked for its XML (<code>ps-transform=false</code> outside
   *         a layout page): the default template is not applied.
   */
  private boolean isXML() {
    return this.req != null && !isLayoutContent() && "false".equals(this.req.getParameter("ps-transform"));
  }

  /**
   * @return the file, or <code>null</code>.
   */
  private File find(String location) {
    String loc = location.startsWith("/") ? location : "/" + location;
    KitResources resources = new KitResources(this.kit, new File(Settings.getContextPath()));
    File f = null;
    if (this.format != null && !this.format.isEmpty()) f = resources.find(KitResources.Zone.TEMPLATE, "/format-" + this.format + loc);
    if (f == null) f = resources.find(KitResources.Zone.TEMPLATE, loc);
    return f != null && f.isFile() ? f : null;
  }

  private static String owner(URI uri) {
    Group g = group(uri);
    return g != null ? g.getOwnerDirectory() : null;
  }

  private static String format(URI uri) {
    Group g = group(uri);
    return g != null ? g.getSiteFormat() : null;
  }

  private static Group group(URI uri) {
    try {
      return uri != null ? URIRule.getDefaultGroupForURI(uri) : null;
    } catch (DatabaseException ex) {
      return null;
    }
  }

}
