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
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

/**
 * Servlet handling the remote publishing actions.
 */
public final class Publisher extends HttpServlet {
  
  /**
   * The serial version ID.
   */
  private static final long serialVersionUID = 181707323206339272L;

  /**
   * Regex instance for extracting the library name, version and extension from a filename.
   */
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.*)-(.*)\\.(.*?)$");

  /**
   * Build number
   */
  private static final String BUILD_NUMBER = Package.getPackage("com.obvavik.publish.remote")
      .getImplementationVersion();

  /**
   * Web application root folder
   */
  private File webapp = null;

  /**
   * Folder containing the publish scripts
   */
  private File publishScriptsFolder = null;

  /**
   * Outputs the ANT scripts
   */
  private AntScriptOutput antOutput = null;

  /**
   * Files cleaner
   */
  private SessionFilesCleaner cleaner = null;

  @Override
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    String contextPath = this.getServletContext().getRealPath("/");
    if (!contextPath.endsWith(File.separator)) {
      contextPath = contextPath + File.separatorChar;
    }
    this.webapp = new File(contextPath);
    this.cleaner = new SessionFilesCleaner(this.webapp);
    this.antOutput = new AntScriptOutput(new File(this.webapp, "WEB-INF"+File.separator+"template"));
    try {
      Properties publishProps = new Properties();
      File f = new File(contextPath+"WEB-INF"+File.separator+"config"+File.separator+"publish.properties");
      if (f.exists()) {
        InputStream in = new FileInputStream(f);
        try {
          publishProps.load(in);
        } finally {
          in.close();
        }
      }
      String pubFolder = (String)publishProps.get("publishFolder");
      this.publishScriptsFolder = pubFolder == null?
           new File(webapp, "WEB-INF"+File.separator+"publish") : new File(pubFolder);
    } catch (IOException ex) {
      throw new ServletException("Failed to load the property publishFolder: " + ex.getMessage(), ex);
    }

  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    this.doGet(req, res);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    HttpWebRequest wreq = new HttpWebRequest(req, res);
    String action = wreq.getParameter("action", true);
    if (wreq.hasError()) return;
    if (action == null) return;
    Writer sout = new StringWriter();
    try {
      if ("query".equals(action)) {
        this.query(wreq, sout);
      } else if ("check".equals(action)) {
        String processID = wreq.getParameter("ps-processId");
        if (processID != null) {
          this.progress(PublishManager.getInstance().getProgressMessage(processID, true), sout);
        } else {
          this.progress(PublishManager.getInstance().getProgressMessage(
              this.buildProperties(req, false), true), sout);
        }
      } else if ("peek".equals(action)) {
        this.peek(req, sout);
      } else if ("publish".equals(action)) {
        this.publish(wreq, sout);
      } else if ("cancel".equals(action)) {
        this.cancel(req, sout);
      } else if ("about".equals(action)) {
        this.about(req, sout);
      } else {
        String msg = "Invalid Action parameter specified: " + action;
        ServletUtils.writeError(""+System.currentTimeMillis(),
            "Invalid Action", msg, null, sout);
        res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
    } catch (IOException e) {
      String msg = "An error occurred when running the action "+action+": "+(e.getMessage() == null? e.getClass().getName() : e.getMessage());
      ServletUtils.writeError(String.valueOf(System.currentTimeMillis()),
          "Unknown Error", msg, buildProperties(req, false), e, sout);
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      sout.close();
    }
    res.setContentType("text/xml; charset=UTF-8");
    res.setCharacterEncoding("utf-8");
    PrintWriter out = res.getWriter();
    out.append(sout.toString());
    out.close();
  }

  /**
   * Outputs the requested publish script.
   *
   * @param wreq   The HTTP request.
   * @param resout The response stream.
   *
   * @throws IOException Should there be an error writing within the response.
   */
  private void query(HttpWebRequest wreq, Writer resout) throws IOException {
    String processID = "id-"+System.currentTimeMillis();
    String type = wreq.getParameter("type", true);
    if (wreq.hasError()) return;
    String script = wreq.getParameter("script", true);
    if (wreq.hasError()) return;
    if (!("ant".equals(type))) {
      ServletUtils.writeError(processID, "Unsupported Type",
          "Only 'ant' type scripts are supported.", buildProperties(wreq.request(), false)
          , resout);
      return;
    }
    // Load the publish script
    String format = wreq.getParameter("style-format");
    String config = wreq.getParameter("style-config");
    String owner = wreq.getParameter("style-owner");
    String customfolder = wreq.getParameter("ps-customFolder");
    File publish_script = this.getPublishScript(script, format, config, owner, customfolder);
    if (publish_script == null) {
      if (format == null) {
        ServletUtils.writeError(processID, "Publishing Not Allowed",
            "Publishing of this type of object is not allowed."
            , buildProperties(wreq.request(), false), resout);
      } else {
        ServletUtils.writeError(processID, "Publish Script Not Found",
            "The publish script "+script+" was not found for format: "+format+" owner: "+owner,
            buildProperties(wreq.request(), false), resout);
      }
      return;
    }
    try {
      this.antOutput.outputAntScript(publish_script, resout);
    } catch (TransformerException e) {
      ServletUtils.writeError(processID, "Unsupported Type",
          "Failed to output ANT script: "+e.getMessage(), buildProperties(wreq.request(), false)
          , resout);
    }
  }


  /**
   * Sends a request to the publish process manager,
   * then returns the status of the request to the client.
   *
   * @param wreq   The HTTP request.
   * @param resout The response stream.
   * @throws IOException Should there be an error writing within the response.
   */
  private void publish(HttpWebRequest wreq, Writer resout) throws IOException {
    this.cleaner.cleanup();
    String type = wreq.getParameter("type", true);
    if (type == null) return;
    String script = wreq.getParameter("script", true);
    if (script == null) return;
    String processID = wreq.getParameter("ps-processId");
    if (!("ant".equals(type))) {
      ServletUtils.writeError(processID, "Unsupported Type",
          "Only 'ant' type scripts are supported.", null, resout);
      return;
    }
    // Load the publish script
    String format = wreq.getParameter("style-format");
    String config = wreq.getParameter("style-config");
    String owner = wreq.getParameter("style-owner");
    String customfolder = wreq.getParameter("ps-customFolder");
    File publish_script = this.getPublishScript(script, format, config, owner, customfolder);
    if (publish_script == null) {
      if (format == null) {
        ServletUtils.writeError(processID, "Publishing Not Allowed",
            "Publishing of this type of object is not allowed."
            , buildProperties(wreq.request(), false), resout);
      } else {
        ServletUtils.writeError(processID, "Publish Script Not Found",
            "The publish script "+script+" was not found for format: "+format+" owner: "+owner,
            buildProperties(wreq.request(), false), resout);
      }
      return;
    }
    // Get the logging level
    String logLevel = wreq.getParameter("log-level");
    // Send the process to the Publish Manager
    try {
      PublishManager.getInstance().publish(processID,
          publish_script,
          logLevel,
          this.buildProperties(wreq.request(), true),
          this.buildInputs(wreq.request()));
    } catch (AlreadyRunningException e) {
      ServletUtils.writeWarning(processID, "Publishing Already Running",
          "A publishing action is already running on this object, " +
          "please try again in a few minutes. The current progress for " +
          "this action is: "+e.getProgress()+
          ((e.getCurrentTarget() != null && e.getCurrentTarget().length() != 0)?
              " ("+e.getCurrentTarget()+")" : ""),
          buildProperties(wreq.request(), false), resout);
      return;
    }
    // Return status
    this.progress(PublishManager.getInstance().getProgressMessage(processID, true), resout);
  }

  /**
   * Builds the inputs from the HTTP request.
   *
   * @param req The HTTP request.
   *
   * @return The 'inputs' map.
   */
  @SuppressWarnings("unchecked")
  private Map<String, String> buildInputs(HttpServletRequest req) {
    Map<String, String> inputs = new HashMap<String, String>();
    Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      String pname = pns.nextElement();
      if (pname.startsWith("input-message-")) {
        String message = req.getParameter(pname);
        String value = req.getParameter("input-value-"+
            pname.substring("input-message-".length()));
        inputs.put(message, value);
      }
    }
    return inputs;
  }

  /**
   * Builds the properties, customised for the specified request.
   *
   * @param req        The HTTP request.
   * @param forPublish If <code>false</code> only parameters prefixed by <i>ps-</i>, <i>target-</i>
   *                   or <i>style-</i> are included.
   *                   Otherwise, more information is added with regard to the actual publishing
   *                   process (such as working folder and server address).
   *
   * @return The 'properties' map.
   *
   * @throws IOException Should any problem occur resolving the working folder.
   */
  @SuppressWarnings("unchecked")
  private Map<String, String> buildProperties(HttpServletRequest req, boolean forPublish)
      throws IOException {
    Map<String, String> properties = new HashMap<String, String>();
    Enumeration<String> pns = req.getParameterNames();
    while (pns.hasMoreElements()) {
      String pname = pns.nextElement();
      if (pname.startsWith("ps-") || pname.startsWith("target-") || pname.startsWith("style-")) {
        String pvalue = req.getParameter(pname);
        if (pname.startsWith("style-")) {
          properties.put("ps-"+pname, pvalue);
        } else {
          properties.put(pname, pvalue);
        }
      }
    }
    if (!forPublish) {
      return properties;
    }
    String contextPath = this.getServletContext().getRealPath("/");
    if (!contextPath.endsWith(File.separator)) {
      contextPath = contextPath + File.separatorChar;
    }
    File root_work = new File(contextPath+"WEB-INF"+File.separator+"working");
    String uripath = req.getParameter("ps-uriPath");
    if (uripath == null) {
      String uploadPath = req.getParameter("ps-uploadPath");
      if (uploadPath != null) {
        // prefix with /ps-upload/username
        uripath = "/ps-upload/"+req.getParameter("ps-username")+(uploadPath.startsWith("/")? "" : "/")+uploadPath;
      }
    }
    String work = root_work.getCanonicalPath()+File.separator;
    if (uripath != null) {
      String host = req.getParameter("ps-uriHost");
      if (host == null) host = req.getParameter("ps-host");
      work += ((host == null)? "" : host).replaceAll("\\.\\.", "_")+
          uripath.replace('/', File.separatorChar).replaceAll("\\.\\.", "_");
    } else {
      String host = req.getParameter("ps-host");
      String gpfolder = req.getParameter("ps-groupFolder");
      work += ((host == null)? "" : host).replaceAll("\\.\\.", "_")+
              ((gpfolder == null)? "" : gpfolder.replace('/', File.separatorChar).replaceAll("\\.\\.", "_"))+
              File.separatorChar+"ps-group";
    }
    
    if ("folder".equals(req.getParameter("uri-type"))) {
      work += File.separatorChar+"ps-folder";
    }
    
    properties.put("ps-working", work);
    properties.put("ps-workingRoot", root_work.getCanonicalPath());
    properties.put("ps-webRoot", this.getServletContext().getRealPath("/"));
    String scheme = ConfigProperties.getProperty("publisher.scheme");
    if (scheme == null) scheme = req.getScheme();
    String host = ConfigProperties.getProperty("publisher.host");
    if (host == null) host = req.getServerName();
    Integer port = null;
    try {
      port = Integer.parseInt(ConfigProperties.getProperty("publisher.port"));
    } catch (NumberFormatException e) {
      port = req.getServerPort();
    }
    properties.put("ps-engineUrl", scheme+"://"+host+":"+port+req.getContextPath());
    String jsessionid = req.getParameter("ps-jsessionid");
    if (jsessionid != null) properties.put("ps-sessionfolder", PublishManager.createSessionFolder(jsessionid));
    return properties;
  }

  /**
   * Returns information about the publisher (build number and libraries) as XML.
   *
   * @param req The HTTP request.
   * @param out The writer to output the XML.
   *
   * @throws IOException If thrown while writing the XML.
   */
  private void about(HttpServletRequest req, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("about");
    xml.element("buildnumber", BUILD_NUMBER);
    xml.openElement("libraries");
    File lib = new File(this.getServletContext().getRealPath("/WEB-INF/lib"));
    String[] libraries = lib.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.matches(LIBRARY_PATTERN.pattern());
      }
    });
    if (libraries != null) {
      for (int i = 0; i < libraries.length; i++) {
        Matcher matcher = LIBRARY_PATTERN.matcher(libraries[i]);
        matcher.find();
        xml.openElement("library");
        xml.attribute("version", matcher.group(2));
        xml.attribute("extension", matcher.group(3));
        xml.writeText(matcher.group(1));
        xml.closeElement();
      }
    }
    xml.closeElement();
    xml.closeElement();
  }

  /**
   * Cancels the running publish request.
   *
   * @param req The HTTP request.
   * @param out The writer to output the progress.
   *
   * @throws IOException If thrown while writing the progress.
   */
  private void cancel(HttpServletRequest req, Writer out) throws IOException {
    String processID = req.getParameter("ps-processId");
    PublishManager manager = PublishManager.getInstance();
    if (processID != null) {
      manager.cancel(processID);
      this.progress(manager.getProgressMessage(processID, false), out);
    } else {
      Map<String, String> props = this.buildProperties(req, false);
      manager.cancel(props);
      this.progress(manager.getProgressMessage(props, true), out);
    }
  }

  /**
   * Returns information about the specified requests.
   *
   * @param req The HTTP request.
   * @param out The writer to output the XML.
   *
   * @throws IOException If thrown while writing the XML.
   */
  private void peek(HttpServletRequest req, Writer out) throws IOException {
    String[] processIDs = req.getParameterValues("ps-processId");
    Map<String, StringBuffer> msgs = PublishManager.getInstance().peek(
        processIDs == null || processIDs.length == 0? null : Arrays.asList(processIDs));
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("peeks", true);
    for (String key : msgs.keySet()) {
      xml.writeXML(msgs.get(key).toString());
    }
    xml.closeElement();
  }

  /**
   * Returns the specifed progress message wrapped in a <i>check</i> element.
   *
   * @param sb  The message, already formatted as an XML document.
   * @param out The writer.
   *
   * @throws IOException If thrown while writing.
   */
  private void progress(StringBuffer sb, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check");
    xml.writeXML(sb.toString());
    xml.closeElement();
  }

  /**
   * Returns the publish script for the styling output format and configuration folder.
   *
   * @param thescript    the script name.
   * @param format       The desired output format.
   * @param config       The configuration item.
   * @param theowner     The owner of the kit.
   * @param customfolder The optional custom folder.
   *
   * @return <code>null</code> if the format, configuration folder, script name are not valid.
   */
  private File getPublishScript(String thescript, 
                                String format, 
                                String config, 
                                String theowner, 
                                String customfolder) {
    if (thescript.indexOf("..") != -1 || hasParentReference(config)
        || hasParentReference(theowner) || hasParentReference(customfolder)) {
      return null;
    }
    File scriptFile = new File(this.publishScriptsFolder, thescript);
    if (scriptFile != null && scriptFile.exists() && scriptFile.isFile()) {
      return scriptFile;
    }
    scriptFile = null;
    String owner = theowner;
    if (owner == null) {
      owner = customfolder;
    }
    if (owner == null) {
      owner = "default";
    }
    if (customfolder != null) {
      KitFactory.setCustom(customfolder);
    }
    KitResources resources = new KitResources(KitFactory.getKit(owner), this.webapp);
    if ("psml".equals(format)) {
      if (!Strings.isEmpty(config)) scriptFile = resources.findFile(config + File.separator + thescript, format);
      if (scriptFile == null) scriptFile = resources.findFile("default" + File.separator + thescript, format);
    } else {
      scriptFile = resources.findFile("Publish" + File.separator + thescript, format);
      if (scriptFile == null) {
        scriptFile = resources.findFile("Publish" + File.separator + thescript, null);
      }
    }
    return scriptFile;
  }

  /**
   * Indicates whether the specified path segment refers to a parent folder.
   *
   * @param value The value to check, may be <code>null</code>.
   *
   * @return <code>true</code> if the value contains "..".
   */
  private static boolean hasParentReference(String value) {
    return value != null && value.indexOf("..") != -1;
  }


}
