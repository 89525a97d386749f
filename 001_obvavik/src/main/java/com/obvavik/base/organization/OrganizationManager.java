package com.obvavik.base.organization;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The organisation settings of each kit, read from
 * <code>WEB-INF/config/template/&lt;kit&gt;/organization/</code>: <code>organization.properties</code>
 * (<code>senderEmail</code>, <code>emailDomain</code>, <code>logo</code>, <code>theme</code>) and an
 * optional <code>header.xml</code> (a well-formed XML fragment).
 *
 * <p>Each kit with a <code>senderEmail</code> has an email configuration; the look of the pages is
 * the one of the kit named by the template setting <code>customFolder</code>.
 */
public final class OrganizationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  private static final OrganizationManager INSTANCE = new OrganizationManager();

  /** The email configurations, by kit. */
  private final Map<String, EmailConfig> _emails = new ConcurrentHashMap<>();

  private volatile UIConfig _ui = UIConfig.DEFAULT;

  private OrganizationManager() {
  }

  /**
   * @return the single instance.
   */
  public static OrganizationManager instance() {
    return INSTANCE;
  }

  /**
   * (Re)loads the organisation settings of every kit.
   */
  public void load() {
    this._emails.clear();
    this._ui = UIConfig.DEFAULT;
    File[] kits = Settings.getContextPath() == null ? null
        : new File(Settings.getContextPath(), "WEB-INF/config/template").listFiles(File::isDirectory);
    String custom = TemplateConstants.get("customFolder");
    for (int i = 0; kits != null && i < kits.length; i++) {
      File folder = new File(kits[i], "organization");
      File file = new File(folder, "organization.properties");
      if (!file.isFile()) continue;
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        p.load(in);
        String sender = p.getProperty("senderEmail");
        if (sender != null && !sender.isEmpty()) {
          this._emails.put(kits[i].getName(), new EmailConfig(sender, p.getProperty("emailDomain")));
        }
        if (kits[i].getName().equals(custom)) {
          File header = new File(folder, "header.xml");
          String xml = header.isFile() ? new String(Files.readAllBytes(header.toPath()), StandardCharsets.UTF_8) : "";
          this._ui = new UIConfig(p.getProperty("logo"), p.getProperty("theme", "default"), xml);
        }
      } catch (IOException ex) {
        LOGGER.error("Unable to load the organization settings {}", file, ex);
      }
    }
    LOGGER.info("Loaded {} organization email configuration(s)", this._emails.size());
  }

  /**
   * @return the kits that have an email configuration.
   */
  public Set<String> getEmailConfigTemplates() {
    return Collections.unmodifiableSet(this._emails.keySet());
  }

  /**
   * @param template the name of the kit
   * @return its email configuration or <code>null</code>.
   */
  public EmailConfig getEmailConfig(String template) {
    return this._emails.get(template);
  }

  /**
   * @return the look of the pages (never <code>null</code>).
   */
  public UIConfig getUIConfig() {
    return this._ui;
  }

}
