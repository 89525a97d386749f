package com.obvavik.layout.utils;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver for the Layout Configuration DTDs.
 *
 * <p>This entity resolver has 2 functions:
 * <ol>
 * <li>allow us to register a version specific DTD based on the public id</li>
 * <li>use a local copy of the DTD's from the classpath</li>
 * </ol>
 *
 */
public final class LayoutEntityResolver implements EntityResolver {

  /**
   * A public ID must start with this prefix and end with the suffix; the text between them picks
   * the DTD file.
   */
  private static final String PUBLIC_ID_PREFIX = "-//ObvaVik//DTD::Layout Config";

  private static final String PUBLIC_ID_SUFFIX = "//EN";

  /**
   * Shared instance; the resolver keeps no per-parse state.
   */
  private static final LayoutEntityResolver SINGLETON = new LayoutEntityResolver();

  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutEntityResolver.class);

  private LayoutEntityResolver() {
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    InputSource source = null;
    String dtd = toFileName(publicId, systemId);
    if (dtd != null) {
      LOGGER.debug("resolved {} to /com/obvavik/layout/library/{}", publicId, dtd);
      // The DTD is read from the classpath instead of the system ID.
      InputStream inputStream = LayoutEntityResolver.class.getResourceAsStream("/com/obvavik/layout/library/" + dtd);
      source = new InputSource(inputStream);
    } else {
      LOGGER.info("Tried to use the entity resolver on unknown public ID '{}'", publicId);
      // Unknown public IDs fall back to the system ID.
      source = new InputSource(systemId);
    }
    return source;
  }

  public static LayoutEntityResolver getInstance() {
    return SINGLETON;
  }

  private static String toFileName(String publicId, String systemId) {
    if (publicId == null) return null;
    if (publicId.startsWith(PUBLIC_ID_PREFIX) && publicId.endsWith(PUBLIC_ID_SUFFIX)) {
      // For "-//ObvaVik//DTD::Layout Config 1.0//EN" the middle " 1.0" becomes "-1.0", giving
      // "layout-config-1.0.dtd".
      String typeVersion = publicId.substring(PUBLIC_ID_PREFIX.length(), publicId.length()-PUBLIC_ID_SUFFIX.length()).toLowerCase().replace(' ', '-');
      // An empty middle means a bare prefix and suffix; "layout-config" must then appear after the
      // start of the system ID.
      if (typeVersion.length() > 0) return "layout-config"+typeVersion+".dtd";
      else if (systemId != null && systemId.endsWith(".dtd") && systemId.indexOf("layout-config") > 0) {
        LOGGER.warn("Public ID is not setup properly {}, using System ID instead {}", publicId, systemId);
        // For "dtd/layout-config-2.0.dtd" this keeps "layout-config-2.0.dtd".
        return systemId.substring(systemId.lastIndexOf("layout-config"));
      } else return null;

    } else return null;
  }

}
