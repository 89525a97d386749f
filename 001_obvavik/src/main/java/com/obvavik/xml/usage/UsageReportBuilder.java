package com.obvavik.xml.usage;

import com.obvavik.common.xml.XMLUtils;
import com.obvavik.xml.Constants;
import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.model.CompositeOccurrenceItem;
import com.obvavik.xml.usage.model.DocumentOccurrence;
import com.obvavik.xml.usage.model.OccurrenceTable;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.xslt.XSLTTemplate;
import com.obvavik.xml.xslt.XSLTTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Templates;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <p>
 * Reports on usage of content in XML Documents
 * </p>
 * <p>
 * 1. Create a report builder:
 * 
 * <pre>
 * UsageReportBuilder report = new UsageReportBuilder();
 * </pre>
 * 
 * 2. Parse the documents
 * 
 * <pre>
 * report.parseFile(new File("myfile.xml"));
 * report.parseFile(new File("myfile2.xml"));
 * report.parseStream(stream);
 * ...
 * </pre>
 * 
 * 3. To save the usage schematron file:
 * 
 * <pre>
 * report.saveSchematronFile(new File("usage.xml"));
 * </pre>
 *
 */
public class UsageReportBuilder {

  /**
   * To validate the files parsed
   */
  private boolean validate = false;

  /**
   * The stream to use to report problems in the logs
   */
  private PrintStream log;

  /**
   * The number of files parsed
   */
  private int nbOfFilesParsed = 0;

  /**
   * The reporter that handles the parsing of files
   */
  private final UsageReporter reporter;

  /**
   * The report generated
   */
  private final UsageReport report;

  /**
   * Maximum number of uri id saved, if 0 or less, do not limit the number of uri id
   */
  private final int maxNumbersOfDocIds;

  private String title;
  private static final String TAG_REPORT = "report";
  private static final String TAG_ELEMENTS = "elements";
  private static final String TAG_ELEMENT = "element";
  private static final String TAG_ATTRIBUTES = "attributes";
  private static final String TAG_ATTRIBUTE = "attribute";
  private static final String TAG_ATTRIBUTE_VALUE = "attribute-value";
  private static final String TAG_ATTRIBUTES_VALUE = "attributes-value";
  private static final String TAG_PARENTS_CHILDREN = "parents-children";
  private static final String TAG_PARENT_CHILDREN = "parent-children";
  private static final String TAG_IMAGE = "image";
  private static final String TAG_IMAGES = "images";
  private static final String TAG_XPATHS = "xpaths";
  private static final String TAG_XPATH = "xpath";
  private static final String TAG_LABELS = "labels";
  private static final String TAG_LABEL = "label";
  private static final String TAG_DOCUMENT = "document";

  private static final String ATTRIBUTE_FILES_PARSED = "files-parsed";
  private static final String ATTRIBUTE_ELEMENT = "element";
  private static final String ATTRIBUTE_ELEMENTS_FOUND = "elements-found";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String ATTRIBUTE_URI_ID = "uriid";
  private static final String ATTRIBUTE_FOUND = "found";
  private static final String ATTRIBUTE_HAS_CONTENT = "has-content";
  private static final String ATTRIBUTE_NESTING = "nesting";
  private static final String ATTRIBUTE_OCCURRENCE = "occurrence";
  private static final String ATTRIBUTE_SRC = "src";
  private static final String ATTRIBUTE_TYPE = "type";
  private static final String ATTRIBUTE_TITLE = "title";
  private static final String ATTRIBUTE_VALUE = "value";

  /**
   * The reader used to parse the files
   */
  private XMLReader xmlReader = null;

  /**
   * Default contructor for a UsageReportBuilder
   */
  public UsageReportBuilder() {
    // By default at most 100 document ids are kept per item.
    this(OccurrenceTable.DEFAULT_MAX_NB_IDS);
  }

  /**
   * @param maxNumbersOfDocIds the maximum number of documents id saved for each item. If 0 or less, do not limit the
   *          number of docsId.
   */
  public UsageReportBuilder(final int maxNumbersOfDocIds) {
    this(maxNumbersOfDocIds, Constants.DEFAULT_ATTRIBUTES_WANTED);
  }

  /**
   * Constructor allowing to specify attribute values to save
   * 
   * @param maxNumbersOfDocIds the maximum number of documents id saved for each item. If 0 or less, do not limit the
   *          number of docsId.
   * @param attributesValuesWanted the list of attributes names we want to save. The pattern is [element/@attribute], for
   *          instance img/@src.
   */
  public UsageReportBuilder(final int maxNumbersOfDocIds, final String[] attributesValuesWanted) {
    this.report = new UsageReport();
    this.reporter = new UsageReporter(this.report);
    // Attribute paths use the element/@attribute form, for example img/@src.
    this.getReporter().setAttributesValuesWanted(attributesValuesWanted);
    this.log = System.err;
    this.maxNumbersOfDocIds = maxNumbersOfDocIds;
  }

