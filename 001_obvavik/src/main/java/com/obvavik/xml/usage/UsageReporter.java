package com.obvavik.xml.usage;

import com.obvavik.xml.Constants;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.util.Reporter;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Uses a very simple approach, were the xpath is used on the key.
 * @see Reporter
 */
public class UsageReporter extends Reporter {

  /**
   * Slash-separated path of the open elements, for example "/document/section/para"; it is an
   * empty string between top-level elements.
   */
  private String currentXPath;

  private int numberOfElements = 0;
  private Stack<String> parents;
  /**
   * Holds the id of the last document element seen; every occurrence until the next document
   * element is recorded against it.
   */
  private long currentDocumentID = Constants.UNKNOWN_ID;

  /**
   * Non-null only while a labels element is open, so characters() collects only that element's
   * text.
   */
  private StringBuilder buffer = null;
  private final UsageReport report;
  private String[] attributesValuesWanted;
  private String imagesParentPath;
  
  /**
   * Labels of the open block and inline elements, outermost first; null for those without a label.
   */
  private Stack<String> contentLabels;
  
  public UsageReporter(UsageReport report) {
    this.report = report;
  }

  @Override
  public void startDocument() throws SAXException {
    // Resets the path and the stacks for each parse; the element count and the document id are not
    // reset.
    this.currentXPath = new String();
    this.parents = new Stack<String>();
    this.contentLabels = new Stack<String>();
  }

  @Override
  public void startElement(String namespaceURI,
                           String localName,
                           String qName,
                           Attributes atts) throws SAXException {
    this.numberOfElements++;
    String name = super.getName(namespaceURI, localName, qName); 
    
    if ("document".equals(name)) {
      String id = atts.getValue("id");
      if (id == null) {
        // A document element without an id, or with a non-numeric one, falls back to UNKNOWN_ID.
        this.currentDocumentID = Constants.UNKNOWN_ID;
      } else {
        try {
          this.currentDocumentID = Long.parseLong(id);
        } catch (NumberFormatException ex) {
          this.currentDocumentID = Constants.UNKNOWN_ID;
        }
      }
    }
    // report labels
    else if ("labels".equals(name)) {
      this.buffer = new StringBuilder();
    }
    else if ("block".equals(name)) {
      String label = atts.getValue("label");
      if (label != null) {
        // The key is the label, a comma, then the enclosing labels joined with " > ". For example,
        // label "note" inside "box" then "warning" gives "note,box > warning"; a top-level label
        // gives "note,".
        StringBuilder nesting = new StringBuilder();
        for (String dad : this.contentLabels)
          if (dad != null) nesting.append(nesting.length() == 0 ? "" : " > ").append(dad);
        this.report.getBlockLabels().addOccurrence(label+","+nesting, this.currentDocumentID);
        // A null placeholder is pushed when the label attribute is absent.
        this.contentLabels.add(label);
      } else {
        this.contentLabels.add(null);
      }
    }
    else if ("inline".equals(name)) {
      String label = atts.getValue("label");
      if (label != null) {
        StringBuilder nesting = new StringBuilder();
        for (String dad : this.contentLabels)
          if (dad != null) nesting.append(nesting.length() == 0 ? "" : " > ").append(dad);
        this.report.getInlineLabels().addOccurrence(label+","+nesting, this.currentDocumentID);
        this.contentLabels.add(label);
      } else {
        this.contentLabels.add(null);
      }
    }
    // check property against set values
    else if ("property".equals(name)) {
      // The property's name is checked as if it were an attribute name, with its value attribute
      // as the value.
      this.processAttributeValue(name, atts.getValue("name"), 
          atts.getValue("value"));
    }
    
    // adds image data to the report
    this.processElementImage(name,atts);
    
    // Every element is counted whatever branch ran above, including document, labels and image.
    this.report.getElements().addOccurrence(name, this.currentDocumentID);
    if (!this.parents.empty()) {
      // The key is "parent/child"; the root element has no parent entry.
      this.report.getChildren().addOccurrence(this.parents.peek() + "/" + name,
              this.currentDocumentID);
    }

    // The path is extended before the attributes are read, so attribute paths hang off this
    // element, as in "/document/@id".
    this.currentXPath += '/' + name;
    this.report.getXpaths().addOccurrence(this.currentXPath, this.currentDocumentID);
    // check attributes 
    for (int i = 0; atts != null && i < atts.getLength(); i++) {
      String attribute = this.getName(atts.getURI(i), atts.getLocalName(i), atts.getQName(i));
      this.report.getAttributes().addOccurrence(name + "/@" + attribute, this.currentDocumentID);
      this.report.getXpaths().addOccurrence(this.currentXPath + "/@" + attribute,
              this.currentDocumentID);
      String val = atts.getValue(i);
      // Only non-empty attribute values mark their path as having content and are checked against
      // the wanted attributes.
      if (val != null && !val.isEmpty()) {
        report.getXpathsWithContent().add(this.currentXPath + "/@" + attribute);
        
        // check values against set values
        this.processAttributeValue(name, attribute, val);
      }
    }

    // Pushed last, so during this element's own processing peek() still returns its parent.
    this.parents.push(name);

    // every 100 elets allows other threads to execute in a multiprocessor 
    // environment
    if (this.numberOfElements % 100 == 0) {
      Thread.yield();
    }
  }

