package com.obvavik.publish.local;

import com.obvavik.publish.PublishManager;
import com.obvavik.publish.exceptions.AlreadyRunningException;
import com.obvavik.publish.utils.ConfigProperties;
import com.obvavik.publish.utils.GeneratorUtils;
import org.obvavik.xmlwriter.XMLWriter;
import com.weborganic.bastille.security.ps.ObvaVikUser;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.servlet.HttpRequestWrapper;

/**
 * Start publishing process.
 * 
 */
public final class Publish implements ContentGenerator {
  
  /**
   * Pattern used to correctly parse the ant script path. 
   * ($1,$2,$3=>$owner,$format,$path)
   */
  private static final Pattern PUBLISH_SCRIPT_PATH = Pattern.compile("^/WEB-INF/template/([^/]*)/([^/]*)/(.*?)$"); 

  /**
   * Sequence used to keep process IDs distinct.
   */
  private static final AtomicLong PROCESS_SEQUENCE = new AtomicLong();

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    HttpSession session = req.getSession();

    // Get the user
    Object o = session.getAttribute("com.weborganic.bastille.security.User");

    if (!(o instanceof ObvaVikUser)) {
      GeneratorUtils.sendError("Not logged in!", "No Obvavik user was found.", xml);
      return;
    }

    ObvaVikUser psuser = (ObvaVikUser) o;
   
    // Load the publishing script
    File publish_script = loadPublishScript(req, xml);
    // Something went wrong -> Error message already sent to call
    if (publish_script == null) return;
    
    try {
      
      String processID = "id-"+System.currentTimeMillis()+"-"+PROCESS_SEQUENCE.incrementAndGet();
      PublishManager manager = PublishManager.getInstance();

      // Prepare parameters
      HttpRequestWrapper httpreq = (HttpRequestWrapper) req;
      try {
        manager.publish(
            processID, 
            publish_script, 
            req.getParameter("target-1"),
            req.getParameter("log-level"),
            buildProperties(httpreq.getHttpRequest(), psuser.getJSessionId()),
            buildInputs(httpreq.getHttpRequest()));
      } catch (AlreadyRunningException e) {
        String msg = (e.getMessage() == null || e.getMessage().isEmpty()) ? "" : " ("+e.getMessage()+")";
        GeneratorUtils.sendError("Publishing Already Running", 
            "A publishing action is already running on this object, please try again in a few minutes. "+
            "The current status for this action is: "+e.getStatus()+msg, xml);
        return;
      }
        
      // Return the progress message
      xml.openElement("check");
      xml.writeXML(manager.getProgressMessage(processID, true).toString());
      xml.closeElement();
    } catch (IOException e) {
      GeneratorUtils.sendError("Unknown Error", 
          "An error occurred: "+(e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e, xml);
    }
  }

  // Private methods
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the publish script.
   * 
   * @param req The Berlioz Request object.
   * @param xml The XML writer used to report errors.
   * 
   * @return The corresponding publish script if is allowed.
   * @throws IOException If thrown while looking for publishing script.
   */
  private File loadPublishScript(ContentRequest req, XMLWriter xml) throws IOException {
    
    File publish_script = null;
    
    // Check we have everything we need
    String type = req.getParameter("type");
    if (type == null) {
      GeneratorUtils.sendError("Bad Request", 
          "Parameter type must be defined", xml);
      return null;
    }
    
    if (!"ant".equals(type)) {
      GeneratorUtils.sendError("Unsupported Type", 
          "Only 'ant' type scripts are supported.", xml);
      return null;
    }
  
    String path = req.getParameter("path");
    String format, owner, script;
    
    // Full path defined
    if (path != null) {
      path = GeneratorUtils.parsePath(path);
      Matcher matcher = path == null ? null : PUBLISH_SCRIPT_PATH.matcher(path);
      if (matcher == null || !matcher.find()) {
        GeneratorUtils.sendError("Forbidden", "Invalid path parameter", xml);
        return null;
      }
      owner = matcher.group(1);      
      String second = matcher.group(2);
      // not format: reference to file only
      if (second.startsWith("format-")) {
        format = second.substring("format-".length());
        script = "/"+matcher.group(3);
      } else {
        format = null;
        script = second+"/"+matcher.group(3);
      }    
    } else {
    
      // Get the corresponding publishing script if allowed
      script  = req.getParameter("script");
      format= req.getParameter("style-format");
      owner = req.getParameter("style-owner");
      if ((script != null && script.contains("..")) || (format != null && format.contains(".."))
          || (owner != null && owner.contains(".."))) {
        GeneratorUtils.sendError("Forbidden", "Invalid script parameter", xml);
        return null;
      }
    }
    
    publish_script = GeneratorUtils.getPublishScript(script, format, owner);
    if (publish_script == null) {
      if (format == null) {
        GeneratorUtils.sendError("Publishing Not Allowed", 
            "Publishing of this type of object is not allowed.", xml);
      } else {
        GeneratorUtils.sendError("Publish Script Not Found", 
            "The publish script "+script+" was not found for format: "+format+" owner: "+owner, xml);
      }
    }    
    return publish_script;
  }
  