  /**
   * Sets the PrintStream used to output warnings and errors.
   * 
   * @param log the PrintStream to use to write errors.
   */
  public void setLog(PrintStream log) {
    this.log = log;
  }

  /**
   * Sets whether documents will be validated as they are parsed.
   * 
   * @param validate <code>true</code> to validate docucments; <code>false</code> otherwise
   */
  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  /**
   * Parses a given File and includes it in the usage report.
   * 
   * @param f The file to be parsed.
   */
  public void parseFile(File f) {
    if (!isXML(f)) {
      // Non-XML files are skipped and not counted as parsed.
      this.log.println("Ignoring non XML File: " + f.getAbsolutePath());
      return;
    }
    FileInputStream fis;
    try {
      fis = new FileInputStream(f);
    } catch (Exception e) {
      // A file that cannot be opened is logged and skipped, and nothing is counted.
      this.log.println("Failed to open file " + f.getAbsolutePath() + ": " + e.getMessage());
      return;
    }
    try {
      parseStream(fis);
    } finally {
      try {
        // The stream is closed here whether or not parsing succeeded.
        fis.close();
      } catch (IOException e) {
        this.log.println("Failed to close file " + f.getAbsolutePath() + ": " + e.getMessage());
      }
    }
  }

  /**
   * Parses a given stream and includes it in the usage report.
   * 
   * @param in The stream to be parsed.
   */
  public void parseStream(InputStream in) {
    // The reader is built on first use and then reused, so setValidate and setLog only take effect
    // if called before the first parse. The error handler keeps the stream that was current at
    // that moment.
    if (this.xmlReader == null) {
      initXMLReader();
    }
    try {
      this.xmlReader.parse(new InputSource(in));
      this.nbOfFilesParsed++;
      // The count rises only when parsing ends without a SAXException or IOException. Trimming is
      // checked after every such document.
      removeDocumentsWithLowestOccurrence();
    } catch (SAXException se) {
      this.log.println("Failed to parse data: " + se.getMessage());
    } catch (IOException ioe) {
      this.log.println("Failed to read data: " + ioe.getMessage());
    }
  }

  /**
   * Saves a summary of all labels/elements/etc. used throughout all the parsed documents in the form of a Schematron
   * schema against which any future document can be tested.
   *
   * @param usageSchema the output file where to save the xml content
   */
  public void saveSchematronFile(File usageSchema) {
    // Without any parsed document nothing is written and the file is left untouched.
    if (this.nbOfFilesParsed == 0) {
      this.log.println("No files were parsed!");
      return;
    }
    FileOutputStream fos = null;
    try {
      // Reset file
      if (!usageSchema.exists()) {
        // An existing file is not recreated; opening the stream below truncates it.
        if (!usageSchema.createNewFile()) {
          this.log.println("Could not create usage schema file " + usageSchema.getAbsolutePath());
          return;
        }
      }

      // Write content
      fos = new FileOutputStream(usageSchema);
      OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      // The ns declarations follow the schema start and come before any pattern, so prefixed names
      // in the rule contexts below can be resolved.
      writer.write("<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\">\n");

      // Namespaces
      for (Map.Entry<String, String> mapping : reporter.getPrefixMappings().entrySet()) {
        writer.write("  <sch:ns uri=\"");
        writer.write(mapping.getKey());
        writer.write("\" prefix=\"");
        writer.write(mapping.getValue());
        writer.write("\" />\n");
      }

      // Existing Paths
      // every path found in the parsed content is accepted, any other element fails
      writer.write("  <sch:title>Schema of paths found in sample documents</sch:title>\n");
      writer.write("  <sch:pattern name=\"Existing Paths\">\n");
      // Paths containing "/@" get no rule of their own; only element paths are listed as accepted
      // contexts.
      for (String fullPath : this.report.getXpaths().getKeys()) {
        // Attribute paths are skipped
        if (fullPath.indexOf("/@") != -1) continue;
        // If not, we require the path
        writer.write("    <sch:rule context=\"");
        writer.write(fullPath);
        writer.write("\"><sch:assert test=\"true()\" /></sch:rule>\n");
      }
      // Schematron fires only the first matching rule in a pattern, so this catch-all must stay
      // after the path rules. Any element whose path was not listed above fails here.
      writer.write("    <sch:rule context=\"*\">");
      writer.write("<sch:assert test=\"false()\">The element <sch:name /> was not used in other documents</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");

      // Document labels
      StringBuilder temp = new StringBuilder("tokenize(., ',')");
      for (String label : this.report.getDocumentLabels().getKeys()) {
        temp.append("[. != '").append(label).append("']");
      }
      writer.write("  <sch:pattern name=\"Document labels\">\n");
      writer.write("    <sch:rule context=\"/document/documentinfo/uri/labels\"><sch:assert test=\"empty(");
      writer.write(temp.toString());
      writer.write(")\">The document has at least one label not used in other documents: '<sch:value-of select=\"string-join(");
      writer.write(temp.toString());
      writer.write(", ', ')\" />'</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");

      // Fragment labels
      temp = new StringBuilder("tokenize(., ',')");
      for (String label : this.report.getFragmentLabels().getKeys()) {
        temp.append("[. != '").append(label).append("']");
      }
      writer.write("  <sch:pattern name=\"Fragment labels\">\n");
      writer.write("    <sch:rule context=\"/document/fragmentinfo/locator/labels\"><sch:assert test=\"empty(");
      writer.write(temp.toString());
      // The fragment id is read from the fragment attribute of the parent element.
      writer.write(")\">The fragment <sch:value-of select=\"../@fragment\" /> has at least one fragment label not used in other documents: '<sch:value-of select=\"string-join(");
      writer.write(temp.toString());
      writer.write(", ', ')\" />'</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");

      // Content labels
      addContentLabelRules(writer, "inline", this.report.getInlineLabels().getKeys());
      addContentLabelRules(writer, "block", this.report.getBlockLabels().getKeys());

      // add the rules for the attributes value
      addAttributesValueRules(writer);

      // We are done
      writer.write("</sch:schema>");
      // Closing the writer flushes its buffered text into fos; the finally block only closes fos.
      writer.close();
    } catch (IOException e) {
      this.log.println("An error occurred when saving usage schema file " + usageSchema.getName() + ": " + e.getMessage());
    } finally {
      try {
        fos.close();
      } catch (Exception ex) {
      }
    }
  }


