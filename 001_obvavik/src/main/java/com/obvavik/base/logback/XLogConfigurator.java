package com.obvavik.base.logback;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;
import org.xml.sax.helpers.DefaultHandler;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter2;

/**
 * Configures logback from an ObvaVik logging configuration: <code>WEB-INF/config/&lt;name&gt;</code>
 * when the web app has one, else the one shipped on the class path. The configuration writes its logs
 * under <code>${obvavik.logs}</code>, the folder <code>WEB-INF/state/logs</code> of the web app.
 */
public final class XLogConfigurator {

  private XLogConfigurator() {
  }

  /**
   * Replaces the logging configuration. A configuration that cannot be found or read leaves the
   * current one in place and is reported on the standard error.
   *
   * @param configName the file name of the configuration (e.g. "logback-obvavik.xml")
   */
  public static void reload(String configName) {
    ILoggerFactory factory = LoggerFactory.getILoggerFactory();
    if (!(factory instanceof LoggerContext)) return;
    LoggerContext context = (LoggerContext) factory;
    URL config = find(configName);
    if (config == null) {
      System.err.println("Logging configuration " + configName + " not found");
      return;
    }
    String root = Settings.getContextPath();
    String logs = root != null ? root + "WEB-INF" + File.separator + "state" + File.separator + "logs"
        : System.getProperty("java.io.tmpdir") + File.separator + "obvavik-logs";
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(context);
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(config.toString(), new DefaultHandler());
    } catch (Exception ex) {
      System.err.println("Unable to load logging configuration " + config + ": " + ex.getMessage());
      return;
    }
    context.reset();
    context.putProperty("obvavik.logs", logs);
    try {
      configurator.doConfigure(config);
    } catch (JoranException ex) {
      System.err.println("Unable to load logging configuration " + config + ": " + ex.getMessage());
    }
    new StatusPrinter2().printInCaseOfErrorsOrWarnings(context);
  }

  private static URL find(String name) {
    String root = Settings.getContextPath();
    File file = root != null ? new File(root, "WEB-INF/config/" + name) : null;
    if (file != null && file.isFile()) {
      try {
        return file.toURI().toURL();
      } catch (MalformedURLException ex) {
        // fall back on the class path
      }
    }
    return XLogConfigurator.class.getResource("/" + name);
  }

}
