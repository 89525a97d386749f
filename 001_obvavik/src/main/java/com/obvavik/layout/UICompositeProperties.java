package com.obvavik.layout;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIScope;
import com.obvavik.layout.env.VarInstance;
import com.obvavik.layout.url.UIComponentURL;
import com.obvavik.layout.utils.UIXMLUtils;
import com.obvavik.layout.utils.UserAgentSupport;
import com.obvavik.flint.IndexMaster;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description of the properties for the composite request, these
 * properties are defined as such:
 * <ul>
 * <li><code>wo-request.&lt;Name></code></li>
 * <li><code>wo-constant.&lt;Name></code></li>
 * <li><code>wo-jsessionid</code></li>
 * <li><code>cookie.&lt;Name></code></li>
 * <li><code>csrf-token</code></li>
 * <li><code>server....</code></li>
 * <li><code>member....</code></li>
 * <li><code>layout....</code></li>
 * <li><code>organization-xml</code></li>
 * <li><code>page.&lt;Name></code></li>
 * <li><code>permissions.&lt;Name></code></li>
 * <li><code>group....</code></li>
 * <li><code>config....</code></li>
 * <li><code>browser.current....</code></li>
 * <li><code>browser.supported....</code></li>
 * </ul>
 *
 */
public final class UICompositeProperties {

  /**
   * Checks that name match as in XML NCName.
   */
  private static final Pattern NCNAME = Pattern.compile("[a-zA-Z_][a-zA-Z_0-9\\-\\.]*");

  /**
   * The server message.
   */
  private static ServerMessage serverMessage = ServerMessage.get();

  /**
   * SLF4J logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UICompositeProperties.class);

  // Class attributes
  // ----------------------------------------------------------------------------------

  /**
   * The map containing all properties
   */
  private final Map<String, String> _properties = new HashMap<String, String>();

  // Constructors
  // --------------------------------------------------------------------------------------------

  /**
   * Composite properties related to a user request
   */
  public UICompositeProperties() {
    // The constants go in first, so any later set with the same key overwrites them.
    loadTemplateSettings(_properties);
    if (serverMessage.hasMessage()) {
      set("server.message", serverMessage.getMessage());
      set("server.messagehash", serverMessage.getMd5());
    }
  }

  // Public methods
  // ----------------------------------------------------------------------------------

  /**
   * Set a new server message.
   *
   * @param message The message to set.
   */
  protected void setServerMessage(String message) {
    // serverMessage is static, so setting or clearing it here also changes the message seen by
    // every instance constructed afterwards. Instances that already exist keep the properties they
    // copied.
    if (Strings.isEmpty(message)) {
      serverMessage.setMessage("");
      removeProperty("server.message");
      removeProperty("server.messagehash");
    } else {
      serverMessage.setMessage(message);
      set("server.message", serverMessage.getMessage());
      set("server.messagehash", serverMessage.getMd5());
    }
  }

  /**
   * Set a specific property.
   *
   * @param name  The property name
   * @param value The property value
   */
  protected void setProperty(String name, String value) {
    this.set(name, value);
  }

  /**
   * Returns the properties the composite.
   *
   * @return an unmodifiable map.
   */
  public Map<String, String> getPropertyMap() {
    // This is a live read-only view, so later set or remove calls show through it.
    return Collections.unmodifiableMap(this._properties);
  }

  /**
   * Load the specified member.
   *
   * @param member The member
   */
  protected void loadMember(Member member) {
    set("member.email", member.getEmail());
    set("member.firstname", member.getFirstName());
    set("member.surname", member.getSurname());
    set("member.username", member.getUsername());
    set("member.id", member.getId());
    // Only passwords with this prefix set (a member without password has none)
    // member.passwordformat, and the key is never removed otherwise.
    if (member.getPassword() != null && member.getPassword().startsWith("=?ISO-8859-1?")) {
      set("member.passwordformat", "old");
    }
  }