  /**
   * Add characters to buffer if opened and is a valid element.
   */
  @Override
  public void characters(char[] ch,int start, int length) throws SAXException {
    // ignore empty chars
    if (length == 0) return;

    // check if the characters should be ignored
    boolean valid = false;
      // Only newline, space and tab count as blank; any other character, including '\r', marks the
      // current path as having content.
      for (int i=start; !valid && i<(start+length); i++) {
          char c = ch[i];
          if (c != '\n' && c != ' ' && c != '\t'){
              valid = true;
          }
      }

    // if valid, add the xpath
    if (valid && !report.getXpathsWithContent().contains(this.currentXPath)) {
      this.report.getXpathsWithContent().add(this.currentXPath);
    }
    
    // Collects the text of an open labels element
    if (this.buffer != null)
      this.buffer.append(ch, start, length);
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName)
      throws SAXException {
    // Drops the last path segment, so "/a/b" becomes "/a"; this relies on every startElement
    // having appended one segment.
    this.currentXPath = this.currentXPath.substring(0,
            this.currentXPath.lastIndexOf("/"));
    // Popped before reading dad, so dad is the parent of the closing element.
    this.parents.pop();
    String name = this.getName(namespaceURI, localName, qName);
    String dad = this.parents.isEmpty() ? null : this.parents.peek();
    
    if ("labels".equals(name) && "uri".equals(dad)) {
      // Labels are split on commas and not trimmed. "a, b" yields "a" and " b", and empty text
      // yields one empty label.
      String[] labels = this.buffer.toString().split(",");
      for (String label : labels) {
        // Adds the label to the document labels
        this.report.getDocumentLabels().addOccurrence(label, this.currentDocumentID); 
        // Check labels against set values
        processAttributeValueForLabels(label);
      }
      // Stops characters() from collecting more text.
      this.buffer = null;
    }
    else if ("labels".equals(name) && "locator".equals(dad)) {
      String[] labels = this.buffer.toString().split(",");
      for (String label : labels) {
        // Adds the label to the fragment labels
        this.report.getFragmentLabels().addOccurrence(label, this.currentDocumentID); 
        // Check labels against set values
        processAttributeValueForLabels(label);
      }
      this.buffer = null;
    }
    else if (("block".equals(name) || "inline".equals(name)) && !this.contentLabels.isEmpty()) {
      this.contentLabels.pop();
    }
    
  }

  protected void processAttributeValueForLabels(String value) {
    // Called after the pop in endElement, so the last parent is the uri or locator element, and
    // the values are filed under it as a "labels" attribute.
    processAttributeValue(this.getParents().lastElement(), "labels", value);
  }

  /**
   * Records only attributes named in the wanted list, one entry per comma-separated value. If the
   * list is null, nothing is recorded. The break stops a name listed twice from being counted
   * twice.
   */
  protected void processAttributeValue(String element, String attribute, String attributeValue) {
    
    if (this.getAttributesValuesWanted() != null && attribute != null && attributeValue != null) {
      for (String attributeWanted : this.getAttributesValuesWanted()){
        if (attribute.equals(attributeWanted)) {
          String[] values = attributeValue.split(",");
          for (String value : values) {
            this.getReport().addAttributesValue(element, attribute, value, 
                String.valueOf(this.getCurrentDocumentID()));
          }
          break;
        }
      }
    }
  }

