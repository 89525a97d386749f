package com.obvavik.publish.local;

import com.obvavik.publish.ant.AntScriptOutput;
import com.obvavik.publish.utils.GeneratorUtils;
import org.obvavik.xmlwriter.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.content.Initializable;

/**
 * The method query generator for Publisher.
 */
public final class Query implements ContentGenerator, Initializable {

  /**
   * The ANT output module.
   * 
   * Does not depend on type of request.
   */
  private AntScriptOutput antOutput = null;

  
  // Generator interface methods
  // --------------------------------------------------------------------------------------------

  /**
   * @see org.weborganic.berlioz.content.Initializable#init()
   */
  @Override
  public void init() {
    // Created once and reused across requests, since the output module reads from the repository's
    // "template" folder and does not depend on the request.
    this.antOutput = new AntScriptOutput(new File(GlobalSettings.getRepository(), "template"));
  }

  /**
   * @see org.weborganic.berlioz.content.Initializable#destroy()
   */
  @Override
  public void destroy() {
    this.antOutput = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // process may run before init or after destroy has cleared the module, so it is recreated on
    // demand.
    if (this.antOutput == null) {
      this.init();
    }
    try {
      String type = req.getParameter("type");
      // no point if we don't know what we're looking for
      if (type == null) {
        GeneratorUtils.sendError("Bad Request", "Parameter type must be defined", xml);
        return;
      }
      // only ant is supported
      if (!"ant".equals(type)) {
        GeneratorUtils.sendError("Unsupported Type", "Only 'ant' type scripts are supported.", xml);
        return;
      }
      // get the parameters we need
      String path = req.getParameter("path");
      String script, owner, format;
      // if using path, use just that
      if (path != null) {
        // there is a path specified
        path = GeneratorUtils.parsePath(path);
        // A null result from parsePath counts as an invalid path. For example
        // "/WEB-INF/template/o1/format-pdf/Publish/uri.xml" gives owner "o1", format "pdf" and
        // script "/Publish/uri.xml". "/WEB-INF/template/o1/Publish/uri/x.xml" gives owner "o1", no
        // format and script "Publish/uri/x.xml".
        Matcher matcher = path == null? null : Pattern.compile("^/WEB-INF/template/([^/]*)/([^/]*)/(.*?)$").matcher(path);
        if (matcher  != null && matcher.find()) {
          owner = matcher.group(1);
          String folder = matcher.group(2);
          if (folder.startsWith("format-")) {
            format = folder.substring("format-".length());
            // The leading slash kept here is removed below, before the "Publish" prefix check.
            script = "/" + matcher.group(3);
          } else {
            format = null;
            script = folder + "/" + matcher.group(3);
          }
        } else {
          // invalid path
          GeneratorUtils.sendError("Forbidden", "Invalid path parameter", xml);
          return;
        }
      } else {
        script  = req.getParameter("script");
        format = req.getParameter("style-format");
        owner = req.getParameter("style-owner");
      }
      // Strip one leading slash so that path-based and parameter-based scripts are compared and
      // looked up in the same relative form.
      if (script.startsWith("/")) {
        script = script.substring(1);
      }
      // is it a publish ANT script?
      if (!script.startsWith("Publish")) {
        GeneratorUtils.sendError("Invalid script", "This is not a publish script.", xml);
        return;
      }
      
      // script, format and owner must stay within the template folder
      if (hasParentSegment(script) || hasParentSegment(format) || hasParentSegment(owner)) {
        GeneratorUtils.sendError("Forbidden", "Invalid script, format or owner parameter", xml);
        return;
      }
      
      // try to find the publish script, so we have path
      File publish_script = GeneratorUtils.getPublishScript(script, format, owner);
      // A null result means no script was found. The message depends on whether a format was
      // requested.
      if (publish_script == null) {
        if (format == null) {
          GeneratorUtils.sendError("Publishing Not Allowed", "Publishing of this type of object is not allowed.", xml);
          return;
        } else {
          GeneratorUtils.sendError("Publish Script Not Found", "The publish script "+script+" was not found for format: "+format+" owner: "+owner, xml);
          return;
        }
      }
      
      xml.openElement("query");
        xml.element("script", script);
        xml.element("format", format);
        xml.element("owner", owner);
        // need to get the object: group or uri
        xml.element("object", script.matches("^Publish/(group|schedule)/(.*?)$")? "group" : "uri");
        // get the output from the script
        try {
          // The output is buffered first, so writeXML is only reached when the transformation has
          // fully succeeded.
          StringWriter resout = new StringWriter();
          this.antOutput.outputAntScript(publish_script, resout);
          xml.writeXML(resout.toString());
        } catch (TransformerException e) {
          GeneratorUtils.sendError("Transformation error", "Error when transforming the ANT script: "+e.getMessageAndLocation(), xml);
        }
      // Closed even after a transformation error, so the query element always stays balanced.
      xml.closeElement();
      
    } catch (Exception e) {
      // getMessage may be null, so the exception class name is reported instead.
      String msg = "An error occurred when displaying a publish script: "+(e.getMessage() == null? e.getClass().getName() : e.getMessage());
      GeneratorUtils.sendError("Unknown Error", msg, e, xml);
    }
  }

  /**
   * Indicates whether the specified value contains a parent folder segment.
   *
   * @param value the value to check (may be null)
   * @return <code>true</code> if one of its segments is "..";
   */
  private static boolean hasParentSegment(String value) {
    // A null value has no segments, so an absent format or owner passes.
    if (value == null) return false;
    // Splitting on both '/' and '\' catches ".." with either separator. "a/../b" gives true, but
    // "..b" gives false.
    for (String segment : value.split("[/\\\\]")) {
      if ("..".equals(segment)) return true;
    }
    return false;
  }


}
