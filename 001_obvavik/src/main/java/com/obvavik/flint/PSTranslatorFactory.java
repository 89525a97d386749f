package com.obvavik.flint;

import com.obvavik.common.properties.Settings;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.flint.api.ContentTranslator;
import org.obvavik.flint.api.ContentTranslatorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A translator factory
 */
public final class PSTranslatorFactory implements ContentTranslatorFactory {
  
  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSTranslatorFactory.class);
  
  /**
   * The translators for each mime type supported.
   */
  private final Map<String, ContentTranslator> translators = new ConcurrentHashMap<>();

 
  /**
   * Creates the translator factory for the server.
   */
  public PSTranslatorFactory() {
    // First initialize from the config
    Properties mapping = Settings.getProperties("index");
    // Each property maps a media type (key) to a translator class name (value); classes that fail
    // to load are logged and skipped. The ObvaVik types added afterwards replace any configured
    // entry for the same media type.
    if (mapping != null) {
      for (Map.Entry<?, ?> property : mapping.entrySet()) {
        String mediaType = property.getKey().toString();
        String className = property.getValue().toString();
        ContentTranslator translator = toTranslator(mediaType, className);
        if (translator != null) {
          this.translators.put(mediaType, translator);
        }
      }
    }
    // Then add overrides for the ObvaVik types
    this.translators.put("application/vnd.obvavik.comment+xml", new PSTranslatorWrapper("application/vnd.obvavik.comment+xml"));
    this.translators.put("application/vnd.obvavik.task+xml", new PSTranslatorWrapper("application/vnd.obvavik.task+xml"));
    this.translators.put("application/vnd.obvavik.url+xml", new PSTranslatorWrapper("application/vnd.obvavik.url+xml"));
  }
  
  @Override
  public ContentTranslator createTranslator(String mediaType) {
    // ConcurrentHashMap rejects null keys, hence the check; unknown types give null.
    return mediaType == null? null : this.translators.get(mediaType);
  }
  
  @Override
  public Collection<String> getMimeTypesSupported() {
    // This is a read-only view backed by the map, not a copy.
    return Collections.unmodifiableCollection(this.translators.keySet());
  }

  /**
   * Convert the translator class into a wrapper for the ObvaVik system.
   * 
   * @return the translator with the appropriate wrapping.
   */
  private static ContentTranslator toTranslator(String mediatype, String className) {
    try {
      // The class needs a public no-argument constructor. The instance is wrapped so its output
      // gets the index-data envelope.
      Class<?> translatorClass = Class.forName(className);
      ContentTranslator translator = (ContentTranslator)translatorClass.newInstance();
      return new PSTranslatorWrapper(mediatype, translator);
    } catch (ClassCastException ex) {
      LOGGER.error("Failed to cast {} to ContentTranslator", className, ex);
    } catch (InstantiationException ex) {
      LOGGER.error("Failed to instantiate ContentTranslator {}", className, ex);
    } catch (IllegalAccessException ex) {
      LOGGER.error("Failed to access ContentTranslator class {}", className, ex);
    } catch (ClassNotFoundException ex) {
      LOGGER.error("ContentTranslator class {} not found", className, ex);
    } catch (LinkageError ex) {
      // Covers class-loading and static initializer failures, which are errors rather than
      // exceptions.
      LOGGER.error("Failed to instantiate ContentTranslator {}", className, ex);
    }
    // Null tells the constructor to skip this media type.
    return null;
  }
}
