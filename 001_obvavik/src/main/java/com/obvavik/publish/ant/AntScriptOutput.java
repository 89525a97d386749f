package com.obvavik.publish.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Creates the Ant script used to run a publication by transforming an input file with XSLT.
 */
public class AntScriptOutput {
    
  /** Use the Saxon Transformer Factory. */
  static {
    // This sets a system-wide property. It affects every later TransformerFactory.newInstance() in
    // the JVM and requires Saxon on the classpath.
    System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
  }
  
  /**
   * The XSLTs used to create the Ant build files.
   */
  private static Templates templates = null;

  /**
   * The error raised by the last failed attempt to load the templates, if any.
   */
  private static TransformerConfigurationException templatesError = null;
  
  /**
   * Create a new output, loading the templates if not loaded yet.
   * @param templateDir The folder containing the templates
   */
  public AntScriptOutput(File templateDir) {
    // Loaded once and shared by all instances; the templateDir passed to later instances is
    // ignored.
    if (templates == null) {
      templates = loadTemplates(new File(templateDir, "default/Publish/ant.xsl"));
    }
  }
  
  /**
   * Transforms the input file into an Ant script.
   * 
   * @throws TransformerException If there's an error with the transformation.
   * @throws TransformerException if this thread fails to create a new XML reader.
   */
  public void outputAntScript(File input, Writer out) throws TransformerException {
    FileInputStream in = null;
    try {
      in = new FileInputStream(input);
      Source source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(in));
      // A new Transformer is made for each call, because a Transformer is not thread-safe while a
      // Templates object can be shared.
      if (templates == null) {
        throw new TransformerException("Failed to load the XSLT used to create the Ant script", templatesError);
      }
      Transformer transformer = templates.newTransformer();
      transformer.transform(source, new StreamResult(out));
    } catch (SAXException e) {
      throw new TransformerException("Failed to create an XML Reader for an XSLT transformation", e);
    } catch (FileNotFoundException e) {
      throw new TransformerException("Invalid input file "+input.getAbsolutePath());
    } finally {
      if (in != null) { 
        // A failure to close is ignored, since the output has already been written to the writer.
        try { in.close(); } catch (IOException e) {}
      }
    }
  }

  /**
   * Load an XSLT stylesheet.
   * @param templateFile The transformer to parse.
   */
  private static Templates loadTemplates(File templateFile) {
    Source style = new StreamSource(templateFile);
    TransformerFactory transf = TransformerFactory.newInstance();
    try {
      // If the stylesheet fails to compile, null is returned, so templates stays null and the next
      // constructor call tries again.
      return transf.newTemplates(style);
    } catch (TransformerConfigurationException e) {
      templatesError = e;
    }
    return null;
  }
}
