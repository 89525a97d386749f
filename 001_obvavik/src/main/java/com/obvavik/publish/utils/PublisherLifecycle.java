/*
 * At startup, reads template.properties and global.properties from the ObvaVik configuration
 * folder and compares four of their values with the current Berlioz global settings: scheme, port,
 * redirect ports and API port. start() decides which values differ and passes only those to
 * saveNewProperties. saveNewProperties copies every current setting, overrides the changed ones,
 * rewrites the Berlioz properties file and reloads GlobalSettings, so later readers such as
 * PortRedirectFilter's lazy init see the new values. Missing or unreadable ObvaVik files leave the
 * settings untouched.
 */
package com.obvavik.publish.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.LifecycleListener;
import org.weborganic.berlioz.xml.XMLProperties;

/**
 * A lifecyle bean for the Publisher application.
 * 
 * At startup, updates Publisher properties in case they have been changed in the Obvavik properties.
 * 
 */
public final class PublisherLifecycle implements LifecycleListener {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublisherLifecycle.class);

  public PublisherLifecycle() {
    // Nothing to do
  }

  @Override
  public boolean start() {

    System.out.println("[BERLIOZ_INIT] Lifecycle: Setting up port and scheme properties");

    // Each flag records whether the ObvaVik file holds a different value, so only changed keys are
    // later written.
    boolean newScheme = false;
    boolean newPort = false;
    boolean newApiPort = false;
    boolean newRedirectPorts = false;
    String scheme = GlobalSettings.get("publisher.scheme");
    // Read once and reused for both scheme and port; null when the file is absent or fails to
    // load, which leaves both values as they are.
    Properties templateProperties = getObvavikProperties("template");
    if (templateProperties != null) {
      String psscheme = templateProperties.getProperty("webSiteScheme");
      // Example: setting "http" and file value "https" gives scheme "https" and newScheme true; an
      // equal or absent file value keeps the flag false.
      if (psscheme != null && !psscheme.equals(scheme)) {
        scheme = psscheme;
        newScheme = true;
      }
    }

    String port = GlobalSettings.get("publisher.port");
    if (templateProperties != null) {
      String psport = templateProperties.getProperty("webSitePort");
      if (psport != null && !psport.equals(port)) {
        port = psport;
        newPort = true;
      }
    }

    String redirectPorts = GlobalSettings.get("publisher.redirectports");
    // global.properties supplies the redirect ports and the ObvaVik API port, under the same
    // change rule.
    Properties globalProperties = getObvavikProperties("global");
    if (globalProperties != null) {
      String psredirectPorts = globalProperties.getProperty("redirectPorts");
      if (psredirectPorts != null && !psredirectPorts.equals(redirectPorts)) {
        redirectPorts = psredirectPorts;
        newRedirectPorts = true;
      }
    }

    String apiport = GlobalSettings.get(ConfigProperties.OBVAVIK_PORT);
    if (globalProperties != null) {
      String psapiport = globalProperties.getProperty("apiPort");
      if (psapiport != null && !psapiport.equals(apiport)) {
        apiport = psapiport;
        newApiPort = true;
      }
    }

    // When nothing differs, the properties file is not rewritten; unchanged values are passed as
    // null so saveNewProperties skips them.
    if (newScheme || newPort || newApiPort || newRedirectPorts) {
      saveNewProperties(newScheme ? scheme : null, newPort ? port : null, newApiPort ? apiport : null, newRedirectPorts ? redirectPorts : null);
    }

    // Returns true even when saving failed, because saveNewProperties only logs the IOException.
    return true;
  }

  @Override
  public boolean stop() {
    System.out.println("[BERLIOZ_STOP] Lifecycle: Stopping cleaner thread");
    return true;
  }

  /**
   * Returns a set of properties in the Obvavik configuration folder, if any.
   * 
   * @param propertiesFileName
   *          The name of the property file.
   * @return a set of properties in the Obvavik configuration folder, if any.
   */
  private static Properties getObvavikProperties(String propertiesFileName) {
    // If the repository is A/B/C, B is taken as the webapp folder and A as the install folder,
    // giving A/webapp/WEB-INF/config/<name>.properties.
    File publisherWebappDir = GlobalSettings.getRepository().getParentFile();
    if (!publisherWebappDir.exists() || !publisherWebappDir.isDirectory())
      return null;

    File installDir = publisherWebappDir.getParentFile();
    if (!installDir.exists() || !installDir.isDirectory())
      return null;

    File propFile = new File(installDir, "webapp" + File.separator + "WEB-INF" + File.separator + "config"
        + File.separator + propertiesFileName + ".properties");

    if (!propFile.exists() || !propFile.isFile())
      return null;

    Properties props = new Properties();
    // The stream is closed by try-with-resources; a read failure returns null, so the caller
    // treats it as if the file were missing.
    try (FileInputStream propStream = new FileInputStream(propFile)) {
      props.load(propStream);
      return props;
    }
    catch (IOException ex) {
      LOGGER.error("Failed to read Obvavik properties file " + propertiesFileName + ":" + ex.getLocalizedMessage());
      return null;
    }

  }

  /**
   * Saves new properties into the Berlioz properties file and reloads the global settings.
   * 
   * @param scheme
   *          Publisher scheme
   * @param port
   *          Publisher port
   * @param apiport
   *          ObvaVik API port
   * @param redirectports
   *          Redirect ports
   */
  private static void saveNewProperties(String scheme, String port, String apiport, String redirectports) {
    // Guard for direct calls with nothing to change, so the file is not rewritten needlessly.
    if (scheme == null && port == null && apiport == null && redirectports == null) {
      return;
    }

    // Copying every current setting first keeps the rewritten file complete, since store replaces
    // the whole file rather than merging.
    XMLProperties newProps = new XMLProperties();
    Enumeration<String> propNames = GlobalSettings.propertyNames();
    while (propNames.hasMoreElements()) {
      String propName = propNames.nextElement();
      newProps.setProperty(propName, GlobalSettings.get(propName));
    }

    if (scheme != null) {
      newProps.setProperty("publisher.scheme", scheme);
      System.out.println("[BERLIOZ_INIT] Lifecycle: Setting publisher.scheme to " + scheme);
    }

    if (port != null) {
      newProps.setProperty("publisher.port", port);
      System.out.println("[BERLIOZ_INIT] Lifecycle: Setting publisher.port to " + port);
    }

    if (redirectports != null) {
      newProps.setProperty("publisher.redirectports", redirectports);
      System.out.println("[BERLIOZ_INIT] Lifecycle: Setting publisher.redirectports to " + redirectports);
    }

    if (apiport != null) {
      newProps.setProperty(ConfigProperties.OBVAVIK_PORT, apiport);
      System.out.println("[BERLIOZ_INIT] Lifecycle: Setting " + ConfigProperties.OBVAVIK_PORT + " to " + apiport);
    }

    try {
      // The file is written before GlobalSettings.load(), so the reload reads the new values; if
      // writing fails, the reload is skipped.
      try (FileOutputStream fos = new FileOutputStream(GlobalSettings.getPropertiesFile())) {
        newProps.store(fos, "This properties file was saved by the Publisher Lifecycle class.");
      }
      GlobalSettings.load();
    }
    catch (IOException ex) {
      LOGGER.error("Failed to store Properties file: " + ex.getLocalizedMessage());
    }
  }

}
