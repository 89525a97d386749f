package com.obvavik.layout;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.WebSettings;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.performance.PerformanceUtils;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.CreateGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.http.HttpAutoGzipOutputStream;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.content.UIContentRequest;
import com.obvavik.layout.content.UIContentRetriever;
import com.obvavik.layout.content.UIDualContentRetriever;
import com.obvavik.layout.content.UIGeneratorInvoker;
import com.obvavik.layout.content.UIProcessResult;
import com.obvavik.layout.content.UIServletInvoker;
import com.obvavik.layout.content.UITransformer;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIContentDefinable;
import com.obvavik.layout.core.UIContentSecurityPolicy;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;
import com.obvavik.layout.core.UIPage;
import com.obvavik.layout.core.UIResourceFinder;
import com.obvavik.layout.core.UIResourceFinderFactory;
import com.obvavik.layout.core.UIScope;
import com.obvavik.layout.core.UIVariable;
import com.obvavik.layout.env.UIEnvironment;
import com.obvavik.layout.env.UIVariableResolver;
import com.obvavik.layout.env.VarGroupURI;
import com.obvavik.layout.env.VarMember;
import com.obvavik.layout.env.VarURI;
import com.obvavik.layout.url.UIBaseURL;
import com.obvavik.layout.url.UIComponentURL;
import com.obvavik.layout.url.URLAnalyzer;
import com.obvavik.layout.url.URLVariableBindings;
import com.obvavik.flint.IndexMaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.obvavik.furi.Parameters;
import org.obvavik.furi.ResolvedVariables;
import org.obvavik.furi.VariableBinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for the Layout manager.
 */
public final class LayoutManager extends HttpServlet {

