package com.obvavik.xml.xslt;

import com.obvavik.xml.XMLToolsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public final class XSLTUtil {

  /**
   * Keyed by the URL string rather than the URL, so lookups avoid URL.equals and hashCode, which
   * may resolve host names. Hashtable rejects null values.
   */
  private static final Map<String, Templates> CACHE = new Hashtable<String, Templates>();

  /**
   * Return the templates for this URL, loading and caching them if they are not cached yet.
   * 
   * @param url The URL where the XSLT stylesheet can be found.
   * @return the compiled stylesheet or <code>null</code> if url was null.
   */
  public static Templates getTemplates(URL url) {
    if (url == null)
      return null;
    Templates templates = CACHE.get(url.toString());
    if (templates == null) {
      templates = toTemplates(url);
      // For a non-null URL, toTemplates throws instead of returning null, so this put never
      // receives a null value.
      CACHE.put(url.toString(), templates);
    }
    return templates;
  }

  /**
   * Resolves the resource through this class's loader. A missing resource throws instead of
   * returning null as getTemplates does.
   */
  public static Templates getTemplatesFromResource(String resource) {
    ClassLoader loader = XSLTUtil.class.getClassLoader();
    URL url = loader.getResource(resource);
    if (url == null)
      throw new XMLToolsException("Unable to find templates at " + resource);

    return getTemplates(url);
  }

  /**
   * Compiles without caching, with a new factory on every call.
   */
  protected static Templates toTemplates(File stylepath) throws XMLToolsException {

    Source s = new StreamSource(stylepath);
    TransformerFactory tf = TransformerFactory.newInstance();
    try {
      return tf.newTemplates(s);
    } catch (TransformerConfigurationException ex) {
      throw new XMLToolsException("Unable to load XSLT templates", ex);
    }
  }

  /**
   * Returns the stylesheet templates for the specified URL.
   * 
   * <p>
   * If they couldn't be loaded properly, an XMLToolsException is thrown.
   * 
   * @param url The URL where the XSLT stylesheet can be found.
   * 
   * @return the compiled stylesheet or <code>null</code> if url was null.
   */
  private static Templates toTemplates(URL url) {
    if (url == null)
      return null;

    InputStream in = null;
    Templates templates = null;
    try {
      in = url.openStream();
      Source s = new StreamSource(in);
      // Without a system id the stream has no base, so relative xsl:import, xsl:include and
      // document() references could not resolve against the stylesheet's location.
      s.setSystemId(url.toString());

      TransformerFactory tf = TransformerFactory.newInstance();
      templates = tf.newTemplates(s);

    } catch (TransformerConfigurationException ex) {
      throw new XMLToolsException("Transformer exception while trying to load XSLT templates" + url.toString(), ex);
    } catch (java.io.IOException ex) {
      throw new XMLToolsException("IO error while trying to load XSLT templates" + url.toString(), ex);
    } finally {
      // Runs on success and on failure. The compiled Templates no longer needs the stream.
      close(in);
    }
    return templates;
  }

  /**
   * Null is ignored, and close errors are discarded so that cleanup in a finally block does not
   * replace an exception already in flight.
   */
  public static void close(java.io.InputStream device) {
    if (device == null) {
      return;
    }
    try {
      device.close();
    } catch (java.io.IOException ex) {
    }
  }

}