  /**
   * Adds the rule to check if the labels found is valid.
   * 
   * @param writer the file handle
   * @param type inline or block
   * @param labels the labels for this type
   * @throws IOException in case of I/O problem
   */
  public void addContentLabelRules(Writer writer, String type, Collection<String> labels) throws IOException {
    // With no labels of this type no pattern is written at all, so any label of this type passes
    // the schema.
    if (labels.isEmpty()) return;

    writer.write("  <sch:pattern name=\"Content ");
    writer.write(type);
    writer.write(" labels\">\n");
    writer.write("    <sch:rule context=\"");
    writer.write(type);
    writer.write("\"><sch:assert test=\"");
    List<String> nests;
    Map<String, List<String>> nestings = new HashMap<String, List<String>>();
    boolean first = true;
    // Keys hold a label and its nesting, comma-separated. A label name gets one @label clause the
    // first time it is seen, and every later key with that name only adds a nesting to its list.
    for (String details : labels) {
      String[] label = getLabelDetails(details);
      nests = nestings.get(label[0]);
      if (nests == null) {
        // The " or " goes only between clauses, never before the first one.
        if (!first) writer.write(" or ");
        writer.write("@label = '");
        writer.write(label[0]);
        writer.write("'");
        nests = new ArrayList<String>();
        first = false;
      }
      nests.add(label[1]);
      nestings.put(label[0], nests);
    }
    writer.write("\">The ");
    writer.write(type);
    writer.write(" label '<sch:value-of select=\"@label\" />' was not used in other documents</sch:assert></sch:rule>\n");
    writer.write("  </sch:pattern>\n");

    // Nestings of labels
    writer.write("  <sch:pattern name=\"Content ");
    writer.write(type);
    writer.write(" labels nesting\">\n");
    // One rule per label name. Its assert passes when the current ancestry matches any nesting
    // recorded for that name.
    for (String label : nestings.keySet()) {
      writer.write("    <sch:rule context=\"");
      writer.write(type);
      writer.write("[@label = '");
      writer.write(label);
      writer.write("']\"><sch:assert test=\"");
      first = true;
      for (String nesting : nestings.get(label)) {
        if (!first) writer.write(" or ");
        // Ancestor labels are joined with ' > ', the same separator getLabelDetails puts between
        // nesting parts, so the two strings compare directly.
        writer.write("string-join((ancestor::block/@label | ancestor::inline/@label), ' > ') = '");
        writer.write(nesting);
        writer.write("'");
        first = false;
      }
      writer.write("\">The ");
      writer.write(type);
      writer.write(" label <sch:value-of select=\"@label\" /> was not used in the following nesting in other documents: ");
      writer.write("<sch:value-of select=\"string-join((ancestor::block/@label | ancestor::inline/@label), ' > ')\" /></sch:assert></sch:rule>\n");
    }
    writer.write("  </sch:pattern>\n");
  }

