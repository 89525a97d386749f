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
import com.obvavik.layout.content.UIProcessResult;
import com.obvavik.layout.content.UITransformer;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIContentDefinable;
import com.obvavik.layout.core.UIContentSecurityPolicy;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
}