  /**
   * Build a map of inputs.
   * 
   * @param req The HttpServletRequest.
   * 
   * @return The map of inputs.
   */
  private Map<String, String> buildInputs(HttpServletRequest req) {
    Map<String, String> inputs = new HashMap<String, String>();
    Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      String pname = pns.nextElement();
      if (pname.startsWith("input-message-")) {
        String  message = req.getParameter(pname);
        String value = req.getParameter("input-value-"+pname.substring("input-message-".length()));
        inputs.put(message, value);
      }
    }
    return inputs;
  }
  
  /**
   * Build the map of properties to send to the process.
   * 
   * @param req     The HttpServletRequest.
   * @param js      The JSESSIONID.
   * 
   * @return The map of properties.
   * 
   * @throws IOException If the working folder path cannot be resolved.
   */
  private Map<String, String> buildProperties(HttpServletRequest req, String js) throws IOException {
    Map<String, String> properties = new HashMap<String, String>();
    // Configuration values
    properties.put("ps-jsessionid", js);
    properties.put("ps-host",       ConfigProperties.getProperty("bastille.obvavik.host"));
    properties.put("ps-port",       ConfigProperties.getProperty("bastille.obvavik.port"));    
    properties.put("ps-sitePrefix",    ConfigProperties.getProperty("bastille.obvavik.siteprefix"));
    properties.put("ps-servletPrefix", ConfigProperties.getProperty("bastille.obvavik.servletprefix"));
    // Add form properties starting with 'ps-', 'target-' or 'style-'
    Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      String pname = pns.nextElement();
      if (pname.startsWith("ps-") || pname.startsWith("target-") || pname.startsWith("style-")) {
        String pvalue = req.getParameter(pname);
        // Add prefix for style parameters
        if (pname.startsWith("style-")) properties.put("ps-"+pname, pvalue);
        else properties.put(pname, pvalue);
      }
    }
    // Work folder
    String uripath = req.getParameter("ps-uriPath");
    File root_work = new File(GlobalSettings.getRepository(), "working");
    String work = root_work.getCanonicalPath()+File.separator;
    // From URI
    if (uripath != null) {
      String host     = req.getParameter("ps-uriHost");
      work += (host == null? "" : host.replaceAll("\\.\\.", "_")) + uripath.replace('/', File.separatorChar).replaceAll("\\.\\.", "_");
    // From group
    } else {
      String host     = req.getParameter("ps-host");
      String gpfolder = req.getParameter("ps-groupFolder");
      work += (host == null? "" : host.replaceAll("\\.\\.", "_")) +
              (gpfolder == null? "" : gpfolder.replace('/', File.separatorChar).replaceAll("\\.\\.", "_"))+
              File.separatorChar+"ps-group";
    }
    // Folders get their own sub-folder
    if ("folder".equals(req.getParameter("uri-type")))  work += File.separatorChar+"ps-folder";
    properties.put("ps-working", work);
    // Working root
    properties.put("ps-workingRoot", root_work.getCanonicalPath());
    // Web root
    properties.put("ps-webRoot", GlobalSettings.getRepository().getParent());
    // engineUrl
    properties.put("ps-engineUrl", req.getContextPath());
    // ps-sessionFolder
    properties.put("ps-sessionfolder", PublishManager.createSessionFolder(js));

    return properties;
  }
  
}
