/*
 * Runs an XSLT pipeline: the file-based transform applies each stored template in turn and feeds
 * every stage's output file to the next stage as its input. Only the last stage writes to the
 * requested result. Templates must be set before transform is called, because the loop reads their
 * count. setParameter supplies the parameters that are passed to every stage. A missing log falls
 * back to standard error. The four-argument transform runs one stage: it sets UTF-8 output and
 * wraps any TransformerException in XMLToolsException.
 */
package com.obvavik.xml.usage.v2.transformer;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.XSLTTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class DefaultXSLTTransformer implements XSLTTransformer {
  
  private PrintStream log;
  
  private Templates[] templates;
  
  private Map<String, String> parameters;
  
  @Override
  public void transform(final File source, final File result) {
    if (this.log == null)
      this.log = System.err;
    this.log.println("Starting Transformation.");
    File auxSource = source;
    File auxResult = null;
    for (int r = 0; r < this.getTemplates().length; r++) {
      auxResult = null;
      if (r < this.getTemplates().length - 1) {
        // Intermediate names come from the result name. For example, three templates and result
        // "out.xml" write out.xml-pre0.xml, then out.xml-pre1.xml, then out.xml itself. This
        // method does not delete the intermediate files.
        auxResult = new File(result.getParent(), result.getName() + "-pre" + r + ".xml");
      } else {
        auxResult = result;
      }
      try (InputStream in = new FileInputStream(auxSource); OutputStream out = new FileOutputStream(auxResult)) {
        BufferedOutputStream bout = new BufferedOutputStream(out);
        try {
          FileUtils.createFile(auxResult);
          // Passing the source's URI as system id lets the stylesheet resolve relative references
          // against the input file's location.
          Source src = new StreamSource(new BufferedInputStream(in), auxSource.toURI().toString());
          Result res = new StreamResult(bout);
          this.transform(src, res, this.templates[r], this.parameters);
        } finally {
          // Closing the buffered stream flushes the transformed bytes to the file; without this
          // the output could be left incomplete.
          bout.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        this.log.println("IOEception: " + ex.getMessage());
        throw new XMLToolsException(ex);
      }
      // This stage's output file becomes the next stage's input.
      auxSource = auxResult;
    }
    this.log.println("Transformation Finished.");
  }
  
  public void transform(Source source, Result result, Templates templates, Map<String, String> parameters) {
    if (this.log == null)
      this.log = System.err;
    this.log.println("Starting Transformation.");
    try {
      Transformer transformer = templates.newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      // Asks the processor to start the output with a byte-order mark.
      transformer.setOutputProperty("byte-order-mark", "yes");
      if (parameters != null) {
        for (Map.Entry<String, String> e : parameters.entrySet())
          transformer.setParameter(e.getKey(), e.getValue());
      }
      transformer.transform(source, result);
    } catch (TransformerException ex) {
      throw new XMLToolsException("Unable to transform ", ex);
    }
    this.log.println("Transformation Finished.");
  }
  
  /**
   * Closes quietly: null is ignored and an IOException is swallowed; the OutputStream overload
   * below behaves the same way.
   */
  public static void close(final InputStream device) {
    if (device == null)
      return;
    try {
      device.close();
    } catch (IOException ex) {
      // do nothing
    }
  }
  
  public static void close(final OutputStream device) {
    if (device == null)
      return;
    try {
      device.close();
    } catch (IOException ex) {
      // do nothing
    }
  }
  
  @Override
  public void setParameter(Parameters reportParameters) {
    // Replaces any earlier parameters with a new map holding only "version", copied from the
    // report's extra parameters.
    this.setParameters(new HashMap<String, String>());
    this.getParameters().put("version", reportParameters.getExtraParameters().get("version"));
  }
  
  //---------------------------------
  // SETTER AND GETTERS OF THE CLASS
  //---------------------------------
  
  public Templates[] getTemplates() {
    return this.templates;
  }
  
  @Override
  public void setTemplates(Templates[] templates) {
    this.templates = templates;
  }
  
  protected Map<String, String> getParameters() {
    return this.parameters;
  }
  
  protected void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  @Override
  public void setLog(PrintStream log) {
    this.log = log;    
  }
  
}