  /**
   * Adds the attributes and the file dimensions of an image element
   * to the report.
   * @param elementName
   * @param atts
   */
  protected void processElementImage(String elementName, Attributes atts) {    
    // Unlike the other element names, this match ignores case.
    if (elementName.equalsIgnoreCase("image")) {
      // Alternating name and value entries, in a fixed order.
      ArrayList<String> attValue = new ArrayList<String>();

      String src = getAttribute("src", atts); // img relative path
      String imgPath = getImageRealPath(src); // img absolute path
      Dimension d = null;
      
      // If no real path can be resolved, the dimensions stay 0x0 and src stands in as the path.
      if (imgPath == null || imgPath.trim().length() == 0) {
        imgPath = src;
        d = new Dimension();
      } else {
        d = FileUtils.getImageDimension(imgPath);
      }
      
      // element attributes
      attValue.add("alt");
      attValue.add(getAttribute("alt", atts));
      attValue.add("ps-height");
      String psHeight = getAttribute("height", atts);
      attValue.add(psHeight);
      attValue.add("ps-width");
      String psWidth  = getAttribute("width", atts);
      attValue.add(psWidth);
      
      // image attributes
      attValue.add("img-height");
      String imgHeight = String.valueOf((int)d.getHeight());
      attValue.add(imgHeight);
      attValue.add("img-width");
      String imgWidth = String.valueOf((int)d.getWidth());
      attValue.add(imgWidth);
      
      // other attributes
      attValue.add("img-path");
      attValue.add(imgPath);
      attValue.add("uriid");
      attValue.add(String.valueOf(this.getCurrentDocumentID()));
      
      // compare dimensions
      attValue.add("Dif");
      // Holds the string "true" when the element's sizes differ from the file's. The comparison is
      // on strings, so a missing height ("") against "0" counts as different.
      attValue.add(String.valueOf(!dimensionMatch(psHeight, psWidth, imgHeight, imgWidth)));

      // actions
      this.getReport().addImagesAttributes(src, attValue);
      
    }
  }
  
  /**
   * Tries to get the attribute if null returns an empty string
   * @param attributeName
   * @param atts
   * @return the attribute value or an empty string
   */
  protected String getAttribute(String attributeName, Attributes atts) {
    String ret = atts.getValue(attributeName);
    
    if (ret == null) {
      ret = "";
    }
    return ret;
  }
  
  /**
   * Returns the absolute path of the image by replacing the relative path
   * prefix with the given prefix for real images
   * @param src
   * @return the path or null if none applies
   */
  protected String getImageRealPath(String src) {
    String realImgPath = null;
    if (getImagesParentPath() != null) {

      // The longest prefix is tried first. Otherwise "../../" would match inside
      // "../../../../x.png" and leave "../../" in the result. For example, "../../../img/a.png"
      // with parent "/data/" gives "/data/img/a.png".
      String upTwoLevels = "../../";
      String upThreeLevels = "../../../";
      String upFourLevels = "../../../../";
      
      if(src.contains(upFourLevels)){
        realImgPath = src.replace(upFourLevels, this.getImagesParentPath());
      } else if (src.contains(upThreeLevels)){
        realImgPath = src.replace(upThreeLevels, this.getImagesParentPath());
      } else if (src.contains(upTwoLevels)) {
        realImgPath = src.replace(upTwoLevels, this.getImagesParentPath());
      }
    }
    // Returns null when no parent path is set or src holds no "../../".
    return realImgPath;
  }
  
  protected boolean dimensionMatch(String heightElement, String widthElement,
      String heightFile, String widthFile) {
    
    // Exact string equality, so "100" and "100.0" do not match.
    if (heightElement.equals(heightFile) && widthElement.equals(widthFile))
      return true;
    else
      return false;
  }
  
  /**
   * @return the numberOfElements
   */
  public int getNumberOfElements() {
    return numberOfElements;
  }
  /**
   * @return the parents
   */
  public Stack<String> getParents() {
    return parents;
  }
  /**
   * @param parents the parents to set
   */
  public void setParents(Stack<String> parents) {
    this.parents = parents;
  }
  /**
   * @return the currentDocumentID
   */
  public long getCurrentDocumentID() {
    return currentDocumentID;
  }
  /**
   * @param currentDocumentID the currentDocumentID to set
   */
  public void setCurrentDocumentID(long currentDocumentID) {
    this.currentDocumentID = currentDocumentID;
  }
/**
 * @return the report
 */
public UsageReport getReport() {
  return report;
}

public String[] getAttributesValuesWanted() {
  return attributesValuesWanted;
}

public void setAttributesValuesWanted(String[] attributesValuesWanted) {
  this.attributesValuesWanted = attributesValuesWanted;
}

public String getImagesParentPath() {
  return imagesParentPath;
}

public void setImagesParentPath(String imagesParentPath) {
  this.imagesParentPath = imagesParentPath;
}
  
}