  /**
   * Lifecycle version UID
   */
  private static final long serialVersionUID = 3L;

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutManager.class);

  // Constants for the url parameters.
  // ---------------------------------------------------------------------------------------

  /**
   * Sub-parameter used to set the layout perspective.
   */
  public static final String PERSPECTIVE_PARAM = "ps-perspective";

  /**
   * Parameter used to reload the layout style sheets.
   */
  public static final String RELOAD_PARAM = "ps-reload";

  /**
   * Parameter used to insert a server message into a composite.
   */
  public static final String SERVERMESSAGE_PARAM = "ps-servermessage";

  /**
   * Parameter used to disable the bundling of resources.
   */
  public static final String BUNDLE_PARAM = "ps-bundle";

  /**
   * Parameter used to add or remove the theme style sheet.
   */
  public static final String ASPECT_PARAM_PLACEHOLDER_UNUSED = null;

  /**
   * Parameter set to "false" to get the XML of the composite instead of its transformation.
   */
  private static final String TRANSFORM_PARAM = "ps-transform";

  /**
   * The layouts, by kit and perspective.
   */
  private transient UILayoutFactory layouts;

  /**
   * The model managers, by layout.
   */
  private transient UIModelManagerFactory managers;

  /**
   * The finders of the templates, by layout.
   */
  private transient UIResourceFinderFactory finders;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    File webapp = new File(config.getServletContext().getRealPath("/"));
    this.managers = UIModelManagerFactory.newInstance(webapp);
    this.finders = UIResourceFinderFactory.newInstance(webapp);
  }

  /**
   * Serves a page, block or dialog: the URL gives the component, the component gives its contents
   * (generators and servlets), the contents are put together as XML and transformed with the
   * template of the component in the kit.
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    req.setCharacterEncoding("utf-8");
    Database db = null;
    try {
      db = Database.open();
      Transaction tr = new Transaction(db);
      tr.begin();
      process(req, res, db, tr);
      tr.commit();
    } catch (DatabaseException ex) {
      LOGGER.error("Database error while serving {}", req.getRequestURI(), ex);
      if (!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    } catch (LayoutException ex) {
      LOGGER.error("Unable to load the layout for {}", req.getRequestURI(), ex);
      if (!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    } finally {
      if (db != null) db.close();
    }
  }

  private void process(HttpServletRequest req, HttpServletResponse res, Database db, Transaction tr)
      throws DatabaseException, LayoutException, IOException, ServletException {
    // 1. The URL: type of component, group (or "~") and path of the component
    URLAnalyzer analyzer = URLAnalyzer.newInstance(req);
    UIBaseURL base = null;
    try {
      base = analyzer.getBase(db);
    } catch (IllegalArgumentException | NullPointerException ex) {
      LOGGER.debug("No layout URL {}", req.getRequestURI(), ex);
    }
    // Not a page, block or dialog (its type resolves to none): a static file, served by the
    // container's default servlet
    if (base == null || base.hasError()) {
      RequestDispatcher files = getServletContext().getNamedDispatcher("default");
      if (files != null) files.forward(req, res);
      else res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    Group group = base.getGroup();

    // 2. The layout of the kit of the group, in the perspective asked for
    if (this.layouts == null) this.layouts = UILayoutFactory.newInstance(TemplateConstants.get("customFolder"));
    String owner = group != null && group.getOwnerDirectory() != null ? group.getOwnerDirectory() : "default";
    UILayout layout = this.layouts.newLayout(owner, req.getParameter(PERSPECTIVE_PARAM));
    req.setAttribute("com.obvavik.layout." + PERSPECTIVE_PARAM, layout.perspective());
    UIModelManager manager = this.managers.getManager(layout);
    if ("true".equals(req.getParameter(RELOAD_PARAM))) manager.clear();
    manager.ensureLoaded();

    // 3. The component matching the path
    UIComponentURL url = analyzer.find(base, manager.getPatternLookup());
    UIComponent component = url.hasError() ? null : manager.getComponent(url.getComponentId());
    if (component == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    analyzer.analyze(url, URLVariableBindings.newDefault(db, tr, req, group));

    // 4. The user, the permissions and the properties of the composite
    Long memberId = SecurityUtils.getAuthenticatedMemberId(req);
    Member member = memberId != null ? DatabaseQuery.getMemberById(db, memberId) : null;
    Permissions permissions = new Permissions();
    boolean access = PermissionManager.check(req, db, permissions, group != null ? new ViewOrEditGroupCheck(group) : new NoCheck());
    UICompositeProperties properties = new UICompositeProperties();
    String message = req.getParameter(SERVERMESSAGE_PARAM);
    if (message != null && "true".equals(String.valueOf(permissions.getAdminSystem()))) properties.setServerMessage(message);
    properties.load(permissions);
    if (member != null) properties.loadMember(member);
    properties.loadLayout(layout, base.getScope());
    properties.loadPage(component, url);
    properties.load(req);
    UIEnvironment env = new UIEnvironment(req, properties.getPropertyMap(), url.getResolverResult());
    env.loadVariables(manager.variables(component), new UIVariableResolver(db, tr, req, group));
    if (member != null) env.put("member", new VarMember(member, properties.hasPermission("adminsystem"), null));
    VarURI var = env.getURIVariable();
    properties.load(var, "uri");

    // 5. The special pages: login for anonymous users without access, 403 for the others
    int status = HttpServletResponse.SC_OK;
    if ((!access && component instanceof UIPage) || !component.hasPermission(env) || (var != null && !var.hasAccess())) {
      UIComponent special = member == null ? manager.getLogin(component) : manager.getForbidden(component);
      status = member == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN;
      if (special == null) {
        res.sendError(status);
        return;
      }
      component = special;
    }

    // 6. The composite and its contents
    UICompositeBuilder builder = new UICompositeBuilder(req, res);
    builder.setEnvironment(env);
    builder.setLayout(layout);
    builder.setManager(manager);
    builder.setScope(base.getScope());
    builder.setURL(url);
    UIComposite composite = builder.build(component);
    URI uri = var != null && var.get("id") != null ? DatabaseQuery.getURIById(db, Long.valueOf(var.get("id"))) : null;
    UIContentRetriever retriever = new UIDualContentRetriever(new UIGeneratorInvoker(db, tr, group, member, uri),
        new UIServletInvoker(getServletContext()));
    StringWriter xml = new StringWriter();
    UIPrinterXML printer = new UIPrinterXML(xml);
    printer.printXMLDeclaration();
    printer.printComponentStart(component);
    printer.printHeader(properties);
    if (composite.getNavigation() != null) printer.printNavigation(composite.getNavigation());
    List<UIProcessResult> results = new ArrayList<>();
    if (!print(printer, xml, composite, component, retriever, results)) return;
    if (composite.isPage()) {
      for (UIBlock block : composite.getBlocks()) {
        print(printer, xml, composite, block, retriever, results);
      }
    }
    printer.printComponentEnd(component);
    printer.flush();
    if (status == HttpServletResponse.SC_OK) status = toHttpStatus(UIProcessResult.toStatus(results));
    res.setStatus(status);

    // 7. Output: the XML as is, or transformed by the template of the component
    if ("false".equals(req.getParameter(TRANSFORM_PARAM))) {
      res.setContentType("text/xml;charset=utf-8");
      res.getWriter().write(xml.toString());
      return;
    }
    // The template of the component in the first kit of the layout chain that has one
    UIResourceFinder finder = this.finders.newFinder(layout);
    File template = finder.findTemplate(component, true);
    if (template == null) throw new ServletException("No template for " + component.type() + " " + component.getId());
    res.setContentType("text/html;charset=utf-8");
    PrintWriter out = res.getWriter();
    try {
      StringWriter html = new StringWriter();
      UITransformer.transform(template, xml.toString(), properties.getPropertyMap(), html, "true".equals(req.getParameter(RELOAD_PARAM)));
      if (composite.isPage() && !composite.isEmbed()) {
        UIPrinterHTML page = new UIPrinterHTML(out, !"false".equals(req.getParameter(BUNDLE_PARAM)) && WebSettings.get("bundle", false), WebSettings.get("minimize", false));
        page.setLayout(layout);
        page.printDoctype();
        page.printHtmlStart();
        page.printHeadStart();
        page.printHeadTitle(req.getServerName(), group != null ? group.getName() : null, composite.getTitle());
        page.printAntiCSRFToken(req.getSession());
        page.printShortcutIcon(properties.getProperty("layout.theme"));
        page.printStyles(composite, properties);
        page.printHeadEnd();
        page.printBodyStart(component, composite.isFullPage(), properties.getProperty("layout.theme"), null);
        page.printPSContainerStart();
        out.println(html);
        page.printPSContainerEnd();
        page.printScripts(composite, properties);
        page.printBodyEnd(component);
        page.printHtmlEnd();
        page.flush();
      } else {
        out.write(html.toString());
      }
    } catch (TransformerException ex) {
      throw new ServletException("Unable to transform " + component.type() + " " + component.getId(), ex);
    }
  }

  /**
   * Fetches the contents of a component and prints them.
   *
   * @return <code>false</code> if a content interrupted the request (the login redirects).
   */
  private static boolean print(UIPrinterXML printer, StringWriter xml, UIComposite composite, UIComponent c,
      UIContentRetriever retriever, List<UIProcessResult> all) {
    List<UIContentRequest> requests = composite.getContentRequests((UIContentDefinable) c);
    if (requests == null) requests = Collections.emptyList();
    List<UIProcessResult> results = retriever.get(requests);
    UIProcessResult.Status status = UIProcessResult.toStatus(results);
    if (status == UIProcessResult.Status.INTERRUPT) return false;
    if (c == composite.getComponent()) all.addAll(results);
    printer.printEnvironment(composite.getParameters(c));
    printer.printContentStart(c, composite.getHref(c), c == composite.getComponent() || !requests.isEmpty(), status);
    printer.flush();
    for (UIProcessResult r : results) {
      xml.append(r.getContent());
    }
    xml.append("</content>");
    return true;
  }

  private static int toHttpStatus(UIProcessResult.Status status) {
    switch (status) {
      case BAD_REQUEST: return HttpServletResponse.SC_BAD_REQUEST;
      case UNAUTHORIZED: return HttpServletResponse.SC_UNAUTHORIZED;
      case FORBIDDEN: return HttpServletResponse.SC_FORBIDDEN;
      case NOT_FOUND: return HttpServletResponse.SC_NOT_FOUND;
      case ERROR: return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      default: return HttpServletResponse.SC_OK;
    }
  }
}
