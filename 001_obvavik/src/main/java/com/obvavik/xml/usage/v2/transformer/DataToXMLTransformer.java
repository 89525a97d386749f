package com.obvavik.xml.usage.v2.transformer;

import com.obvavik.xml.usage.model.CompositeOccurrenceItem;
import com.obvavik.xml.usage.model.DocumentOccurrence;
import com.obvavik.xml.usage.model.OccurrenceItem;
import com.obvavik.xml.usage.model.OccurrenceTable;
import com.obvavik.xml.usage.v2.model.Document;
import com.obvavik.xml.usage.v2.model.Link;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.DataTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a ReportDataModel as one XML file: a report element holding, in this order, elements,
 * attributes, parents-children, xpaths, labels, attributes-value, images, links and linkeds.
 */
public class DataToXMLTransformer implements DataTransformer<ReportDataModel> {
  
  private final static String TAG_REPORT               = "report";
  private final static String TAG_ELEMENTS             = "elements";
  private final static String TAG_ELEMENT              = "element";
  private final static String TAG_ATTRIBUTES           = "attributes";
  private final static String TAG_ATTRIBUTE            = "attribute";
  private final static String TAG_ATTRIBUTE_VALUE      = "attribute-value";
  private final static String TAG_ATTRIBUTES_VALUE     = "attributes-value";
  private final static String TAG_PARENTS_CHILDREN     = "parents-children";
  private final static String TAG_PARENT_CHILDREN      = "parent-children";
  private final static String TAG_IMAGE                = "image";
  private final static String TAG_IMAGES               = "images";
  private final static String TAG_XPATHS               = "xpaths";
  private final static String TAG_XPATH                = "xpath";
  private final static String TAG_LABELS               = "labels";
  private final static String TAG_LABEL                = "label";
  private final static String TAG_DOCUMENT             = "document";
  
  private final static String ATTRIBUTE_FILES_PARSED    = "files-parsed";
  private final static String ATTRIBUTE_ELEMENT         = "element";
  private final static String ATTRIBUTE_ELEMENTS_FOUND  = "elements-found";
  private final static String ATTRIBUTE_NAME            = "name";
  private final static String ATTRIBUTE_URI_ID          = "uriid";
  private final static String ATTRIBUTE_FOUND         = "found";
  private final static String ATTRIBUTE_HAS_CONTENT   = "has-content";
  private final static String ATTRIBUTE_NESTING       = "nesting";
  private final static String ATTRIBUTE_OCCURRENCE    = "occurrence";
  private final static String ATTRIBUTE_SRC           = "src";
  private final static String ATTRIBUTE_TYPE          = "type";
  private final static String ATTRIBUTE_TITLE         = "title";
  private final static String ATTRIBUTE_VALUE         = "value";
  
  private PrintStream log;
  
  /**
   * Report parameters are not used by this transformer.
   */
  @Override
  public void setParameter(Parameters reportParameters) {
  }
  