  /**
   * Adds the rules to check if the attribute values found is valid.
   *
   * @param writer the file handle
   * @throws IOException in case of I/O problem
   */
  public void addAttributesValueRules(Writer writer) throws IOException {
    writer.write("  <sch:pattern name=\"Attributes Value\">\n");
    this.getReport().getAttributesValue().sortByKey(UsageReport.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);
    // There are three nested levels: element, then attribute, then value. One rule is written per
    // element, with one assert per attribute.
    for (Entry<String, CompositeOccurrenceItem> elementEntry : this.getReport().getAttributesValue().getItems().entrySet()) {
      writer.write("    <sch:rule context=\"");
      writer.write(elementEntry.getKey());
      writer.write("\">\n");
      for (Entry<String, CompositeOccurrenceItem> attributeEntry : elementEntry.getValue().getInterconnectedItems().entrySet()) {

        writer.write("      <sch:assert test=\"");

        boolean firstValue = Boolean.TRUE;
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("The ");
        errorMessage.append(elementEntry.getKey());
        errorMessage.append("/@");
        errorMessage.append(attributeEntry.getKey());
        errorMessage.append(" was not found with the value(s) [ ");

        // get a list of all values found for this attribute
        for (Entry<String, CompositeOccurrenceItem> valueEntry : attributeEntry.getValue().getInterconnectedItems().entrySet()) {
          // Values are joined with " or " in the test and ", " in the message. For img/@type with
          // a and b this gives "@type='a' or @type='b'" and "The img/@type was not found with the
          // value(s) [ a, b]".
          if (!firstValue) {
            writer.write(" or ");
            errorMessage.append(", ");
          }
          writer.write(" @");
          writer.write(attributeEntry.getKey());
          writer.write("='");
          writer.write(XMLUtils.escapeAttValue(valueEntry.getKey().replace("'", "''")));
          writer.write("'");

          errorMessage.append(XMLUtils.escapeText(valueEntry.getKey()));

          firstValue = Boolean.FALSE;
        }
        writer.write("\" >\n");
        errorMessage.append("]");
        // The message is the text content of the assert, reported when none of the listed values
        // matches.
        writer.write(errorMessage.toString());
        writer.write("      </sch:assert>\n");
      }
      writer.write("    </sch:rule>\n");
    }
    writer.write("  </sch:pattern>\n");
  }

  /**
   * Saves the XML report in the parent folder of the given file and transforms it with the default CSV template,
   * the CSV output being saved in that same folder.
   *
   * @param csvFile the file whose parent folder receives the reports
   */
  public void saveCSVReport(File csvFile) {
    // The XML report goes to usage_report.xml in the folder of csvFile. The CSV goes into that
    // same folder under the template's default output name, so only the folder of csvFile is used.
    File xmlFile = complete(csvFile.getAbsoluteFile().getParentFile());
    saveReport(null, xmlFile, csvFile.getAbsoluteFile().getParentFile());
  }

  /**
   * Writes the XML usage report to the given file (or to the default file name if it is a directory).
   *
   * @param xmlFile the output file or directory
   * @return the file the report was written to
   */
  public File complete(File xmlFile) {
    // Unlike saveSchematronFile, which only logs, an empty run is an error here.
    if (this.nbOfFilesParsed == 0) {
      this.log.println("No files were parsed!");
      throw new XMLToolsException("No files were parsed!");
    }
    // try the writes files
    FileOutputStream fos = null;
    try {
      // Reset file
      xmlFile = checkOutputFile(xmlFile);
      if (xmlFile == null) {
        this.log.println("Could not create XML file ");
        throw new XMLToolsException("Could not create XML file!");
      }

      // Write content
      fos = new FileOutputStream(xmlFile);

      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      XMLStreamWriter writer = factory.createXMLStreamWriter(fos, "utf-8");
      writer.writeStartDocument();

      writer.writeStartElement(TAG_REPORT);

      // A missing or empty title is written as an empty attribute, so the attribute is always
      // present.
      writer.writeAttribute(ATTRIBUTE_TITLE, this.getTitle() != null && !this.getTitle().isEmpty() ? this.getTitle() : "");

      writer.writeAttribute(ATTRIBUTE_FILES_PARSED, String.valueOf(this.nbOfFilesParsed));

      writer.writeAttribute(ATTRIBUTE_ELEMENTS_FOUND, String.valueOf(this.reporter.getNumberOfElements()));

      OccurrenceTable table;
      table = this.getReport().getElements();
      writeTableOccurrence(writer, table, TAG_ELEMENTS, TAG_ELEMENT);

      table = this.getReport().getAttributes();
      writeTableOccurrence(writer, table, TAG_ATTRIBUTES, TAG_ATTRIBUTE);

      table = this.getReport().getChildren();
      writeTableOccurrence(writer, table, TAG_PARENTS_CHILDREN, TAG_PARENT_CHILDREN);

      table = this.getReport().getXpaths();
      writeOccurrenceTable(writer, table, TAG_XPATHS, TAG_XPATH, Boolean.TRUE);

      writeLabelsTypeOcurrence(writer);
      
      writeAttributesValueOcurrence(writer);

      writeElementsImage(writer);

      writer.writeEndElement();
      writer.writeEndDocument();

      // Closing an XMLStreamWriter does not close the underlying stream, which is why fos is
      // closed in the finally block.
      writer.flush();
      writer.close();
      
    } catch (XMLStreamException ex) {
      // Write errors are logged rather than thrown and the file is still returned, so its content
      // may then be incomplete.
      this.log.println("An error occurred when saving usage report xml file " + xmlFile.getName() + ": " + ex.getMessage());
    } catch (IOException e) {
      this.log.println("An error occurred when saving usage report xml file " + xmlFile.getName() + ": " + e.getMessage());
    } finally {
      try {
        fos.close();
      } catch (Exception ex1) {
        this.log.println("Unexpected error:  " + ex1.getMessage());
      }
    }
     return xmlFile;
  }

