package com.obvavik.publish.remote;

import com.obvavik.publish.PublishManager;
import com.obvavik.publish.ant.AntScriptOutput;
import com.obvavik.publish.exceptions.AlreadyRunningException;
import com.obvavik.publish.utils.ConfigProperties;
import com.obvavik.publish.utils.ServletUtils;
import com.obvavik.publish.utils.SessionFilesCleaner;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.http.HttpWebRequest;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.weborganic.berlioz.GlobalSettings;

/**
 * Publisher Remote Interface:
 *
 * <ol>
 *   <li>From the remote Web server, receives request to publish a ObvaVik
 *  document resource to different formats.
 * </ol>
 *
 */
public final class Publisher extends HttpServlet {

  /**
   * As per <code>HttpServlet</code>.
   */
  private static final long serialVersionUID = 181707323206339272L;

  /**
   * Pattern to check whether it is a library of the web app.
   */
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.*)-(.*)\\.(.*?)$");

  /**
   * Obtain the build number from the manifest.
   */
  private static final String BUILD_NUMBER =
    Package.getPackage("com.obvavik.publish.remote").getImplementationVersion();

  // class attributes
  // ---------------------------------------------------------------------------------------------

  /**
   * The root directory of the web application.
   */
  private File webapp = null;

  /**
   * Used to generate build.xml script from template.
   */
  private AntScriptOutput antOutput = null;

  /**
   * Used to clean up the user data in session.
   */
  private SessionFilesCleaner cleaner = null;

  // constructor
  // ---------------------------------------------------------------------------------------------

  public Publisher() {
  }

  // servlet settings
  // ---------------------------------------------------------------------------------------------

  /**
   * Initialise the class.
   *
   * @param conf Servlet configuration passed by the servlet runner.
   *
   * @throws ServletException Should a servlet specific error occur.
   */
  @Override
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);

    // know the web app folder.
    String contextPath = getServletContext().getRealPath("/");
    if (!contextPath.endsWith(File.separator)) {
      contextPath += File.separatorChar;
    }
    this.webapp = new File(contextPath);
    // session files cleaner
    this.cleaner = new SessionFilesCleaner(this.webapp);
    // the ant output
    this.antOutput = new AntScriptOutput(
        new File(this.webapp, "WEB-INF" + File.separator + "template"));
  }

  /**
   * Servlet POST method.
   *
   * @param req Incoming Request.
   * @param res Response.
   *
   * @throws ServletException Should a servlet specific error occur.
   * @throws IOException      Should an I/O error occur.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
                                      throws ServletException, IOException {
    doGet(req, res);
  }

  /**
   * Servlet GET method.
   *
   * @param req Incoming Request.
   * @param res Response.
   *
   * @throws ServletException Should a servlet specific error occur.
   * @throws IOException      Should an I/O error occur.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
                                      throws ServletException, IOException {
    HttpWebRequest wreq = new HttpWebRequest(req, res);
    // check if it's a query
    String action = wreq.getParameter("action", true);
    if (wreq.hasError()) return;
    if (action == null) return;
    Writer sout = new StringWriter();
    try {
      if ("query".equals(action)) {
        query(wreq, sout);
      } else if ("check".equals(action)) {
        String processID = wreq.getParameter("ps-processId");
        if (processID != null) {
          progress(PublishManager.getInstance().getProgressMessage(processID, true), sout);
        } else {
          progress(PublishManager.getInstance().getProgressMessage(buildProperties(req, false), true), sout);
        }
      } else if ("peek".equals(action)) {
        peek(req, sout);
      } else if ("publish".equals(action)) {
        publish(wreq, sout);
      } else if ("cancel".equals(action)) {
        cancel(req, sout);
      } else if ("about".equals(action)) {
        about(req, sout);
      } else {
        String msg = "Invalid Action parameter specified: "+action;
        ServletUtils.writeError(System.currentTimeMillis()+"", "Invalid Action", msg, buildProperties(req, false), sout);
        res.setStatus(400);
      }
    } catch (IOException e) {
      String msg = "An error occurred when running the action "+action+": "+((e.getMessage() == null)? e.getClass().getName() : e.getMessage());
      ServletUtils.writeError(System.currentTimeMillis()+"", "Unknown Error", msg, buildProperties(req, false), e, sout);
      res.setStatus(500);
    } finally {
      sout.close();
    }
    res.setContentType("text/xml; charset=UTF-8");
    res.setCharacterEncoding("utf-8");
    PrintWriter out = res.getWriter();
    out.append(sout.toString());
    out.close();
  }

  // private helpers
  // ---------------------------------------------------------------------------------------------

  private void query(HttpWebRequest wreq, Writer resout) throws IOException  {
    String processID = "id-"+System.currentTimeMillis();
    // the main script
    String script = wreq.getParameter("script", true);
    if (wreq.hasError()) return;
    // other parameters needed to identify the script
    String format = wreq.getParameter("style-format");
    String config = wreq.getParameter("style-config");
    String owner = wreq.getParameter("style-owner");
    String customfolder = wreq.getParameter("ps-customFolder");
    File publishScript = getPublishScript(script, format, config, owner, customfolder);
    if (publishScript == null) {
      ServletUtils.writeError(processID, "Publish Script Not Found", "The publish script " + script
          + " was not found for format: " + format + " owner: " + owner, buildProperties(wreq.request(), false), resout);
      return;
    }
    try {
      antOutput.outputAntScript(publishScript, resout);
    } catch (TransformerException e) {
      ServletUtils.writeError(processID, "Unsupported Type", "Failed to output ANT script: " + e.getMessage(), buildProperties(wreq.request(), false), resout);
    }
  }

  /**
   * Serve the publish request.
   *
   * @param wreq The incoming request
   * @param resout Output for Ants response
   *
   * @throws IOException Should an I/O error occur.
   */
  private void publish(HttpWebRequest wreq, Writer resout) throws IOException {
    cleaner.cleanup();
    // the destination file
    String target = wreq.getParameter("target", true);
    if (wreq.hasError()) return;
    // the request is identified by the process ID
    String processID = wreq.getParameter("ps-processId");
    // the main script
    File publishScript;
    String script = wreq.getParameter("script");
    if (script == null) {
      String project = wreq.getParameter("source-projectname");
      String source  = wreq.getParameter("source-type");
      String extension = wreq.getParameter("ps-uriExtension");
      if (extension == null) {
        extension = wreq.getParameter("ps-uploadExtension");
      }
      String action = wreq.getParameter("source-actiontype");
      String doctype = wreq.getParameter("source-documenttype");
      publishScript = getPublishScriptNew(project, source, extension, doctype, action);
      if (publishScript == null || !publishScript.exists()) {
        ServletUtils.writeError(processID, "Publish Script Not Found", "The publish script " +
                                (publishScript == null? "" : Files.path(this.webapp, publishScript) + " ") + "was not found",
                                buildProperties(wreq.request(), false), resout);
        return;
      }
    } else {
      // other parameters needed to identify the script
      String format = wreq.getParameter("style-format");
      String config = wreq.getParameter("style-config");
      String owner = wreq.getParameter("style-owner");
      String customfolder = wreq.getParameter("ps-customFolder");
      publishScript = getPublishScript(script, format, config, owner, customfolder);
      if (publishScript == null) {
        ServletUtils.writeError(processID, "Publish Script Not Found", "The publish script " + script
            + " was not found for format: " + format + " owner: " + owner, buildProperties(wreq.request(), false), resout);
        return;
      }
    }
    // level
    String logLevel = wreq.getParameter("log-level");
    try {
      // all other parameters from FORM
      PublishManager.getInstance().publish(processID, publishScript, target, logLevel, buildProperties(wreq.request(), true), buildInputs(wreq.request()));
    } catch (AlreadyRunningException ex) {
      ServletUtils.alreadyRunning(processID, ex, buildProperties(wreq.request(), false), resout);
      return;
    }
    // the response here is a check request
    progress(PublishManager.getInstance().getProgressMessage(processID, true), resout);
  }

  /**
   * Build the additional Ant inputs.
   *
   * @param req The incoming request.
   */
  private Map<String, String> buildInputs(HttpServletRequest req) {
    Map<String, String> inputs = new HashMap<String, String>();
    for (Enumeration<String> pns = req.getParameterNames(); pns.hasMoreElements();) {
      String pname = pns.nextElement();
      if (pname.startsWith("input-message-")) {
        // The input message.
        String message = req.getParameter(pname);
        // The input value is extracted from the message name.
        String value = req.getParameter("input-value-"+pname.substring("input-message-".length()));
        inputs.put(message, value);
      }
    }
    return inputs;
  }

  private Map<String, String> buildProperties(HttpServletRequest req, boolean forPublish) throws IOException {
    Map<String, String> properties = new HashMap<String, String>();
    for (Enumeration<String> pns = req.getParameterNames(); pns.hasMoreElements();) {
      String pname = pns.nextElement();
      if (pname.startsWith("ps-") || pname.startsWith("target-") || pname.startsWith("style-")) {
        String pvalue = req.getParameter(pname);
        if (pname.startsWith("style-")) properties.put("ps-"+pname, pvalue);
        else properties.put(pname, pvalue);
      }
    }
    if (!forPublish) return properties;
    String contextPath = getServletContext().getRealPath("/");
    if (!contextPath.endsWith(File.separator)) {
      contextPath += File.separatorChar;
    }
    // the working folder root
    File rootWork = new File(contextPath+"WEB-INF"+File.separator+"working");

    String uripath = req.getParameter("ps-uriPath");
    if (uripath == null) {
      String uploadPath = req.getParameter("ps-uploadPath");
      if (uploadPath != null) {
        String username = req.getParameter("ps-username");
        uripath = "/ps-upload/"+username+(uploadPath.charAt(0) == '/'? ("") : "/")+uploadPath;
      }
    }

    // the working directory
    String work = rootWork.getCanonicalPath()+File.separator;
    if (uripath != null) {
      // if there is an URI Path, put together the URI Host and the URI Path
      String host = req.getParameter("ps-uriHost");
      if (host == null) host = req.getParameter("ps-host");
      work += ((host != null)? host.replaceAll("\\.\\.","_") : "")+uripath.replace('/',File.separatorChar).replaceAll("\\.\\.","_");
    } else {
      // a group without URI path
      String host = req.getParameter("ps-host");
      String gpfolder = req.getParameter("ps-groupFolder");
      work += ((host != null)? host.replaceAll("\\.\\.","_") : "")+((gpfolder != null)? gpfolder.replace ('/',File.separatorChar).replaceAll("\\.\\.","_") : "")+File.separatorChar+"ps-group";
    }
    if ("folder".equals(req.getParameter("uri-type"))) {
      work += (File.separatorChar+"ps-folder");
    }
    // specific to each resource and repository (uses host, path and group)
    properties.put("ps-working", work);
    // neutral, root for all web application related working folders
    properties.put("ps-workingRoot", rootWork.getCanonicalPath());
    // a special property for the web app
    properties.put("ps-webRoot", this.getServletContext().getRealPath("/"));
    // the scheme
    String scheme = ConfigProperties.getProperty("publisher.scheme");
    if (scheme == null) scheme = req.getScheme();
    // the host
    String host = ConfigProperties.getProperty("publisher.host");
    if (host == null) host = req.getServerName();
    // the port number
    Integer port = null;
    try {
      port = Integer.parseInt(ConfigProperties.getProperty("publisher.port"));
    } catch (NumberFormatException e) { port = req.getServerPort(); }
    // the corresponding URL of the WEB-APP
    properties.put("ps-engineUrl", scheme+"://"+host+":"+port+req.getContextPath());
    String jsessionid = req.getParameter("ps-jsessionid");
    if (jsessionid != null) properties.put("ps-sessionfolder", PublishManager.createSessionFolder(jsessionid));
    return properties;
  }

  private void about(HttpServletRequest req, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("about");
    xml.element("buildnumber", BUILD_NUMBER);

    // Add the libraries
    xml.openElement("libraries");
    // Extract libraries
    List<String> libraries = new ArrayList<String>();
    File lib = new File(getServletContext().getRealPath("/WEB-INF/lib"));

    String[] libs = lib.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.matches(LIBRARY_PATTERN.pattern());
      }
    });
    if (libs != null) {
      libraries.addAll(Arrays.asList(libs));
    }

    // This only works for the default kit
    lib = new File(getServletContext().getRealPath("/WEB-INF/template/default/ant-extensions/lib"));
    libs = lib.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.matches(LIBRARY_PATTERN.pattern());
      }
    });
    if (libs != null) {
      libraries.addAll(Arrays.asList(libs));
    }

    for (String library : libraries) {
      Matcher matcher = LIBRARY_PATTERN.matcher(library);
      matcher.find();
      xml.openElement("library");
      xml.attribute("version", matcher.group(2));
      xml.attribute("extension", matcher.group(3));
      xml.writeText(matcher.group(1));
      xml.closeElement();
    }
    xml.closeElement();

    xml.closeElement();
  }

  private void cancel(HttpServletRequest req, Writer out) throws IOException {
    String processID = req.getParameter("ps-processId");
    PublishManager manager = PublishManager.getInstance();
    if (processID != null) {
      manager.cancel(processID);
      Map<String, StringBuffer> msgs = manager.peek(Collections.singleton(processID));
      // write the logs
      XMLWriter xml = new XMLWriterImpl(out);
      xml.openElement("peek");
      xml.writeXML(msgs.get(processID).toString());
      xml.closeElement();
    } else {
      Map<String, String> props = buildProperties(req, false);
      manager.cancel(props);
      progress(manager.getProgressMessage(props, true), out);
    }
  }

  private void peek(HttpServletRequest req, Writer out) throws IOException {
    String[] processIDs = req.getParameterValues("ps-processId");
    PublishManager manager = PublishManager.getInstance();
    Map<String, StringBuffer> msgs = manager.peek((processIDs == null || processIDs.length == 0)? null : Arrays.asList(processIDs));
    // write the logs
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("peeks", true);
    for (String key : msgs.keySet()) {
      xml.writeXML(msgs.get(key).toString());
    }
    xml.closeElement();
  }

  /**
   * Should send progress information
   *
   * @param sb progress information
   * @param out the response output
   * @throws IOException Should an I/O error occur.
   */
  private void progress(StringBuffer sb, Writer out) throws IOException {
    // write the logs
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check");
    xml.writeXML(sb.toString());
    xml.closeElement();
  }

  /**
   * Returns the corresponding publish script.
   *
   * @param scriptName   the name of the script
   * @param format       the style format
   * @param config       the style configuration
   * @param ownerName    the style owner
   * @param customfolder the custom kit folder
   *
   * @return the corresponding publish script or null
   */
  private File getPublishScript(String scriptName, String format, String config, String ownerName, String customfolder) {
    if (scriptName.indexOf("..") != -1) return null;
    String owner = ownerName;
    if (owner == null) owner = customfolder;
    if (owner == null) owner = "default";

    // customise the kit folder
    if (customfolder != null) {
      KitFactory.setCustom(customfolder);
    }

    // search the right publish script
    KitResources resources = new KitResources(KitFactory.getKit(owner), this.webapp);

    // try the publish folder of the style
    File scriptFile = null;
    if ("psml".equals(format)) {
      // try the configuration
      if (!Strings.isEmpty(config)) {
        scriptFile = resources.findFile(config+File.separator+scriptName, format);
      }
      // try the default configuration
      if (scriptFile == null) {
        scriptFile = resources.findFile("default"+File.separator+scriptName, format);
      }
    } else {
      // if it is not psml, the configuration must be ignored
      scriptFile = resources.findFile("Publish"+File.separator+scriptName, format);
      // without the format
      if (scriptFile == null) {
        scriptFile = resources.findFile("Publish"+File.separator+scriptName, null);
      }
    }
    if (scriptFile != null) return scriptFile;

    // We try the configured publisher folder
    File publishFolder = new File(GlobalSettings.get("publisher.folder", "WEB-INF/publish"));
    if (!publishFolder.isAbsolute()) publishFolder = new File(this.webapp, publishFolder.getPath());
    scriptFile = new File(publishFolder, scriptName);
    if (scriptFile.exists() && scriptFile.isFile()) return scriptFile;

    // script not found
    return null;
  }
  
  private File getPublishScriptNew(String project, String source, String extension, String doctype, String action) {
    File templates = new File(this.webapp, "WEB-INF"+File.separator+"template");
    String scriptPath = project+File.separator+
      (Strings.isEmpty(doctype)? source+File.separator : "")+
      (Strings.isEmpty(extension)? "" : extension+File.separator)+
      (Strings.isEmpty(doctype)? "" : doctype+File.separator)+
      action+File.separator+"build.xml";
    File script = new File(templates, scriptPath);
    try {
      String base = templates.getCanonicalPath();
      if (!base.endsWith(File.separator)) base += File.separator;
      if (!script.getCanonicalPath().startsWith(base)) return null;
    } catch (IOException ex) {
      return null;
    }
    return script;
  }

}