  @Override
  public void transform(ReportDataModel report, File outcome) throws XMLStreamException, IOException {
    OccurrenceTable table;
    FileOutputStream fos = null;
    if (log == null) {
      log = System.err;
    }
    try {
      this.log.println("");
      fos = new FileOutputStream(outcome);
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      XMLStreamWriter writer = factory.createXMLStreamWriter(fos, "utf-8");
      long previousTime;
      writer.writeStartDocument();
      // Opens the Report element
      writer.writeStartElement(TAG_REPORT);
      // A null title and an empty title both give title="", so the attribute is always present.
      writer.writeAttribute(ATTRIBUTE_TITLE, (report.getTitle() != null && !report.getTitle().isEmpty()) ? report.getTitle() : "");
      // save the statistics
      writer.writeAttribute(ATTRIBUTE_FILES_PARSED, String.valueOf(report.getNbOfFilesParsed()));
      writer.writeAttribute(ATTRIBUTE_ELEMENTS_FOUND, String.valueOf(report.getNbOfElements()));
      log.println("Writting Elements");
      previousTime = System.currentTimeMillis();
      // ####### Elements
      table = report.getElements();
      // Each section is written straight into the open report element, so the order of these calls
      // is the order of the sections in the file. Every step logs its duration in milliseconds.
      writeTableOccurrence(writer, table, TAG_ELEMENTS, TAG_ELEMENT);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // ####### Attributes
      log.println("Writting Attributes");
      previousTime = System.currentTimeMillis();
      table = report.getAttributes();
      writeTableOccurrence(writer, table, TAG_ATTRIBUTES, TAG_ATTRIBUTE);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      
      // ####### Children
      log.println("Writting Children");
      previousTime = System.currentTimeMillis();
      table = report.getChildren();
      writeTableOccurrence(writer, table, TAG_PARENTS_CHILDREN, TAG_PARENT_CHILDREN);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // ####### xpaths
      log.println("Writting Xpaths");
      previousTime = System.currentTimeMillis();
      table = report.getXpaths();
      List<String> withContent = report.getXpathsWithContent();
      // Only the xpaths table carries classification and has-content; the other tables pass
      // neither.
      writeOccurrenceTable(writer, table, TAG_XPATHS, TAG_XPATH, withContent, Boolean.TRUE);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // ####### Labels
      log.println("Writting Labels");
      previousTime = System.currentTimeMillis();
      writeLabelsTypeOcurrence(writer, report);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // ####### Attributes Value
      log.println("Writting Attributes Value");
      previousTime = System.currentTimeMillis();
      writeAttributesValueOcurrence(writer, report);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // ####### Image
      log.println("Writting Image");
      previousTime = System.currentTimeMillis();
      writeElementsImage(writer, report);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // ####### Links
      log.println("Writting Links");
      previousTime = System.currentTimeMillis();
      writeLink(writer, report);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // ####### Linked by
      log.println("Writting Linkeds");
      previousTime = System.currentTimeMillis();
      writeLinkedBy(writer, report);
      log.println("Time spent: " + ((System.currentTimeMillis() - previousTime)));
      // Closes report. Closing the StAX writer does not close the underlying stream, which is why
      // the file stream is also closed in the finally block.
      writer.writeEndElement();
      writer.writeEndDocument();
      writer.flush();
      writer.close();
      
    } finally {
      // Runs even when writing fails, so the file handle is released; a partly written file stays
      // on disk.
      if (fos != null) {
        fos.close();
      }
    }
    
  }
  
  /**
   * Write the table content with the name.
   * 
   * @param writer
   * @param table
   * @param tagName
   * @param subTagName
   * @throws XMLStreamException
   */
  protected void writeTableOccurrence(XMLStreamWriter writer, OccurrenceTable table, String tagName, String subTagName) throws XMLStreamException {
    // Plain table: no has-content attribute and no classification.
    this.writeOccurrenceTable(writer, table, tagName, subTagName, null, Boolean.FALSE);
  }
  
