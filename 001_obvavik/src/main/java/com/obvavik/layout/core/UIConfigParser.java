package com.obvavik.layout.core;

import com.obvavik.common.util.CollectedError;
import com.obvavik.common.xml.SAXErrorCollector;
import com.obvavik.layout.LayoutException;
import com.obvavik.layout.utils.LayoutEntityResolver;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the configuration for the UI components from a configuration file.
 *
 * <p>This parser handles the file <code>[layout]/config.xml</code>. In particular the following:
 * <ul>
 *   <li>Block definitions</li>
 *   <li>Page definitions</li>
 *   <li>Dialog definitions</li>
 *   <li>Navigation menus</li>
 * </ul>
 *
 * <p>This parser uses strict validation, it will not load the configuration if the file is not valid.
 *
 */
public final class UIConfigParser {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIConfigParser.class);

  /**
   * The parser factory.
   */
  private static SAXParserFactory factory;

  /**
   * Private constructor as calls should be exclusively through the static methods.
   */
  private UIConfigParser(){}

  /**
   * Parse the specified file and load components into the given model.
   *
   * @param config    Configuration for the layouts.
   * @param model     The model to configure.
   * @param registry  The registry to use.
   *
   * @throws LayoutException If thrown by the parser.
   */
  public static void parse(File config, UIModel model, UIPatternRegistry registry) throws LayoutException {
    // The factory is built on first use and then shared by every later call.
    String configAppPath = toAppPath(config);
    LOGGER.info("Loading UI content configuration from {}", configAppPath);
    if (config.exists()) {
      SAXErrorCollector collector = new SAXErrorCollector(LOGGER);
      try {
        if (factory == null) {
          initFactory();
        }
        // Prepare the parser
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();

        // we prepare the version handler, the one that identifies the version in the first element
        collector.setException(CollectedError.Level.ERROR);
        collector.setErrorFlag(CollectedError.Level.WARNING);
        // The version handler replaces itself with a version-specific handler once it reads the
        // root element.
        UIConfigVersionHandler content = new UIConfigVersionHandler(reader, model, registry, collector);
        reader.setContentHandler(content);
        // we use our resolver
        reader.setEntityResolver(LayoutEntityResolver.getInstance());
        // we use our error collector
        reader.setErrorHandler(collector);

        // Parse the file as per the configuration/version we find
        LOGGER.debug("Parsing {}", configAppPath);
        // Passing the file URI as system id lets the parser open the file and resolve relative
        // references against its location.
        reader.parse(new InputSource(config.toURI().toString()));

      } catch (SAXException ex) {
        // Only SAX failures carry the collector, so its collected errors accompany the exception.
        throw new LayoutException("Unable to load model for "+model.getLayout(), ex, collector);
      } catch (ParserConfigurationException ex) {
        throw new LayoutException("Unable to load model for "+model.getLayout(), ex);
      } catch (IOException ex) {
        throw new LayoutException("Unable to load model for "+model.getLayout(), ex);
      }

    } else {
      LOGGER.debug("No UI components loaded from {} (no file)", configAppPath);
    }
  }

  /**
   * Configure the SAX parser factory to validate against the schema.
   *
   * @throws SAXNotRecognizedException If thrown by the factory
   * @throws SAXNotSupportedException  If thrown by the factory
   * @throws ParserConfigurationException If thrown by the factory
   */
  private static void initFactory() throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(true);
    f.setNamespaceAware(true);
    // Validation and namespace support are enabled both through the factory setters and through
    // the SAX feature flags.
    f.setFeature("http://xml.org/sax/features/validation", true);
    f.setFeature("http://xml.org/sax/features/namespaces", true);
    f.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    // do not expand external general entities
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory = f;
  }

  /**
   * Returns the configuration file path as an application path.
   *
   * @param f The configuration file
   * @return the part of the file URI after "WEB-INF"
   */
  private static String toAppPath(File f) {
    if (f == null)
      return null;
    // For "file:/srv/app/WEB-INF/layout/config.xml" this yields "/layout/config.xml". Without
    // "WEB-INF", indexOf gives -1 and the first six characters are cut.
    String abs = f.toURI().toString();
    return abs.substring(abs.indexOf("WEB-INF") + "WEB-INF".length());
  }

  /**
   * Identify the version of the configuration to use when parsing the file.
   *
   */
  private static final class UIConfigVersionHandler extends DefaultHandler implements ContentHandler {

    /**
     * The reader
     */
    private final XMLReader _reader;

    /**
     * The model to update.
     */
    private final UIModel _model;

    /**
     * The registry to use.
     */
    private final UIPatternRegistry _registry;

    /**
     * The SAX error collector.
     */
    private final SAXErrorCollector _collector;

    /**
     * Keep a reference to the locator.
     */
    private Locator _locator;

    public UIConfigVersionHandler(XMLReader reader, UIModel model, UIPatternRegistry registry,  SAXErrorCollector collector) {
      this._reader = reader;
      this._model = model;
      this._registry = registry;
      this._collector = collector;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      this._locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // Only the root element is inspected. With any other root name the handler is never
      // replaced, nothing is loaded and no error is raised.
      if ("layout-config".equals(localName)) {
        String version = atts.getValue("version");
        if ("1.4".equals(version)) {
          LOGGER.debug("Layout configuration 1.4 detected");
          UIConfigHandler14 handler = new UIConfigHandler14(this._model, this._registry, this._collector);
          // The locator is handed over first so positions in messages stay correct. The root start
          // event is forwarded by hand because the new handler was not yet registered when it
          // fired.
          handler.setDocumentLocator(this._locator);
          handler.startElement(uri, localName, qName, atts);
          this._reader.setContentHandler(handler);
          // The error handler is replaced as well, so later errors go to the version-specific
          // handler instead of the collector.
          this._reader.setErrorHandler(handler);
        } else if ("1.3".equals(version)) {
          LOGGER.debug("Layout configuration 1.3 detected");
          UIConfigHandler13 handler = new UIConfigHandler13(this._model, this._registry, this._collector);
          handler.setDocumentLocator(this._locator);
          handler.startElement(uri, localName, qName, atts);
          this._reader.setContentHandler(handler);
          this._reader.setErrorHandler(handler);
        } else if ("1.2".equals(version)) {
          LOGGER.debug("Layout configuration 1.2 detected");
          throw new SAXException("Layout configuration 1.2 is no longer supported");
        } else if ("1.1".equals(version)) {
          LOGGER.debug("Layout configuration 1.1 detected");
          throw new SAXException("Layout configuration 1.1 is no longer supported");
        } else {
          // Any other value, including a missing version attribute, is treated as 1.0 and
          // rejected.
          LOGGER.debug("Layout configuration 1.0 detected");
          throw new SAXException("Layout configuration 1.0 is no longer supported");
        }
      }
    }
  }
}
