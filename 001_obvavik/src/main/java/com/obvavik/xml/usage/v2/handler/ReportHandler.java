package com.obvavik.xml.usage.v2.handler;

import com.obvavik.xml.Constants;
import com.obvavik.xml.usage.v2.model.Document;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Parameters;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ReportHandler<T extends ReportDataModel> extends DefaultHandler {

  private Document currentDoc;
  private Stack<String> parents;
  private final T report;
  private final Parameters parameters;
  
  private String currentXPath;
  
  public ReportHandler(T r, Parameters parameters) {
    if (r == null)
      throw new IllegalArgumentException("Report Model is null");
    if (parameters == null) 
      throw new IllegalArgumentException("Report Parameters is null");
    this.report = r;
    this.parameters = parameters;
    this.currentXPath = new String();
  }

  /**
   * Called when the SAX starts parsing some XML.
   */
  @Override
  public void startDocument() throws SAXException {
    // start with a document of unknown URI ID
    this.setCurrentDoc(new Document(Constants.UNKNOWN_ID));
    this.setParents(new Stack<String>());
  }

  /**
   * Called when the SAX ends parsing some XML.
   */
  @Override
  public void endDocument() throws SAXException {
    // increment the number of files parsed/processed
    this.getReport().incrementFilesParsed();
    this.removeDocumentsWithLowestOccurrence();
  }

  /**
   * Recieves notification of the start of an element, and count the element's occurrence.
   * 
   * @param namespaceURI - namespace URI
   * @param localName - local name
   * @param qName - qualified name of the element
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // element - global count
    this.getReport().incrementNbOfElements();
    // push the element onto the stack of parents
    this.getParents().push(qName);
  }
  
  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    detachXPath();
    this.getParents().pop();
  }

  protected abstract void removeDocumentsWithLowestOccurrence();
  
  /**
   * Convert the URI ID to a long.
   * 
   * @param id
   * @return the uriid as a long value.
   */
  protected long getIdConvertTo(String id) {
    long idL = Constants.UNKNOWN_ID;
    if (id != null) {
      try {idL = Long.parseLong(id);} catch (NumberFormatException ex) {idL = Constants.UNKNOWN_ID;}
    }
    return idL;
  }
  
  /**
   * Convert a value to an integer.
   * 
   * @param value
   * @return the integer value, or -1 if there was a number format exception while
   *         attempting to convert the string to an integer value.
   */
  protected int convertTo(String value) {
    int valueI = -1;
    if (value != null) {
      try {valueI = Integer.parseInt(value);} catch (NumberFormatException ex) {valueI = -1;}
    }
    return valueI;
  }
  
  protected void appendXPath(String newValue) {
    String currentXPath = this.currentXPath;
    this.currentXPath = new StringBuilder(currentXPath).append('/').append(newValue).toString();
  }
  
  protected void detachXPath() {
    this.currentXPath = this.currentXPath.substring(0, this.currentXPath.lastIndexOf("/"));
  }

  public T getReport() {
    return this.report;
  }

  public Parameters getParameters() {
    return this.parameters;
  }
  public Document getCurrentDoc() {
    return currentDoc;
  }
  public void setCurrentDoc(Document currentDoc) {
    this.currentDoc = currentDoc;
  }
  public Stack<String> getParents() {
    return parents;
  }
  protected void setParents(Stack<String> parents) {
    this.parents = parents;
  }
  
  public String getCurrentXPath() {
    return currentXPath;
  }

}
