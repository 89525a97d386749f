/*
 * Parses XML input files with a SAX reader that feeds a report handler, then runs a list of
 * transformers that write the collected report into matching outcome files. build parses the
 * inputs and then calls createReport, while buildFromParsedXmlData skips parsing and hands an
 * existing XML data file straight to the XML transformers. The reader is created on the first
 * parseStream call and reused, so the handler collects data across every parsed file. Data
 * transformers read the handler's report directly; XML transformers read an intermediate XML file
 * that is generated at most once per createReport call.
 */
package com.obvavik.xml.v2;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.v2.handler.ReportHandler;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.usage.v2.transformer.DataToXMLTransformer;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.v2.transformer.BaseTransformer;
import com.obvavik.xml.v2.transformer.DataTransformer;
import com.obvavik.xml.v2.transformer.XMLTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DefaultBuilder {

  /**
   * Only read in initXMLReader: when true the reader turns SAX validation on and keeps external
   * DTD loading.
   */
  private boolean validate = false;

  private PrintStream log;

  private final ReportHandler<? extends ReportDataModel> handler;

  private List<? extends BaseTransformer> transformers;

  /**
   * Built on the first parseStream call and reused for every later stream, always with the same
   * content handler.
   */
  private XMLReader xmlReader = null;


  public DefaultBuilder(ReportHandler<? extends ReportDataModel> handler,List<? extends BaseTransformer> transformers) {
    this.handler = handler;
    this.transformers = transformers;
    // Standard error is the default log; setLog replaces it, but a reader already built keeps an
    // error handler that prints to the earlier stream.
    this.log = System.err;
  }

  public List<File> build(List<File> inputs, List<File> outcomes) {
    long startedTime = System.currentTimeMillis();
    log.println("Started parsing the files.");
    Long previousTime = System.currentTimeMillis();
    parseFiles(inputs);
    // Only the local reference to the input list is cleared before a garbage collection is
    // requested; the caller's list is not changed.
    inputs = null;
    System.gc();
    log.println("Files parsing time spent: " + (System.currentTimeMillis() - previousTime));
    log.println("Finished parsing the files.");
    // Everything hangs on the handler's parsed-file count: when it is zero, nothing is written and
    // an XMLToolsException is thrown, even if inputs were given.
    if (getHandler().getReport().getNbOfFilesParsed() > 0) {
      log.println("Started creating report.");
      previousTime = System.currentTimeMillis();
      createReport(outcomes);
      log.println("Report creation time spent: " + (System.currentTimeMillis() - previousTime));
      log.println("Finished creating report.");
      log.println("Whole report building time spent: " + (System.currentTimeMillis() - startedTime));
      return outcomes;
    } else {
      log.println("No files were parsed!");
      throw new XMLToolsException("No files were parsed!");
    }
  }

  public List<File> buildFromParsedXmlData(final File xmlData, final List<File> outcomes) {
    long startedTime = System.currentTimeMillis();
    Long previousTime = System.currentTimeMillis();
    // Only the extension is checked, ignoring case, so "data.XML" passes whatever its content.
    if (!FileUtils.getExtension(xmlData).equalsIgnoreCase("xml")) {
      log.println("The XML Data is not a xml.");
      throw new XMLToolsException("The XML Data is not a xml.");
    }
    log.println("Started creating report.");
    previousTime = System.currentTimeMillis();
    // Passing the file makes createReport skip data transformers and feed this file to the XML
    // transformers instead of generating one.
    createReport(outcomes, xmlData);
    log.println("Report creation time spent: " + (System.currentTimeMillis() - previousTime));
    log.println("Finished creating report.");
    log.println("Whole report building time spent: " + (System.currentTimeMillis() - startedTime));
    return outcomes;
  }

  protected void parseFiles(List<File> inputs) {
    for (File input : inputs) {
      parseFile(input);
    }
  }

  protected void parseFile(File input) {
    // Files that FileUtils.isXML rejects are skipped with a log line rather than failing the whole
    // build.
    if (!FileUtils.isXML(input)) {
      log.println("Ignoring non XML File: " + input.getAbsolutePath());
      return;
    }
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(input);
    } catch (Exception e) {
      log.println("Failed to open file " + input.getAbsolutePath() + ": " + e.getMessage());
      return;
    }
    // The finally block closes the stream whether parsing succeeds or not; parse errors are
    // already caught inside parseStream.
    try {
      this.parseStream(fis);
    } finally {
      try {
        fis.close();
      } catch (IOException e) {
        log.println("Failed to close file " + input.getAbsolutePath() + ": " +
            e.getMessage());
      }
    }
  }

  public void parseStream(InputStream in) {
    if (this.xmlReader == null) {
      initXMLReader();
    }
    try {
      // Parse failures are logged and swallowed so that one bad file does not stop the rest;
      // errors and fatal errors arrive here as the SAXException thrown by ReporterErrorHandler,
      // while warnings are only printed.
      this.xmlReader.parse(new InputSource(in));
    } catch (SAXException se) {
      log.println("Failed to parse data: " + se.getMessage());
    } catch (IOException ioe) {
      log.println("Failed to read data: " + ioe.getMessage());
    }
  }

  protected List<File> createReport(List<File> outcomes) {
    return createReport(outcomes, null);
  }

  /**
   * Outcomes must match transformers in number and order, and each outcome must already exist.
   * XMLStreamException and IOException are logged and rethrown as XMLToolsException, while
   * XMLToolsException propagates.
   */
  protected List<File> createReport(List<File> outcomes, File xmlData) {
    // A non-null xmlData marks an XML-only run: DataTransformers are skipped and XMLTransformers
    // read the given file.
    boolean isOnlyXMLTransformation = xmlData != null;
    try {
      // Outcomes are paired with transformers by position, so a size mismatch is rejected before
      // any output is written.
      if (outcomes.size() != transformers.size()) {
        log.println("The number of outcome file is different of transformation specified.");
        throw new XMLToolsException("The number of outcome file is different of transformation specified.");
      }
      File outcome = null;
      int index = 0;
      for (BaseTransformer transformer : getTransformers()) {
        outcome = outcomes.get(index++);
        if (outcome == null || !outcome.exists()) {
          log.println("Outcome file is null or doesn't exist.");
          throw new XMLToolsException("Outcome file is null or doesn't exist.");
        }
        // A transformer that is neither a DataTransformer nor an XMLTransformer matches neither
        // branch and writes nothing, though its outcome is still checked.
        if (transformer instanceof DataTransformer && !isOnlyXMLTransformation) {
          log.println("Data transformation.");
          ((DataTransformer) transformer).transform(getHandler().getReport(), outcome);
        } else if (transformer instanceof XMLTransformer) {
          long previousTime = System.currentTimeMillis();
          // Only the first XMLTransformer generates the data file; storing it in xmlData makes
          // later ones reuse it. For example, with transformers [DataTransformer, XMLTransformer]
          // and outcomes [a.csv, b.html], a.csv is written from the report, usage_report.xml is
          // generated beside b.html and then transformed into b.html.
          if (xmlData == null) {
            log.println("XML transformation Started.");
            xmlData = generateXMLDataFile(outcome);
            log.println("XML transformation finished. Time spent: " + (System.currentTimeMillis() - previousTime));
          }
          log.println("Final transformation Started.");
          previousTime = System.currentTimeMillis();
          ((XMLTransformer) transformer).transform(xmlData, outcome);
          log.println("Final transformation finished. Time spent: " + (System.currentTimeMillis() - previousTime));
        }
      }
      // The XML data file, whether generated or given, is appended to outcomes, so the list must
      // be modifiable and comes back one entry longer, for example three entries from two
      // outcomes.
      if (xmlData != null) {
        outcomes.add(xmlData);
      }
    } catch (XMLStreamException ex) {
      log.println("An error occurred when saving usage report xml file: " + ex.getMessage());
      throw new XMLToolsException("An error occurred when saving usage report xml file: " + ex.getMessage());
    } catch (IOException e) {
      log.println("An error occurred when saving usage report xml file: " + e.getMessage());
      throw new XMLToolsException("An error occurred when saving usage report xml file: " + e.getMessage());
    }
    return outcomes;
  }

  protected File generateXMLDataFile(File outcome) throws XMLStreamException, IOException {
    // The name is always usage_report.xml in the outcome's folder; an existing file of that name
    // is passed to the transformer rather than created again.
    File xmlData = new File(outcome.getParentFile(), "usage_report.xml");
    if (!xmlData.exists() && !xmlData.createNewFile()) {
      throw new XMLToolsException("Could not create the XMl data file.");
    }
    DataToXMLTransformer xmlToXMLTransformer = new DataToXMLTransformer();
    xmlToXMLTransformer.transform(getHandler().getReport(), xmlData);
    return xmlData;
  }

  private void initXMLReader() {

    if (this.xmlReader == null) {
      try {
        this.xmlReader = XMLReaderFactory.createXMLReader();
        // Validation is set directly, so a reader that rejects it ends initialisation in the catch
        // below; the optional features that follow only log when unsupported.
        if (this.validate) {
          this.xmlReader.setFeature("http://xml.org/sax/features/validation", true);
        }
        setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false);
        if (!this.validate) {
          setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
      } catch (SAXException e) {
        this.log.println("Error while creating XML Reader.");
        e.printStackTrace(this.log);
        // Returns without attaching the error and content handlers.
        return;
      }
      this.xmlReader.setErrorHandler(new ReporterErrorHandler(this.log));
      // The handler becomes the content handler, so every parsed document adds to the same report
      // that createReport later reads.
      this.xmlReader.setContentHandler(getHandler());
    }
  }

  private void setFeatureIfSupported(String name, boolean value) {
    try {
      this.xmlReader.setFeature(name, value);
    } catch (SAXException e) {
      this.log.println("XML Reader does not support feature " + name + ": " + e.getMessage());
    }
  }

  public ReportHandler<? extends ReportDataModel> getHandler() {
    return handler;
  }

  public void setLog(PrintStream log) {
    this.log = log;
  }

  public List<? extends BaseTransformer> getTransformers() {
    return transformers;
  }

  public void setTransformers(List<? extends BaseTransformer> transformers) {
    this.transformers = transformers;
  }

  /**
   * Prints warnings, but turns errors and fatal errors into a SAXException carrying their
   * location, which ends the current parse; parseStream then logs it.
   */
  private static class ReporterErrorHandler implements ErrorHandler {
    private PrintStream out;
    ReporterErrorHandler(PrintStream out) {
      this.out = out;
    }

    private String getParseExceptionInfo(SAXParseException spe) {
      String systemId = spe.getSystemId();
      if (systemId == null) {
        systemId = "null";
      }
      // Builds for example "URI=null L12 C5 : message"; the column part is left out when the
      // parser reports -1.
      String info = "URI=" + systemId + " L" + spe.getLineNumber();
      if (spe.getColumnNumber() != -1)
        info += " C" + spe.getColumnNumber();
      info += " : " + spe.getMessage();
      return info;
    }
    @Override
    public void warning(SAXParseException spe) throws SAXException {
      this.out.println("Warning: " + getParseExceptionInfo(spe));
    }
    @Override
    public void error(SAXParseException spe) throws SAXException {
      String message = "Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }
    @Override
    public void fatalError(SAXParseException spe) throws SAXException {
      String message = "Fatal Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }
  }

}