  /**
   * Load specified layout.
   *
   * @param layout The UI layout
   * @param scope  The UI scope
   */
  protected void loadLayout(UILayout layout, UIScope scope) {
    set("layout.name", layout.getName());
    set("layout.perspective", layout.perspective());
    set("layout.key", layout.getKey());
    set("layout.context", scope.toString());
    // The header XML is concatenated as markup without escaping, so it must already be well-formed
    // to keep organization-xml well-formed.
    UIConfig ui_config = OrganizationManager.instance().getUIConfig();
    set("layout.theme", ui_config.getTheme().toString());
    set("organization-xml", "<organization>" + ui_config.getHeaderXML()+"</organization>");
  }

  /**
   * Load specified page.
   *
   * @param component UI component
   * @param url       The composite URL
   */
  protected void loadPage(UIComponent component, UIComponentURL url) {
    set("page.id", component.style());
    set("page.componentid", component.getId());
    set("page.has-group", Boolean.toString(component.isGroupSpecific()));
    set("page.embed", Boolean.toString(url.isEmbed()));
    set("page.composite", url.getCompositeType());
    set("page.permission", component.permission());
  }

  /**
   * Load specified group.
   *
   * @param group  The group
   * @param config The properties for this group
   */
  protected void loadGroup(Group group, Properties config) {
    // A null group returns without clearing any group.* values set earlier.
    if (group == null) return;
    set("group.id", group.getId());
    set("group.name", group.getName());
    set("group.description", group.getDescription());
    set("group.title", group.getTitle());
    set("group.owner", group.getOwner());
    set("group.ownerdirectory", group.getOwnerDirectory());
    set("group.flags", group.getFlags());
    set("group.homeurl", group.getHomeURL());
    set("group.indexversion", group.getIndexVersion());
    set("group.defaultfolder", TemplateConstants.get("sitePrefix") + "/" + (group.getName().replace('-', '/')));
    set("group.indexed", Boolean.toString(IndexMaster.getInstance().isIndexable(group, config)));
    try {
      // If there is no default GroupURI, or looking it up fails, group.defaulthost stays unset.
      // The failure is only logged.
      GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
      if (gu != null)
        set("group.defaulthost", gu.getHost().getName());
    } catch (GetCollectionException ex) {
      LOGGER.warn("Failed to load defaulthost for group {}", group.getName());
    }
  }

  /**
   * Loads group specific properties.
   *
   * @param group The group properties
   */
  protected void loadGroupProperties(Properties group) {
    // Null and empty are both no-ops here. In contrast, loadGroupConfig requires a non-null
    // argument.
    if (group == null || group.isEmpty())
      return;
    // Load all group properties
    Enumeration<?> names = group.propertyNames();
    while (names.hasMoreElements()) {
      // propertyNames also returns keys from the defaults, and it throws ClassCastException if any
      // key is not a String.
      String name = (String) names.nextElement();
      set("group.properties." + name, group.getProperty(name));
    }
  }

