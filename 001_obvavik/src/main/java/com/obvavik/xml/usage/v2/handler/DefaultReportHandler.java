package com.obvavik.xml.usage.v2.handler;

import com.obvavik.xml.Constants;
import com.obvavik.xml.usage.model.ElementReference;
import com.obvavik.xml.usage.v2.model.Document;
import com.obvavik.xml.usage.v2.model.Link;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.v2.Parameters;

import java.awt.Dimension;
import java.io.PrintStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DefaultReportHandler extends ReportHandler<ReportDataModel> {
 
  private PrintStream log = System.err;

  public DefaultReportHandler(ReportDataModel r, Parameters parameters) {
    super(r, parameters);
    log.println("Started the Report Handler");
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // element - global count
    this.getReport().incrementNbOfElements();
    // element - xpath
    this.appendXPath(qName);
    
    // group element checks into single function     
    processElements(qName, atts);
    
    // process element - xpath, attributes and children
    processXpath(qName, this.getCurrentXPath());
    processAttributes(qName, atts);
    processChildren(qName);
    
    // remember what was the element
    this.getParents().push(qName);
    if (this.getReport().getNbOfElements() % 1000 == 0) {
    	Thread.yield();
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    super.endElement(namespaceURI, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // nothing to process
    if (length == 0) return;
    // xpath found to contain content
    // determine if the content is relevant (not only line feeds, spaces and tabs)
    boolean valid = false;
    // check if some non white space characters
    for (int i = start; !valid && i < (start + length); i++) {
      char c = ch[i];
      if (c != 0x0A && c != 0x20 && c != 0x09) valid = true;
    }
    // process the valid content
    if (valid) {
      if (!this.getReport().getXpathsWithContent().contains(this.getCurrentXPath())) {
        this.processXpathWithContent(this.getCurrentXPath());
      }
      processCDisplaytitle(ch, start, length);
      processCLabel(ch, start, length);
    }
  }
  
  protected void processElements(String element, Attributes atts) {
    processEDocument(element, atts);
    processEUri(element, atts);
    
    processEBlock(element, atts);
    processEBlockxref(element, atts);
    processEImage(element, atts);
    processEInline(element, atts);
    processELabel(element, atts);
    processEProperty(element, atts);
    processEReversexref(element, atts);
    processEXref(element, atts);
    ElementReference reference = ElementReference.getByBelongings(element);
    this.getReport().getElements().addOccurrence(element, reference.getName(), this.getCurrentDoc().getUriid());
    this.processOccurrenceByURIIds(1, this.getCurrentDoc().getUriid());
  }

  /**
   * Extract the id of the content item.
   * 
   * @param qName
   * @param atts
   */
  protected void processEDocument(String qName, Attributes atts) {
    if (qName.equals("document")) {
      this.setCurrentDoc(new Document(this.getIdConvertTo(atts.getValue("id"))));
    }
  }

  /**
   * Log the URI details where some content is found.
   * 
   * @param qName
   * @param atts
   */
  protected void processEUri(String qName, Attributes atts) {
    if (qName.equals("uri")
        && this.getIdConvertTo(atts.getValue("id")) == this.getCurrentDoc().getUriid()) {
      Long uriIdLong = this.getCurrentDoc().getUriid();
      this.setCurrentDoc(this.getReport().getDocuments().get(uriIdLong));
      if (this.getCurrentDoc() == null)
        this.setCurrentDoc(new Document(uriIdLong));

      this.getCurrentDoc().setCreated(atts.getValue("created"));
      this.getCurrentDoc().setDescription("");
      this.getCurrentDoc().setDocid(atts.getValue("docid"));
      this.getCurrentDoc().setDocumentType(atts.getValue("documenttype"));
      this.getCurrentDoc().setMediatype(atts.getValue("mediatype"));
      this.getCurrentDoc().setPath(atts.getValue("path"));
      this.getCurrentDoc().setTitle(atts.getValue("title"));

      this.getCurrentDoc().setHost(atts.getValue("host"));
      this.getCurrentDoc().setScheme(atts.getValue("scheme"));
      this.getCurrentDoc().setPort(this.convertTo(atts.getValue("port")));

      this.getReport().addURIID(this.getCurrentDoc());
      
      uriIdLong = null;

    }
  }
  
  protected void processEBlock(String qName, Attributes atts) {
    // process the label specified for a block
    if (qName.equals("block")) {
      String label = atts.getValue("label");
      if (label != null) {
        this.processLabel('b', label);
      }
    }
  }
  
  protected void processEBlockxref(String qName, Attributes atts) {
    // process the displayed blockxref
    // link -- not tracking the media type nor mime type
    if (qName.equals("blockxref")) {
      Long uriIdLong = this.getIdConvertTo(atts.getValue("uriid"));
      Link link = new Link(new Document(uriIdLong), this.getCurrentDoc());
      link.setLinkUriTitle(atts.getValue("urititle"));
      link.setLinkTitle(atts.getValue("title"));
      link.setLinkExtraTitle(atts.getValue("reversetitle"));
      
      link.setLinkType(atts.getValue("type"));
      link.setTargetType('p');
      link.setLinkXRef(atts.getValue("href"));
      link.setReverse(Boolean.FALSE);
      link.setElement(qName);
      
      this.getReport().addLink(link);
      uriIdLong = null;
      link = null;
    }
  }
  protected void processEImage(String qName, Attributes atts) {
    // process the inline images       
    // link  -- not tracking the mime type nor media type
    if (qName.equalsIgnoreCase("image")) {

      Link link = new Link(new Document(Constants.UNKNOWN_ID), this.getCurrentDoc());  
      link.setLinkUriTitle("");
      link.setLinkTitle(atts.getValue("alt"));
      link.setLinkExtraTitle("");
      link.setTargetType('i');
      link.setLinkXRef(atts.getValue("src"));
      link.setReverse(Boolean.FALSE);
      link.setElement(qName);
      this.getReport().addLink(link);
      link = null;
      
      processImageAttributes(qName, atts);
      
    }
  }
  
  protected void processEInline(String qName, Attributes atts) {
    // process the inline label specified       
    if (qName.equals("inline")) {
      String label = atts.getValue("label");
      if (label != null) {
        this.processLabel('i', label);
      }
    }
  }
  
  /**
   * TO DO: nothing is currently logged for this element.
   * 
   * @param qName
   * @param atts
   */
  protected void processELabel(String qName, Attributes atts) {
    if (qName.equals("label")) {
    }
  }
  
  protected void processEReversexref(String qName, Attributes atts) {
    // process the displayed reversexref       
    // link
    if (qName.equals("reversexref")) {
      Long uriIdLong = this.getIdConvertTo(atts.getValue("uriid"));
      Link link = new Link(new Document(uriIdLong), this.getCurrentDoc());
      link.setLinkUriTitle(atts.getValue("urititle"));
      link.setLinkTitle(atts.getValue("title"));
      link.setLinkExtraTitle(atts.getValue("forwardtitle"));
      link.setTargetType('p');
      link.setLinkXRef(atts.getValue("href"));
      link.setReverse(Boolean.TRUE);
      link.setElement(qName);
      
      this.getReport().addLink(link);
      uriIdLong = null;
      link = null;
    }
  }
  
  protected void processEProperty(String qName, Attributes atts) {
    // process the attribute values specified for the content item
    if (qName.equals("property")) {
      if (atts.getValue("name") != null && atts.getValue("value") != null)
        processAttributeValue(qName, atts.getValue("name"), atts.getValue("value"));
    }
  }
  
  protected void processEXref(String qName, Attributes atts) {
    //process the displayed xref       
    // link -- not tracking the mime type/media type
    if (qName.equals("xref")) {
      Long uriIdLong = this.getIdConvertTo(atts.getValue("uriid"));
      Link link = new Link(new Document(uriIdLong), this.getCurrentDoc());
      link.setLinkUriTitle(atts.getValue("urititle"));
      link.setLinkTitle(atts.getValue("title"));
      link.setLinkExtraTitle(atts.getValue("reversetitle"));
      // check media type to determine if xref refs to docx file
      String mediaType = atts.getValue("mediatype");
      if ((mediaType!= null) && (mediaType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))) {
        link.setTargetType('d');
      } else {
        link.setTargetType('p'); 
      }
      link.setLinkXRef(atts.getValue("href"));
      link.setReverse(Boolean.FALSE);
      link.setElement(qName);
      this.getReport().addLink(link);
      uriIdLong = null;
      link = null;
    }
  }

  protected void processAttributes(String element, Attributes atts) {
    for (int i = 0; atts != null && i < atts.getLength(); i++) {
      processAttribute(element, atts.getQName(i), atts.getValue(i));
    }
  }
  
  /**
   * Process a specific attribute/attribute value.
   * 
   * @param element -- the element to which the attribute belongs to 
   * @param name -- the attribute to be processed
   * @param value -- the attribute value
   * 
   */
  protected void processAttribute(String element, String name, String value) {
    // update the attributes
    this.getReport().getAttributes().addOccurrence(new StringBuilder(element).append("/@").append(name).toString(), this.getCurrentDoc().getUriid());
    this.processOccurrenceByURIIds(2, this.getCurrentDoc().getUriid());
    this.processXpath(name, new StringBuilder(this.getCurrentXPath()).append("/@").append(name).toString());
    // check if the attribute has some value and if it does add this value and 
    // xpath to the list
    if (value != null && !value.isEmpty()) {
          this.processXpathWithContent(new StringBuilder(this.getCurrentXPath()).append("/@").append(name).toString());
          processAttributeValue(element, name, value);
    }
  }

  protected void processAttributeValue(String element, String attribute, String attributeValue) {
    if (this.getParameters().getAttributesValuesWanted() == null) {
      return;
    }
    // check if the attribute is one of those who value we want to track
    // could be made more efficient with a structure other than an array
    for (String attributeWanted : this.getParameters().getAttributesValuesWanted()) {
      if (attribute.equals(attributeWanted)) {
        // values can be separated by a comma (our separator)
        for (String value : attributeValue.split(",")) {
          this.getReport().addAttributesValue(element, attribute, value, String.valueOf(this.getCurrentDoc().getUriid()));
          this.processOccurrenceByURIIds(6, this.getCurrentDoc().getUriid());
        }
        return;
      }
    }
  }

  /**
   * Process the 1.0 and 1.1 label attributes.
   * 
   * @param qName
   * @param atts
   */
  protected void processALabel(String qName, Attributes atts) {
    if (atts.getIndex("label") > -1) {
      System.out.println (new StringBuilder("Label: ").append(atts.getValue("label")).toString());
    } else if (atts.getIndex("labels") > -1) {
      System.out.println(new StringBuilder("Labels: ").append(atts.getValue("labels")).toString());
    }
  }

  /**
   * Add the displayed title. 
   * 
   * @param ch
   * @param start
   * @param length
   */
  protected void processCDisplaytitle(char[] ch, int start, int length) {
    if (this.getParents().peek().equalsIgnoreCase("displaytitle")) {
      Document document = this.getReport().getDocuments().get(this.getCurrentDoc().getUriid());
      if (document != null)
        document.setDisplaytitle(new String(ch, start, length));
    }
  }
  // <document><uri><labels> first in the document
  // <fragment><locator><labels> second 
  // the labels are comma separated
  protected void processCLabel(char[] ch, int start, int length) {
    if (this.getCurrentXPath().endsWith("/uri/labels")
        || this.getCurrentXPath().endsWith("/locator/labels")) {
      for (String label : new String(ch, start, length).split(",")) {
        processLabel(this.getCurrentXPath().endsWith("/uri/labels") ? 'd' : 'f', label);
        // add the label as an attribute value for 'labels' main attribute
        processAttributeValueForLabel(label);
      }
    }
  }
        

  /**
   * Update the occurrence of each process for a specific item
   * 
   * @param option
   * @param uriId
   */
  protected void processOccurrenceByURIIds(int option, long uriId) {

    switch (option) {
       case 1:
            this.getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "elements");
            break;
       case 2:
            this.getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "attributes");
            break;
       case 3:
            this.getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "xpaths-with-content");
            break;
       case 5:
            this.getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "labels-ocurrence");
            break;
       case 6:
            this.getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "attribute-values");
            break;
       case 7:
            this.getReport().getOccurrenceByUriids().addOccurrence(String.valueOf(uriId), "xpaths");
            break;
    }
  }

  protected void processChildren(String element) {
    if (!this.getParents().empty()) {
      this.getReport().getChildren().addOccurrence(new StringBuilder(this.getParents().peek()).append("/").append(element).toString(), this.getCurrentDoc().getUriid());
    }
  }



  /**
   * Processes the XPaths found in the content items.
   * 
   * @param xpath -- the xpath to track
   */
  protected void processXpath(String currentElement, String xpath) {
    ElementReference reference = ElementReference.getByBelongings(currentElement);
    this.getReport().getXpaths().addOccurrence(xpath, reference.getName(), this.getCurrentDoc().getUriid());
    this.processOccurrenceByURIIds(7, this.getCurrentDoc().getUriid());
  }

  /**
   * Adds an XPath found to contain some content to the xpaths with content
   * of the report data model.
   * 
   * @param xpath -- the xpath to add
   */
  protected void processXpathWithContent(String xpath) {
    this.getReport().getXpathsWithContent().add(xpath);
    this.processOccurrenceByURIIds(3, this.getCurrentDoc().getUriid());
  }

  /**
   * Process various types of labels -- block labels, document labels,
   * fragment labels, inline labels. 
   * 
   * @param type -- the type of the label ('b', 'd', 'f' or 'i')
   * @param label -- the label extracted
   */
  protected void processLabel(char type, String label) {
    switch (type) {
      case 'b':
        this.getReport().getBlockLabels().addOccurrence(label, this.getCurrentDoc().getUriid());
        break;
      case 'd':
        this.getReport().getDocumentLabels().addOccurrence(label, this.getCurrentDoc().getUriid());
        break;
      case 'f':
        this.getReport().getFragmentLabels().addOccurrence(label, this.getCurrentDoc().getUriid());
        break;
      case 'i':
        this.getReport().getInlineLabels().addOccurrence(label, this.getCurrentDoc().getUriid());
        break;
    }
    this.processOccurrenceByURIIds(5, this.getCurrentDoc().getUriid());
  }

  /**
   * add details on the label as an attribute value for the 'labels' main attribute
   * 
   * @param value
   */
  protected void processAttributeValueForLabel(String value) {
    processAttributeValue(this.getParents().get(this.getParents().size() - 2), "labels", value);
  }
  
  /**
   * Extracts a particular set of attribute values for image elements. 
   * Adds the extracted values to the images attributes of the report data model.
   * 
   * @param elementName
   * @param atts
   */  
  protected void processImageAttributes(String elementName, Attributes atts) {
    if (elementName.equalsIgnoreCase("image")) {
      ArrayList<String> attributesValue = new ArrayList<String>();
      String srcValue = getAttribute("src", atts);
      String path = getImageRealPath(srcValue);
      Dimension dimension = null;
      if (path == null || path.trim().length() == 0) {
        path = srcValue;
        dimension = new Dimension();
      } else {
        dimension = FileUtils.getImageDimension(path);
      }
      
      attributesValue.add("alt");
      attributesValue.add(getAttribute("alt", atts));
      
      attributesValue.add("ps-height");
      String psH = getAttribute("height", atts);
      attributesValue.add(psH);
      
      attributesValue.add("ps-width");
      String psW = getAttribute("width", atts);
      attributesValue.add(psW);
      
      attributesValue.add("img-height");
      String imgH = String.valueOf( (int) dimension.getHeight());
      attributesValue.add(imgH);
      
      attributesValue.add("img-width");
      String imgW = String.valueOf( (int) dimension.getWidth());
      attributesValue.add(imgW);
      
      attributesValue.add("img-path");
      attributesValue.add(path);

      attributesValue.add("uriid");
      attributesValue.add(String.valueOf(this.getCurrentDoc().getUriid()));
      
      attributesValue.add("Dif");
      attributesValue.add(String.valueOf(!dimensionMatch(psH, psW, imgH, imgW)));

      
      this.getReport().addImagesAttributes(srcValue, attributesValue);
    }
  } 
  
  /**
   * Determines the real path for an image listed in the src attribute value.
   * 
   * @param src
   * @return the real path for the image
   */
  protected String getImageRealPath(String src) {
    String path = null;
    
    if (this.getParameters().getImagesParentPath() != null) {
      
      String upTwoLevels = "../../";
      String upThreeLevels = "../../../";
      String upFourLevels = "../../../../";
      
      if(src.contains(upFourLevels)) {
        path = src.replace(upFourLevels, this.getParameters().getImagesParentPath());
      } else if (src.contains(upThreeLevels)){
        path = src.replace(upThreeLevels, this.getParameters().getImagesParentPath());
      } else if (src.contains(upTwoLevels)) {
        path = src.replace(upTwoLevels, this.getParameters().getImagesParentPath());
      }
    }
      
    return path;
  }
  
  /**
   * 
   * @param psHeight
   * @param psWidth
   * @param imgHeight
   * @param imgWidth
   * @return boolean stating whether the specified dimensions match
   */
  protected boolean dimensionMatch(String psHeight, String psWidth, String imgHeight, String imgWidth) {
    
    if (psHeight.equals(imgHeight) && psWidth.equals(imgWidth)) {
      return true;
    }
    return false;
  }
  
  /**
   * 
   * @param attributeName
   * @param atts
   * @return the attribute value if set or an empty string
   */
  protected String getAttribute(String attributeName, Attributes atts) {
    String value = atts.getValue(attributeName);
    if (value == null) {
      value = "";
    }
    
    return value;
  }

  @Override
  protected void removeDocumentsWithLowestOccurrence() {
    
    int maxTop = this.getParameters().getMaxTopResults();
    
    if (maxTop > 0) {
      if (this.getReport().getNbOfFilesParsed() > maxTop) {
        
        this.getReport().getElements().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getAttributes().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getChildren().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getXpaths().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getDocumentLabels().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getFragmentLabels().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getInlineLabels().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getBlockLabels().removeDocumentsWithLowestOccurrence(maxTop);
        this.getReport().getAttributesValue().removeDocumentsWithLowestOccurrence(maxTop, 3);
      }
    }
    
  }
}