  /**
   * Write the content of an OccurrenceTable to an output stream (used for writing elements and attributes to XML)
   * 
   * @param writer the output stream to write the xml inside
   * @param table the table to work with
   * @param tagName the name of the first tag (must be String)
   * @param subTagName the name of the sub tags (must be String)
   * @throws XMLStreamException in case of I/O exception
   */
  protected void writeTableOccurrence(XMLStreamWriter writer, OccurrenceTable table, String tagName, String subTagName) throws XMLStreamException {
    writeOccurrenceTable(writer, table, tagName, subTagName, Boolean.FALSE);
  }


  /**
   * Write the content of an OccurrenceTable to an output stream (used for writing Xpaths to XML)
   * 
   * @param writer the output stream to write the xml inside
   * @param table the table to work with
   * @param tagName the name of the first tag (must be String)
   * @param subTagName the name of the sub tags (must be String)
   * @param isXpath indicates if the table is an xpath table
   * @throws XMLStreamException in case of I/O exception
   */
  protected void writeOccurrenceTable(XMLStreamWriter writer, OccurrenceTable table, String tagName, String subTagName, Boolean isXpath) throws XMLStreamException {
    List<String> withContent = null;
    // Only the xpath table gets has-content. It is Y when the path is in the list of xpaths found
    // with content.
    if (isXpath) withContent = this.getReport().getXpathsWithContent();
    writer.writeStartElement(tagName);
    for (String element : sortKeys(table)) {
      writer.writeStartElement(subTagName);
      writer.writeAttribute(ATTRIBUTE_NAME, element);
      writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(table.getOccurrence(element)));
      if (withContent != null) {
        writer.writeAttribute(ATTRIBUTE_HAS_CONTENT, withContent.contains(element) ? "Y": "N");
      }
      writeDocuments(writer, table.getDocumentsList(element));
      writer.writeEndElement();
    }
    writer.writeEndElement();
    withContent = null;
  }

  /**
   * Write the content of the table where the labels are saved (used in the creation of xml file)
   *
   * @param writer the output stream to write in
   * @throws IOException in case of I/O exception
   * @throws XMLStreamException in case of I/O exception
   */
  protected void writeLabelsTypeOcurrence(XMLStreamWriter writer) throws XMLStreamException, IOException {
    writer.writeStartElement(TAG_LABELS);
    // labels
    writeLabelTypeOccurrence(writer, this.getReport().getDocumentLabels(), "document");
    writeLabelTypeOccurrence(writer, this.getReport().getFragmentLabels(), "fragment");
    writeLabelTypeOccurrence(writer, this.getReport().getInlineLabels(), "inline");
    writeLabelTypeOccurrence(writer, this.getReport().getBlockLabels(), "block");
    writer.writeEndElement();
  }

  /**
   * Write the content of the table where the attribute values are saved (used in the creation of xml file)
   *
   * @param writer the output stream to write in
   * @throws IOException in case of I/O exception
   * @throws XMLStreamException in case of I/O exception
   */
  protected void writeAttributesValueOcurrence(XMLStreamWriter writer) throws XMLStreamException, IOException {
    writer.writeStartElement(TAG_ATTRIBUTES_VALUE);
    // elements
    this.getReport().getAttributesValue().sortByKey(UsageReport.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);
    for (Entry<String, CompositeOccurrenceItem> elementEntry : this.getReport().getAttributesValue().getItems().entrySet()) {
      for (Entry<String, CompositeOccurrenceItem> attributeEntry : elementEntry.getValue().getInterconnectedItems().entrySet()) {
        for (Entry<String, CompositeOccurrenceItem> valueEntry : attributeEntry.getValue().getInterconnectedItems().entrySet()) {
          writeAttributesValueItem(writer, elementEntry.getKey(), attributeEntry.getKey(), valueEntry.getKey(), valueEntry.getValue().getOccurrence(), valueEntry.getValue().getInterconnectedItems());
        }
      }
    }
    writer.writeEndElement();
  }
  
  
  /**
   * Write the content of the table where the elements for image element are saved (used in the creation of xml file)
   * 
   * @param writer the output stream to write in
   * @throws IOException in case of I/O exception
   * @throws XMLStreamException in case of I/O exception
   */
  protected void writeElementsImage(XMLStreamWriter writer) throws XMLStreamException, IOException {
    writer.writeStartElement(TAG_IMAGES);
    // elements
    this.getReport().getImagesAttributes().sortByKey(UsageReport.IMAGE_SRC_DEPTH);

    // Each image path starts with the src name and its value; deeper levels are appended by the
    // recursive overload.
    ArrayList<String> namesAndValues = null;
    for (Entry<String, CompositeOccurrenceItem> srcEntry : this.getReport().getImagesAttributes().getItems().entrySet()) {
      namesAndValues = new ArrayList<String>();
      namesAndValues.add(ATTRIBUTE_SRC);
      namesAndValues.add(srcEntry.getKey());

      writeElementsImage(writer, namesAndValues, srcEntry.getValue().getInterconnectedItems());
    }
    writer.writeEndElement();
  }
  
  /**
   * Write recursively the attributes of the image element, appending each level of values to those of its parents.
   * 
   * @param writer the output stream to write in
   * @param parentValues the values to append to the new value found
   * @param currentValue the attribute values found for the current parent values
   * 
   * @throws IOException in case of I/O exception
   * @throws XMLStreamException in case of I/O exception
   */
  protected void writeElementsImage(XMLStreamWriter writer, ArrayList<String> parentValues, Map<String, CompositeOccurrenceItem> currentValue) throws XMLStreamException, IOException {
    ArrayList<String> namesAndValues = null;
    for (Entry<String, CompositeOccurrenceItem> currentEntry : currentValue.entrySet()) {
      // Each branch gets its own copy of the path so far, so siblings never see values appended by
      // one another.
      namesAndValues = (ArrayList<String>) parentValues.clone();
      namesAndValues.add(currentEntry.getKey());

      Map<String, CompositeOccurrenceItem> descendantValues = currentEntry.getValue().getInterconnectedItems();
      // A node without descendants ends the path. The collected list is written as one image
      // element and read as name/value pairs.
      if (descendantValues == null || descendantValues.size() <= 0) {
        writeImageAttributes(writer, namesAndValues);
      } else {
        writeElementsImage(writer, namesAndValues, descendantValues);
      }
    }
  }

  
  /**
   * Write the content of a label type to an output stream (used for saving in xml file)
   *
   * @param writer the output stream to write in
   * @param table the table to work with
   * @param type the front name of the label (block, inline, ...)
   * @throws IOException in case of I/O exception
   * @throws XMLStreamException in case of I/O exception
   */
  private void writeLabelTypeOccurrence(XMLStreamWriter writer, OccurrenceTable table, String type) throws IOException, XMLStreamException {
    // A null table writes nothing.
    if (table == null) return;
    for (String element : sortKeys(table)) {
      writer.writeStartElement(TAG_LABEL);
      String[] label = getLabelDetails(element);
      writer.writeAttribute(ATTRIBUTE_TYPE, type);
      writer.writeAttribute(ATTRIBUTE_NAME, label[0]);
      writer.writeAttribute(ATTRIBUTE_NESTING, label[1]);
      writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(table.getOccurrence(element)));
      writeDocuments(writer, table.getDocumentsList(element));
      writer.writeEndElement();
      label = null;
    }
  }


  /**
   * Write the content of the attributes values to the output stream.
   *
   * @param writer the output 
   * @param element the element
   * @param attribute the attribute
   * @param value the value
   * @param valueOccurrence the number of time this value was found
   * @param documents the list of documents ID
   * 
   * @throws IOException in case of I/O exception
   * @throws XMLStreamException in case of I/O exception
   */
  private void writeAttributesValueItem(XMLStreamWriter writer, String element, String attribute, String value, int valueOccurrence, Map<String, CompositeOccurrenceItem> documents) throws XMLStreamException, IOException {
    writer.writeStartElement(TAG_ATTRIBUTE_VALUE);
    writer.writeAttribute(ATTRIBUTE_ELEMENT, element);
    writer.writeAttribute(ATTRIBUTE_NAME, attribute);
    writer.writeAttribute(ATTRIBUTE_VALUE, value);
    writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(valueOccurrence));
    writeCompositeDocuments(writer, documents);
    writer.writeEndElement();
  }


  /**
   * Write the attributes of the image element to the output stream.
   * 
   * @param writer the output 
   * @param namesAndValues the array representing the list of attributes to insert
   * @throws IOException in case of I/O exception
   * @throws XMLStreamException in case of I/O exception
   */
  private void writeImageAttributes(XMLStreamWriter writer, ArrayList<String> namesAndValues) throws XMLStreamException, IOException {
    // attributes and values should always come in pairs
    if (namesAndValues.size() % 2 != 0) return;
    
    writer.writeStartElement(TAG_IMAGE);
    for (int i = 0; i < namesAndValues.size(); i += 2) {
      writer.writeAttribute(namesAndValues.get(i), namesAndValues.get(i+1));
    }
    writer.writeEndElement();
  }
  
  /**
   * Document ids here are Long keys. writeCompositeDocuments takes string keys from composite tables, and
   * both write the same document element.
   */
  protected void writeDocuments(XMLStreamWriter writer, List<Entry<Long, DocumentOccurrence>> documents) throws XMLStreamException {
    if (documents != null)  {
      for (Entry<Long, DocumentOccurrence> document : documents) {
        writeDocumentItem(writer, document.getKey().toString(), document.getValue().getOccurrence());
      }
    }
  }

  protected void writeCompositeDocuments(XMLStreamWriter writer, Map<String, CompositeOccurrenceItem> documents) throws XMLStreamException {
    if (documents != null) {
      for (Entry<String, CompositeOccurrenceItem> document : documents.entrySet()) {
        writeDocumentItem(writer, document.getKey(), document.getValue().getOccurrence());
      }
    }
  }

  /**
   * Writes one document element with its uriid and occurrence attributes.
   */
  protected void writeDocumentItem(XMLStreamWriter writer, String id, int occurrence) throws XMLStreamException {
    writer.writeStartElement(TAG_DOCUMENT);
    writer.writeAttribute(ATTRIBUTE_URI_ID, id);
    writer.writeAttribute(ATTRIBUTE_OCCURRENCE, String.valueOf(occurrence));
    writer.writeEndElement();
  }
  
  /**
   * Use the default template in order to save a report in the folder of the original XML report
   *
   * @param originalXmlReport the original xml report
   */
  public void saveReport(File originalXmlReport) {
    saveReport(null, originalXmlReport, null);
  }

  /**
   * Use the template parameter in order to save a report in the folder of the original XML report
   *
   * @param template the desired template to convert the original xml report
   * @param originalXmlReport the original xml report
   */
  public void saveReport(XSLTTemplate template, File originalXmlReport) {
    saveReport(template, originalXmlReport, null);
  }

  /**
   * Use the template parameter in order to save a report in the template format in the output report
   *
   * @param template the desired template to convert the original xml report
   * @param originalXmlReport the original xml report
   * @param outputReport the destination file or directory of the report
   */
  public void saveReport(XSLTTemplate template, File originalXmlReport, File outputReport) {
    // Without a template, the full CSV one is used.
    if (template == null) template = XSLTTemplate.FULL_CSV;
    // The source report must be an existing file named .xml or .psml.
    if (originalXmlReport == null || originalXmlReport.isDirectory() || !isXML(originalXmlReport)) {
      this.log.println("The Original XML Report is not valid.");
      throw new XMLToolsException("The Original XML Report is not valid.");
    }
    
    // Without an output, the result goes into the folder of the source report under the template's
    // default output name.
    if (outputReport == null) outputReport = originalXmlReport.getParentFile();
    try {
      outputReport = checkFile(outputReport, template.getDefaultOutput());
    } catch (IOException ex) {
      this.log.println("System Error (while validate the output): " + ex);
      throw new XMLToolsException(ex);
    }

    final Templates xsl = XSLTTransformer.getTemplatesFromResource(template.getXsl());
    Map<String, String> parameters = new HashMap<String, String>();
    // The template receives its version as the "version" parameter.
    parameters.put("version", template.getVersion()); // set the version of the XML Source

    // transform
    XSLTTransformer.transform(originalXmlReport, outputReport, xsl, parameters);
  }

  /**
   * @return the report
   */
  public UsageReport getReport() {
    return this.report;
  }

  /**
   * @return the reporter
   */
  public UsageReporter getReporter() {
    return this.reporter;
  }

  public File checkOutputFile(File file) throws IOException {
    return checkFile(file, "usage_report.xml");
  }

  /**
   * Check if the defined file can be created with information. If Valid, return the file, if not return null.
   *
   * @param file the file to check
   * @param defaultName the default that will be used in case of an existing directory
   * @return the file
   * @throws IOException in case of I/O exception
   */
  public File checkFile(File file, String defaultName) throws IOException {
    // A null result means the file or directory could not be created.
    File output = file;
    // A path that did not exist is created through FileUtils. When it was created as a directory,
    // the recursive call takes the existing-directory branch and resolves the default name inside
    // it.
    if (!file.exists()) {
      if (!FileUtils.createNewFileOrDirectory(file)) {
        this.log.println("Could not create the file " + file.getAbsolutePath());
        output = null;
      } else if (file.isDirectory()) {
        output = checkFile(file, defaultName);
      }
    } else if (file.isDirectory()) {
      // An existing directory resolves to the default name inside it: out with usage_report.xml
      // gives out/usage_report.xml. An existing file is returned as is and is overwritten when
      // written.
      output = new File(file.getPath() + File.separator + defaultName);
      if (!output.exists()) {
        if (!FileUtils.createNewFileOrDirectory(output)) {
          this.log.println("Could not create the file " + output.getAbsolutePath());
          output = null;
        }
      }
    }
    return output;
  }


  /**
   * Sorts a collection of keys alphabetically.
   * 
   * @param table The occurence table.
   * @return a List of sorted keys from the given occurence table
   */
  private List<String> sortKeys(OccurrenceTable table) {
    // Sorting a copy leaves the table's own key collection untouched.
    List<String> keys = new ArrayList<String>(table.getKeys());
    Collections.sort(keys);
    return keys;
  }

  /**
   * Returns an array containing the split label and its nesting on 2 values
   * 
   * @param element The string value.
   * @return a table containing the label and the nesting
   */
  private String[] getLabelDetails(String element) {
    String label, nesting;
    // Only the first comma separates the label; the rest is the nesting. For example
    // "note,section,para" gives {"note", "section > para"}, and "note" alone gives {"note", ""}.
    int comma = element.indexOf(',');
    if (comma == -1) {
      label = element;
      nesting = "";
    } else {
      label = element.substring(0, comma);
      nesting = element.substring(comma + 1).replaceAll(",", " > ");
    }
    return new String[] {label, nesting};
  }

  /**
   * Returns <code>true</code> if the given File is likely to be an XML File, as indicated by the file name.
   * 
   * @param f The file to be checked.
   * @return <code>true</code> if the given File is likely to be an XML File, as indicated by the file name.
   */
  public static boolean isXML(File f) {
    // The decision rests on the name only, case-insensitively: "Doc.PSML" is accepted, while a
    // directory or a missing path never is.
    if (f == null || !f.isFile() || (!f.getName().toLowerCase().endsWith(".xml") && !f.getName().toLowerCase().endsWith(".psml"))) return false;
    else return true;
  }

  /**
   * Initialises the XMLReader: sets whether the parser is validating and sets an ErrorHandler using the PrintStream
   * used for logs.
   */
  private void initXMLReader() {
    if (this.xmlReader == null) {
      try {
        this.xmlReader = XMLReaderFactory.createXMLReader();
        // external general and parameter entities are not resolved
        this.xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External general entities are switched off directly above. This feature and the DTD one
        // below are only switched off where the parser recognises and supports them.
        disableFeatureIfAvailable("http://xml.org/sax/features/external-parameter-entities");
        // Validation is turned on only when requested; otherwise loading the external DTD is
        // turned off where supported.
        if (this.validate) this.xmlReader.setFeature("http://xml.org/sax/features/validation", true);
        else disableFeatureIfAvailable("http://apache.org/xml/features/nonvalidating/load-external-dtd");
      } catch (SAXException e) {
        this.log.println("Error while creating XML Reader.");
        e.printStackTrace(this.log);
        return;
      }
      this.xmlReader.setErrorHandler(new ReporterErrorHandler(this.log));
      // All parses feed the same reporter, so the report accumulates across documents.
      this.xmlReader.setContentHandler(this.reporter);
    }
  }

  /**
   * Turns off the given feature on the XML reader when the parser supports it.
   *
   * @param name the feature name
   */
  private void disableFeatureIfAvailable(String name) {
    try {
      this.xmlReader.setFeature(name, false);
    } catch (SAXNotRecognizedException e) {
      // feature not available on this parser
    } catch (SAXNotSupportedException e) {
      // feature not available on this parser
    }
  }

  /**
   * Once more than <code>maxNumbersOfDocIds</code> documents have been parsed, trims the documents with the lowest
   * occurrence from every table of the report.
   */
  protected void removeDocumentsWithLowestOccurrence() {
    // Trimming starts only once the count exceeds a positive cap. With the default cap of 100, the
    // 101st parsed document is the first to trigger it, and every later document triggers it
    // again.
    if (getMaxNumbersOfDocIds() > 0 && this.nbOfFilesParsed > getMaxNumbersOfDocIds()) {
      this.getReport().getElements().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getAttributes().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getChildren().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getXpaths().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getDocumentLabels().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getFragmentLabels().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getInlineLabels().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getBlockLabels().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds());
      this.getReport().getAttributesValue().removeDocumentsWithLowestOccurrence(getMaxNumbersOfDocIds(), 3);
    }
  }

  /**
   * Warnings are only logged. Errors and fatal errors become SAXExceptions that stop the parse,
   * and parseStream then logs them without counting the document.
   */
  private static class ReporterErrorHandler implements ErrorHandler {
    private PrintStream out;

    ReporterErrorHandler(PrintStream out) {
      this.out = out;
    }

    private String getParseExceptionInfo(SAXParseException spe) {
      String systemId = spe.getSystemId();
      // This gives for example "URI=null L12 C5 : message". The column is left out when the parser
      // reports -1.
      if (systemId == null) systemId = "null";
      String info = "URI=" + systemId + " L" + spe.getLineNumber();
      if (spe.getColumnNumber() != -1) info += " C" + spe.getColumnNumber();
      info += " : " + spe.getMessage();
      return info;
    }

    public void warning(SAXParseException spe) throws SAXException {
      this.out.println("Warning: " + getParseExceptionInfo(spe));
    }

    public void error(SAXParseException spe) throws SAXException {
      String message = "Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }

    public void fatalError(SAXParseException spe) throws SAXException {
      String message = "Fatal Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }
  }

  /**
   * @return the maxnumbersofdocids
   */
  public int getMaxNumbersOfDocIds() {
    return this.maxNumbersOfDocIds;
  }

  /**
   * set the attributes we want to save
   * 
   * @param attributesValuesWanted the attributes path to collect
   */
  public void setAttributesValuesWanted(String[] attributesValuesWanted) {
    this.getReporter().setAttributesValuesWanted(attributesValuesWanted);
  }
  
  /**
   * set the parent xpath to consider when collecting the attributes of an image path
   * 
   * @param imagesParentPath the xpath to consider
   */
  public void setImagesParentPath(String imagesParentPath) {
    this.getReporter().setImagesParentPath(imagesParentPath);
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

}