  /**
   * Writes one subTagName child per key, sorted A-Z, each with its name, found count and document
   * list. table must not be null, because sortKeys reads its keys. has-content is "Y" or "N" by
   * membership in withContent, and it is left out when withContent is null.
   */
  protected void writeOccurrenceTable(XMLStreamWriter writer, OccurrenceTable table, String tagName, String subTagName, List<String> withContent, boolean showClassification) throws XMLStreamException {
    // Opens the element
    writer.writeStartElement(tagName);
    // for all the items sorted
    for (String element : sortKeys(table)) {
      OccurrenceItem item = table.getItem(element);
      // Opens the element
      writer.writeStartElement(subTagName);
      // write the name
      writer.writeAttribute(ATTRIBUTE_NAME, element);
      // write the occurrences found
      writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(item.getOccurrence()));
      if (showClassification) {
        writer.writeAttribute("classification", item.getClassification());
      }
      // check if it is an element with content
      if (withContent != null)
        writer.writeAttribute(ATTRIBUTE_HAS_CONTENT, withContent.contains(element) ? "Y" : "N");
      
      // write the list of documents
      writeDocuments(writer, table.getDocumentsList(element));
      // Closes the element
      writer.writeEndElement();
    }
    // Closses the element
    writer.writeEndElement();
    withContent = null;
  }
  
  /**
   * Write the Labels (Document title, Fragment Title, Block Titles, Inline Titles)
   * 
   * @param writer - the XMLStreamWriter used to write the data
   * @param report
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeLabelsTypeOcurrence(XMLStreamWriter writer, ReportDataModel report) throws XMLStreamException, IOException {
    // Opens the element
    writer.writeStartElement(TAG_LABELS);
    // ###### Document labels
    writeLabelTypeOccurrence(writer, report.getDocumentLabels(), "document");
    // ###### Fragments labels
    writeLabelTypeOccurrence(writer, report.getFragmentLabels(), "fragment");
    // ###### Inline labels
    writeLabelTypeOccurrence(writer, report.getInlineLabels(), "inline");
    // ###### Block labels
    writeLabelTypeOccurrence(writer, report.getBlockLabels(), "block");
    // Closes the element
    writer.writeEndElement();
  }
  
  /**
   * Writes the xml data for the Attributes Values
   * 
   * @param writer - the XMLStreamWriter used to write the data
   * @param report
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeAttributesValueOcurrence(XMLStreamWriter writer, ReportDataModel report) throws XMLStreamException, IOException {
    // Opens the element
    writer.writeStartElement(TAG_ATTRIBUTES_VALUE);
    // sort the Map
    report.getAttributesValue().sortByKey(ReportDataModel.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);
    // Walks three levels of nested items: element, then attribute, then value. The items below
    // each value are per-document counts and become its document children. Output follows the map
    // order after the sort above.
    for (Map.Entry<String, CompositeOccurrenceItem> elementEntry : report.getAttributesValue().getItems().entrySet()) {
      // for all the attributes
      for (Map.Entry<String, CompositeOccurrenceItem> attributeEntry : elementEntry.getValue().getInterconnectedItems().entrySet()) {
        // for all the values
        for (Map.Entry<String, CompositeOccurrenceItem> valueEntry : attributeEntry.getValue().getInterconnectedItems().entrySet()) {
          // write the element
          this.writeAttributesValueItem(writer, elementEntry.getKey(), attributeEntry.getKey(), valueEntry.getKey(), valueEntry.getValue().getOccurrence(), valueEntry.getValue().getInterconnectedItems());
        }
      }
    }
    // Closes the element
    writer.writeEndElement();
  }
  
  /**
   * Writes the xml data for the Images
   * 
   * @param writer - the XMLStreamWriter used to write the data
   * @param report
   * @throws XMLStreamException
   * @throws IOException
   */
  protected void writeElementsImage(XMLStreamWriter writer, ReportDataModel report) throws XMLStreamException, IOException {
    // Opens the element
    writer.writeStartElement(TAG_IMAGES);
    // sort the NestedMap
    report.getImagesAttributes().sortByKey(ReportDataModel.IMAGE_SRC_DEPTH);
    ArrayList<String> namesAndValues = null;
    // Each image starts with the pair src=<key>; the nested levels below it add further names and
    // values.
    for (Map.Entry<String, CompositeOccurrenceItem> srcEntry : report.getImagesAttributes().getItems().entrySet()) {
      namesAndValues = new ArrayList<String>();
      namesAndValues.add(ATTRIBUTE_SRC);
      namesAndValues.add(srcEntry.getKey());
      // write the element
      this.writeElementsImage(writer, namesAndValues, srcEntry.getValue().getInterconnectedItems());
    }
    // Closes the element
    writer.writeEndElement();
  }
  
  /**
   * Recursive method to write the attributes of an attributes
   * 
   * @param writer - the XMLStreamWriter used to write the data
   * @param parentValues - the values of previous elements
   * @param currentValue - current values
   * @throws XMLStreamException
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  protected void writeElementsImage(XMLStreamWriter writer, ArrayList<String> parentValues, Map<String, CompositeOccurrenceItem> currentValue) throws XMLStreamException, IOException {
    // Recursion over nested image items. Each level appends its key, so by depth the keys
    // alternate between attribute name and value. A branch whose descendants are null or empty is
    // a leaf and produces one image element.
    ArrayList<String> namesAndValues = null;
    for (Map.Entry<String, CompositeOccurrenceItem> currentEntry : currentValue.entrySet()) {
      // get the values of the parents
      namesAndValues = (ArrayList<String>) parentValues.clone();
      namesAndValues.add(currentEntry.getKey());
      // get the values of the descendants
      Map<String, CompositeOccurrenceItem> descendantValues = currentEntry.getValue().getInterconnectedItems();
      if (descendantValues != null && descendantValues.size() > 0)
        this.writeElementsImage(writer, namesAndValues, descendantValues);
      else
        this.writeImageAttributes(writer, namesAndValues);
    }
  }
  
  /**
   * Writes all labels of one type (document, block, fragment, inline)
   * 
   * @param writer
   * @param table
   * @param type
   * @throws IOException
   * @throws XMLStreamException
   */
  private void writeLabelTypeOccurrence(XMLStreamWriter writer, OccurrenceTable table, String type) throws IOException, XMLStreamException {
    // A missing label table writes nothing for that type.
    if (table == null) {
      return;
    }
    String[] label;
    for (String element : sortKeys(table)) {
      writer.writeStartElement(TAG_LABEL);
      // process the label
      label = getLabelDetails(element);
      writer.writeAttribute(ATTRIBUTE_TYPE, type);
      writer.writeAttribute(ATTRIBUTE_NAME, label[0]);
      writer.writeAttribute(ATTRIBUTE_NESTING, label[1]);
      // save the found occurrence
      writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(table.getOccurrence(element)));
      // save the documents were found
      writeDocuments(writer, table.getDocumentsList(element));
      // Closes the element
      writer.writeEndElement();
      label = null;
    }
  }
  
  /**
   * Writes a single element<br />
   * <i>&lt;attribute-value element="" name="" value="" found="" &gt;</i>
   * 
   * @param writer
   * @param element
   * @param attribute
   * @param value
   * @param valueOccurrence
   * @param documents
   * @throws IOException
   * @throws XMLStreamException
   */
  private void writeAttributesValueItem(XMLStreamWriter writer, String element, String attribute, String value, int valueOccurrence, Map<String, CompositeOccurrenceItem> documents) throws IOException, XMLStreamException {
    writer.writeStartElement(TAG_ATTRIBUTE_VALUE);
    writer.writeAttribute(ATTRIBUTE_ELEMENT, element);
    writer.writeAttribute(ATTRIBUTE_NAME, attribute);
    writer.writeAttribute(ATTRIBUTE_VALUE, value);
    writer.writeAttribute(ATTRIBUTE_FOUND, String.valueOf(valueOccurrence));
    writeCompositeDocuments(writer, documents);
    writer.writeEndElement();
  }
  
  /**
   * Writes the Image data.
   * 
   * @param writer
   * @param namesAndValues
   * @throws IOException
   * @throws XMLStreamException
   */
  private void writeImageAttributes(XMLStreamWriter writer, ArrayList<String> namesAndValues) throws IOException, XMLStreamException {
    // Opens the element
    if (namesAndValues.size() % 2 == 0) {
      // The list holds name/value pairs. For example, [src, a.png, width, 10] gives src="a.png"
      // width="10". With an odd count no image element is written at all.
      writer.writeStartElement(TAG_IMAGE);
      // Add the attributes (name=value)
      for (int i = 0; i < namesAndValues.size(); i += 2) {
        // Even positions are used as attribute names, so those keys must be valid XML names.
        writer.writeAttribute(namesAndValues.get(i), namesAndValues.get(i + 1));
      }
      // Closes the element
      writer.writeEndElement();
    } else {
      return;
    }
  }
  
  /**
   * Writes one link element per entry in each document's getLinkedWith list. The owning document's
   * id, title, path and address are repeated on every link. Documents with no links add nothing.
   */
  protected void writeLink(XMLStreamWriter writer, ReportDataModel report) throws XMLStreamException, IOException {
    // Opens the element
    writer.writeStartElement("links");
    int position;
    String file;
    for (Map.Entry<Long, Document> document : report.getDocuments().entrySet()) {
      // write the document ID from all the documents
      for (Link link : document.getValue().getLinkedWith()) {
        // Opens the element
        writer.writeStartElement("link");
        
        writer.writeAttribute("doc_uriid", String.valueOf(document.getValue().getUriid()));
        writer.writeAttribute("doc_id", transform(document.getValue().getDocid()));
        writer.writeAttribute("owner_title", document.getValue().getDisplaytitle());
        
        writer.writeAttribute("target_doc_uriid", String.valueOf(link.getTarget().getUriid()));
        writer.writeAttribute("target_doc_docid", transform(link.getTarget().getDocid()));
        writer.writeAttribute("target_title_from_owner", transform(link.getLinkTitle()));
        writer.writeAttribute("target_doc_title_in_link", transform(link.getLinkUriTitle()));
        // Depending on the link direction, the extra title goes to either the forward or the
        // reverse attribute; the other is always written empty.
        if (link.getReverse() == true) {
          writer.writeAttribute("link_forward_title", "");
          writer.writeAttribute("link_reverse_title", transform(link.getLinkExtraTitle()));
        } else {
          writer.writeAttribute("link_forward_title", transform(link.getLinkExtraTitle()));
          writer.writeAttribute("link_reverse_title", "");
        }
        writer.writeAttribute("element", link.getElement());
        // Splits after the last '/'. "a/b/c.psml" gives position 4, directory "a/b/" and file
        // "c.psml". With no '/', position is 0, so the directory is "" and the whole reference
        // becomes the file.
        position = link.getLinkXRef().lastIndexOf("/") + 1;
        writer.writeAttribute("target_directory", link.getLinkXRef().substring(0, position));
        writer.writeAttribute("target_file", link.getLinkXRef().substring(position));
        writer.writeAttribute("type", String.valueOf(link.getTargetType()));
        // now path of the doc that has a link
        file = "";
        String directory = ""; 
        // A null path gives empty owner_directory and owner_file.
        if (document.getValue().getPath() != null) {
          position = document.getValue().getPath().lastIndexOf("/") + 1;
          directory = document.getValue().getPath().substring(0, position);
          file = document.getValue().getPath().substring(position);
        }
        writer.writeAttribute("owner_directory", directory);
        writer.writeAttribute("owner_file", file);
        
        writer.writeAttribute("scheme", transform(document.getValue().getScheme()));
        writer.writeAttribute("host", transform(document.getValue().getHost()));
        writer.writeAttribute("port", String.valueOf(document.getValue().getPort()));
        // Closes the element
        writer.writeEndElement();
      }
    }
    // Closes the element
    writer.writeEndElement();
  }
  
  /**
   * Iterates the same getLinkedWith lists as writeLink, but names the attributes from the linked
   * document's side. It also adds the link owner's uriid, docid and title.
   */
  protected void writeLinkedBy(XMLStreamWriter writer, ReportDataModel report) throws XMLStreamException, IOException {
    // Opens the element
    writer.writeStartElement("linkeds");
    int position;
    String path;
    String file;
    for (Map.Entry<Long, Document> document : report.getDocuments().entrySet()) {
      // write the document ID from all the documents
      for (Link link : document.getValue().getLinkedWith()) {
        // Opens the element
        writer.writeStartElement("linked");
        
        writer.writeAttribute("link_doc_uriid", String.valueOf(document.getValue().getUriid()));
        writer.writeAttribute("link_doc_id", transform(document.getValue().getDocid()));
        writer.writeAttribute("link_title", document.getValue().getDisplaytitle());
        
        writer.writeAttribute("owner_uriid", String.valueOf(link.getOwner().getUriid()));
        writer.writeAttribute("owner_docid", transform(link.getOwner().getDocid()));
        writer.writeAttribute("owner_title", transform(link.getOwner().getTitle()));
        
        writer.writeAttribute("link_title_in_owner", transform(link.getLinkTitle()));
        writer.writeAttribute("link_uri_title_in_owner", transform(link.getLinkUriTitle()));
        if (link.getReverse() == true) {
          writer.writeAttribute("link_forward_title", "");
          writer.writeAttribute("link_reverse_title", transform(link.getLinkExtraTitle()));
        } else {
          writer.writeAttribute("link_forward_title", transform(link.getLinkExtraTitle()));
          writer.writeAttribute("link_reverse_title", "");
        }
        writer.writeAttribute("element", link.getElement());
        position = link.getLinkXRef().lastIndexOf("/") + 1;
        writer.writeAttribute("link_directory_in_owner", link.getLinkXRef().substring(0, position));
        writer.writeAttribute("link_file_in_owner", link.getLinkXRef().substring(position));
        writer.writeAttribute("type", String.valueOf(link.getTargetType()));
        // now path of the doc that has a link
        position = 0;
        path = "";
        file = "";
        if (document.getValue().getPath() != null) {
          // Unlike writeLink, there is no +1 here. "a/b/c.psml" gives path "a/b" with no trailing
          // slash and file "/c.psml" with a leading one.
          position = Math.max(0, document.getValue().getPath().lastIndexOf("/"));
          path = document.getValue().getPath().substring(0, position);
          file = document.getValue().getPath().substring(position);
        }
        writer.writeAttribute("link_directory", path);
        writer.writeAttribute("link_file", file);
        
        writer.writeAttribute("scheme", transform(document.getValue().getScheme()));
        writer.writeAttribute("host", transform(document.getValue().getHost()));
        writer.writeAttribute("port", String.valueOf(document.getValue().getPort()));
        // Closes the element
        writer.writeEndElement();
      }
    }
    // Closes the element
    writer.writeEndElement();
  }
  
  /**
   * Writes the Custom Document ID that were processed with one item.<br />
   * <i>&lt;document uriid="" occurrence="" &gt;</i>
   * 
   * @param writer - the XMLStreamWriter used to write the data
   * @param documents
   * @throws XMLStreamException
   */
  protected void writeDocuments(XMLStreamWriter writer, List<Map.Entry<Long, DocumentOccurrence>> documents) throws XMLStreamException {
    // Writes one document element per entry, using the numeric key as uriid. A null list writes
    // nothing.
    if (documents != null) {
      String key;
      int occurrence;
      for (Map.Entry<Long, DocumentOccurrence> document : documents) {
        key = document.getKey().toString();
        occurrence = document.getValue().getOccurrence();
        this.writeDocumentItem(writer, key, occurrence);
      }
    } else {
      return;
    }
  }
  
  /**
   * Writes the Custom Document ID that were processed with two items, an item
   * and its item
   * 
   * @param writer - the XMLStreamWriter used to write the data
   * @param documents
   * @throws XMLStreamException
   */
  protected void writeCompositeDocuments(XMLStreamWriter writer, Map<String, CompositeOccurrenceItem> documents) throws XMLStreamException {
    // Gives the same output as writeDocuments, but the keys are already strings and the counts
    // come from the composite items.
    if (documents != null) {
      String key;
      int occurrence;
      for (Map.Entry<String, CompositeOccurrenceItem> document : documents.entrySet()) {
        key = document.getKey();
        occurrence = document.getValue().getOccurrence();
        this.writeDocumentItem(writer, key, occurrence);
      }
    } else {
      return;
    }
  }
  
  protected void writeDocumentItem(XMLStreamWriter writer, String id, int occurrence) throws XMLStreamException {
    // Open the element
    writer.writeStartElement(TAG_DOCUMENT);
    // write the document id
    writer.writeAttribute(ATTRIBUTE_URI_ID, id);
    // write the number of occurrences
    writer.writeAttribute(ATTRIBUTE_OCCURRENCE, String.valueOf(occurrence));
    // Closes the element
    writer.writeEndElement();
  }
  
  /**
   * Sorts a copy of the keys and leaves the table untouched. Natural String order is
   * case-sensitive, so "Zeta" comes before "alpha".
   */
  private List<String> sortKeys(OccurrenceTable table) {
    List<String> keys = new ArrayList<String>(table.getKeys());
    // Order from A-Z
    Collections.sort(keys);
    return keys;
  }
  
  /**
   * Extract from the label the values for the tile and nesting.<br />
   * This method uses a {@link String#indexOf(int)} to find the first
   * comma.
   * 
   * @param element
   * @return - a String[] where the first element (0) is the Title of the label
   *         and the second is the nesting.
   */
  private String[] getLabelDetails(String element) {
    // "Title,section,para" gives the label "Title" and the nesting "section > para". Without a
    // comma, the whole string is the label and the nesting is empty. The first comma always ends
    // the label, so a label cannot itself contain a comma.
    int comma = element.indexOf(',');
    String label;
    String nesting;
    if (comma == -1) {
      label = element;
      nesting = "";
    } else {
      label = element.substring(0, comma);
      nesting = element.substring(comma + 1).replaceAll(",", " > ");
    }
    return new String[] {
        label, nesting
    };
  }
  
  /**
   * Verifies that the value is not null, if null an empty String is returned.
   * 
   * @param value
   * @return Returns an empty String ("") if the param is null, otherwise the
   *         passed String
   */
  private String transform(String value) {
    // Keeps writeAttribute from receiving null for optional fields.
    return (value != null) ? value : "";
  }

  @Override
  public void setLog(PrintStream log) {
    this.log = log;    
  }
  
}