  /**
   * Loads all the properties specified in the given properties object.
   *
   * @param config The properties object
   */
  protected void loadGroupConfig(Properties config) {
    // The config must not be null, because there is no guard here.
    Enumeration<?> names = config.propertyNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      set("config.group-properties." + name, config.getProperty(name));
    }
  }

  /**
   * Load properties from the specified var instance.
   *
   * @param var The var instance
   * @param ns  The namespace of the properties to load
   */
  protected void load(VarInstance var, String ns) {
    if (var == null)
      return;
    // Keys from the var map are used without a prefix, so they can replace any other property,
    // including wo-constant values.
    for (Map.Entry<String, String> e : var.map(ns).entrySet()) {
      set(e.getKey(), e.getValue());
    }
  }

  /**
   * Load permissions if available.
   *
   * @param permissions The permissions for the current user if they are logged on or null if they are not.
   */
  protected void load(Permissions permissions) {
    // With null permissions no permissions.* keys are set, so hasPermission returns false for
    // everything.
    if (permissions == null) return;
    set("permissions.loggedin", String.valueOf(permissions.getMemberId() != null));
    set("permissions.addeditxlinks", permissions.getAddEditXLinks());
    set("permissions.addreleasexlinks", permissions.getAddReleaseXLinks());
    set("permissions.addgroups", permissions.getAddGroups());
    set("permissions.addurls", permissions.getAddURLs());
    set("permissions.addxlinks", permissions.getAddXLinks());
    set("permissions.admindatabase", permissions.getAdminDatabase());
    set("permissions.adminsystem", permissions.getAdminSystem());
    set("permissions.approveallxlinks", permissions.getApproveAllXLinks());
    set("permissions.archiveallxlinks", permissions.getArchiveAllXLinks());
    set("permissions.archivegroup", permissions.getArchiveGroup());
    set("permissions.archiveuri", permissions.getArchiveURI());
    set("permissions.archivexlinks", permissions.getArchiveXLinks());
    set("permissions.assignallxlinks", permissions.getAssignAllXLinks());
    set("permissions.configproject", permissions.getConfigProject());
    set("permissions.deleteallxlinks", permissions.getDeleteAllXLinks());
    set("permissions.deletegroup", permissions.getDeleteGroup());
    set("permissions.deleteuri", permissions.getDeleteURI());
    set("permissions.deletexlinks", permissions.getDeleteXLinks());
    set("permissions.displaygroups", permissions.getDisplayGroups());
    set("permissions.editallxlinks", permissions.getEditAllXLinks());
    set("permissions.editallurls", permissions.getEditAllURLs());
    set("permissions.editgroup", permissions.getEditGroup());
    set("permissions.edituri", permissions.getEditURI());
    set("permissions.editxlinks", permissions.getEditXLinks());
    set("permissions.setgroups", permissions.getSetGroups());
    set("permissions.viewgroup", permissions.getViewGroup());
    set("permissions.viewmembers", permissions.getViewMembers());
    set("permissions.viewuri", permissions.getViewURI());
  }

  /**
   * Load the request parameters, cookies and request details into these properties.
   *
   * @param req the servlet request.
   */
  protected void load(HttpServletRequest req) {
    if (req == null) return;
    set("browser.current.support-level", UserAgentSupport.check(req.getHeader("User-Agent")).name());
    // Every name gets a leading comma, which substring(1) then drops. This requires at least one
    // supported browser, because substring(1) of an empty builder throws
    // StringIndexOutOfBoundsException.
    StringBuilder supp = new StringBuilder();
    for (String supported : UserAgentSupport.getSupportedBrowsers()) {
      supp.append(',').append(supported);
    }
    set("browser.supported.names", supp.substring(1));
    // Cookies and request parameters
    loadCookies(req.getCookies());
    // Cookies and parameters use different prefixes (cookie. and wo-request.), so their order does
    // not matter.
    loadParameters(req);
    // Add session identifier
    set("wo-jsessionid", req.getSession().getId());
    // Add CSRF token if available
    String csrfToken = SecurityUtils.getAntiCSRFToken(req.getSession());
    if (csrfToken != null)
      set("csrf-token", csrfToken);
    // Add the request URL
    set("page.scheme", Settings.getServerScheme());
    set("page.host", req.getServerName());
    set("page.port", Settings.getServerPort());
    String port = Settings.getServerPort() != Rules.getDefaultPort(Settings.getServerScheme()) ? ":" + Settings.getServerPort() : "";
    set("page.url", Settings.getServerScheme() + "://" + req.getServerName() + port + req.getRequestURI());
    set("page.path", req.getRequestURI());
    set("page.query-string", req.getQueryString());
  }


  /**
   * @param permission The permission to check.
   * @return <code>true</code> if the current user has the specified permission
   */
  public boolean hasPermission(String permission) {
    // Only the exact text "true" grants a permission. A missing key, or any other value, means
    // false.
    return "true".equals(this._properties.get("permissions." + permission));
  }

  /**
   * @param name The name of the property to return
   * @return the value of the specified property
   */
  public String getProperty(String name) {
    return this._properties.get(name);
  }

  /**
   * Remove a specific property.
   *
   * @param name The property name.
   */
  public void removeProperty(String name) {
    this._properties.remove(name);
  }

  /**
   *
   * @return the XML representation of those properties.
   */
  public String toXML() {
    return UIXMLUtils.toXML(getPropertyMap());
  }

  /** ----------------------------------- PRIVATE METHODS -------------------------------- **/

  /**
   * Load the settings as global settings (e.g. PublicAPI)
   *
   * @param p the map to store properties.
   */
  private static void loadTemplateSettings(Map<String, String> p) {
    // Keys are lowercased and null values are skipped, so an absent setting leaves no key at all.
    for (String key : Settings.TEMPLATE_PROPERTY_NAMES) {
      String value = Settings.get("global", key);
      if (value != null)
        p.put("wo-constant." + key.toLowerCase(), value);
    }

    if (GlobalSettings.get("apiPort") != null)
      p.put("wo-constant.apiport", GlobalSettings.get("apiPort"));
    if (GlobalSettings.get("publishEngineUrl") != null)
      p.put("wo-constant.publishengineurl", GlobalSettings.get("publishEngineUrl"));

    p.put("wo-constant.indexversion", String.valueOf(Settings.CURRENT_INDEX_VERSION));
    p.put("wo-constant.buildnumber", Settings.getObvaVikVersion());

    // These four keys are always present, using the given fallback when the setting is missing. An
    // absent license expiry is stored as an empty string.
    p.put("wo-constant.maxworkflownotifications", GlobalSettings.get("maxWorkflowNotifications", "20"));
    p.put("wo-constant.maxversionnotifications", GlobalSettings.get("maxVersionNotifications", "20"));
    p.put("wo-constant.maxattachmentsize", GlobalSettings.get("maxAttachmentSize", String.valueOf(10000000)));
    p.put("wo-constant.licenseexpires", GlobalSettings.get("licenseExpires", ""));
  }

  /**
   * Add specified property, or remove it if the value is null.
   *
   * @param key   key for storage
   * @param value new value
   */
  private void set(String key, String value) {
    // Only this overload removes a key on null. The Boolean, Number and Collection overloads pass
    // their value through String.valueOf, so a null there is stored as the text "null" and does
    // not remove the key.
    if (value != null)
      this._properties.put(key, value);
    else
      this._properties.remove(key);
  }

  /**
   * Add specified property.
   *
   * @param key   key for storage
   * @param value new value
   */
  private void set(String key, Boolean value) {
    set(key, String.valueOf(value));
  }

  /**
   * Add specified property.
   *
   * @param key   key for storage
   * @param value new value
   */
  private void set(String key, Number value) {
    set(key, String.valueOf(value));
  }

  /**
   * Add specified property.
   *
   * @param key   key for storage
   * @param value new value
   */
  private void set(String key, Collection<String> value) {
    set(key, String.valueOf(value));
  }

  /**
   * Load cookies into this object.
   *
   * @param cookies cookies to load.
   */
  private void loadCookies(Cookie[] cookies) {
    if (cookies == null) return;
    // Names are lowercased, so cookies that differ only in case share one key and the last one
    // wins.
    for (Cookie c : cookies) {
      String name = c.getName();
      boolean match = true;
      // Each dot-separated part of a cookie name must match NCNAME on its own, so "a..b" or ".a"
      // is rejected because of the empty part. String.split drops trailing empty parts, so "a."
      // passes as "a".
      String[] elems = name.split("\\.");
      for (String elem : elems) {
        // There is no break, so a name with several bad parts logs once per bad part. One bad part
        // is enough to exclude the cookie.
        if (!(NCNAME.matcher(elem).matches())) {
          LOGGER.debug("Cookie name '{}' does not match NCName pattern: not included", name);
          match = false;
        }
      }
      // only load cookie if valid name
      if (match) {
        set("cookie." + name.toLowerCase(), URLCoder.decode(c.getValue()));
      }
    }
  }

  /**
   * Load request parameters into properties.
   *
   * @param req The servlet request.
   */
  private void loadParameters(ServletRequest req) {
    Enumeration<?> i = req.getParameterNames();
    while (i.hasMoreElements()) {
      String name = (String) i.nextElement();
      // Unlike cookie names, a parameter name is matched whole (dots are allowed by NCNAME) and
      // keeps its case in the key.
      if (NCNAME.matcher(name).matches()) {
        // Load the value(s)
        String[] values = req.getParameterValues(name);
        // single value
        if (values.length == 1) {
          set("wo-request." + name, values[0]);
        // multiple values
        } else {
          // The suffixes start at 1, not 0.
          for (int j = 0; j < values.length; j++) {
            set("wo-request." + name + ".value" + (j + 1), values[j]);
          }
        }
      } else {
        LOGGER.warn("Parameter name '{}' does not match NCName pattern: not included", name);
      }
    }
  }

}
