package com.obvavik.publish.local;

import com.obvavik.publish.utils.ConfigProperties;
import org.obvavik.xmlwriter.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.servlet.HttpContentRequest;
import org.weborganic.berlioz.xml.XMLProperties;

/**
 * Lists every global property. On a call where the ObvaVik host or port is unset, it first
 * fills them in and saves the file.
 */
public class Settings implements ContentGenerator {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigProperties.class);

	/**
	 * Writes the global properties, saving the ObvaVik host and port first if they are not set.
	 */
	public final void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
		HttpServletRequest hreq = ((HttpContentRequest)req).getHttpRequest();
		boolean saveFile = false;
		
		// Determine obvavik port
		String p =  ConfigProperties.getProperty("bastille.obvavik.port");
		if (p == null) {
		  // The port this request arrived on is used as the ObvaVik port.
		  p = String.valueOf(hreq.getServerPort());
		  saveFile = true;
		}
		
		// Determine obvavik host
		String h = ConfigProperties.getProperty("bastille.obvavik.host");
		if (h == null) {
		  // try to automatically compute the host name from the request
		  h = computeHost(hreq.getServerName(), p);
      saveFile = true;
		}
		
		// Save properties file (when port or host were not yet defined)
		if (saveFile) {
		  // Saving reloads the global settings, and it happens before the listing below is
		  // written.
		  savePropertiesFile(h, p);
		}
		
		xml.openElement("properties", true);
		
		Enumeration<String> pn = GlobalSettings.propertyNames();
		while (pn.hasMoreElements()) {
		  String name = pn.nextElement();
		  xml.openElement("property");
		  xml.attribute("name", name);
		  // Names come from GlobalSettings, but values are read through ConfigProperties.
		  xml.attribute("value", ConfigProperties.getProperty(name));
		  xml.closeElement();
		}
		
		xml.closeElement();
	}
	/**
	 * Attempts to connect to ObvaVik to determine the host name for the bastille.obvavik.host property.
	 * 
	 * @param host  the host name to connect to try to connect to ObvaVik
	 * @param port  the port to use to connect to ObvaVik
	 * 
	 * @return the ObvaVik host name
	 */
	private static String computeHost(String host, String port) {
	  String url = "http://"+host+":"+port+ConfigProperties.getProperty("bastille.obvavik.siteprefix")+"/fullpage/login?xformat=xml";
	  try {
	    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
	    try {
	      int status = connection.getResponseCode();
	      StringBuffer response = new StringBuffer();
        try {
          // Non-200 replies are read from the error stream, so their body is still searched.
          InputStream in = status == 200? connection.getInputStream() : connection.getErrorStream();
          Reader responseStream = new InputStreamReader(in != null? in : new ByteArrayInputStream(new byte[0]), "utf-8");
          char [] buffer = new char[1024];
          for (int read; (read = responseStream.read(buffer)) != -1;) {
            response.append(buffer, 0, read);
          }
        } catch (IOException ex) {
          // A read failure is only logged, and whatever was read so far is still searched.
          LOGGER.error("Failed to read response from Obvavik using "+host, ex);
        }
        // Returns the first websiteaddress value. '.' does not match line breaks, because
        // MULTILINE only affects ^ and $.
        Matcher matcher = Pattern.compile("<websiteaddress>(.*?)</websiteaddress>", Pattern.MULTILINE).matcher(response);
        if (matcher.find()) return matcher.group(1);
	    } finally {
	      // Runs even on the early return above.
	      connection.disconnect();
	    }
	  } catch (IOException ex) {
      LOGGER.error("Failed to connect to Obvavik using "+host, ex);
	  }
	  // Reached when the connection fails or no websiteaddress is found.
	  return null;
	}
	
	/**
	 * Saves the properties file in Berlioz 
	 */
	private static void savePropertiesFile(String host, String port) {
	  // save the properties to the property file
	  XMLProperties props = new XMLProperties();
	  // Every non-null property is copied, because the file is rewritten as a whole.
	  Enumeration<String> pnames = GlobalSettings.propertyNames();
	  while (pnames.hasMoreElements()) {
	    String pn = pnames.nextElement();
	    String val = ConfigProperties.getProperty(pn);
	    if (val != null) {
	      props.setProperty(pn, val);
	    }
	  }
	  // update host, port, servletprefix and siteprefix
	  if (host != null) {
	    props.setProperty("bastille.obvavik.host", host);
	  }
    if (port != null) {
      props.setProperty("bastille.obvavik.port", port);
    }
    props.setProperty("bastille.obvavik.servletprefix", ConfigProperties.getProperty("bastille.obvavik.servletprefix"));
    props.setProperty("bastille.obvavik.siteprefix", ConfigProperties.getProperty("bastille.obvavik.siteprefix"));
	  // ok, save the file
	  FileOutputStream fos = null;
	  try {
	    fos = new FileOutputStream(GlobalSettings.getPropertiesFile());
	    props.store(fos, "This properties file was saved automatically by the Publisher Engine");
	  } catch (IOException ex) {
	    LOGGER.error("Failed to save properties file", ex);
	    // On failure the reload is skipped, so in-memory settings stay unchanged. The finally
	    // block still closes the stream.
	    return;
	  } finally {
	    try {
	      if (fos != null) {
	        fos.close();
	      }
      } catch (IOException ex) {
        LOGGER.error("Unable to close global properties", ex);
      }
	  }
	  // reload global properties after update
	  GlobalSettings.load();
	
	}
}
