/*
 * Mutable holder for one usage report's occurrence tables: XPaths, parent-child pairs, attributes,
 * elements and four kinds of labels, plus composite tables for attribute values and image
 * attributes. Callers get the live tables through the getters and fill them directly; only the two
 * composite tables have add helpers.
 */
package com.obvavik.xml.usage;

import com.obvavik.xml.usage.model.CompositeOccurrenceTable;
import com.obvavik.xml.usage.model.OccurrenceTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A usage report of a set of XML files.
 */
public class UsageReport {
  public static final int ATTRIBUTE_VALUE_ELEMENT_DEPTH = 0;
  public static final int ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH = 2;
  public static final int IMAGE_SRC_DEPTH = 0;

  //  All Xpaths found
  private OccurrenceTable xpaths = new OccurrenceTable();
  /**
   * A plain list, so the same XPath can appear more than once unless callers prevent it.
   */
  private List<String> xpathsWithContent = new ArrayList<String>();

  private OccurrenceTable children = new OccurrenceTable();

  private OccurrenceTable attributes = new OccurrenceTable();

  private OccurrenceTable elements = new OccurrenceTable();

  private OccurrenceTable documentLabels = new OccurrenceTable();

  private OccurrenceTable fragmentLabels = new OccurrenceTable();

  private OccurrenceTable inlineLabels = new OccurrenceTable();

  private OccurrenceTable blockLabels = new OccurrenceTable();

  private  CompositeOccurrenceTable attributesValue = new CompositeOccurrenceTable();

  private  CompositeOccurrenceTable imagesAttributes = new CompositeOccurrenceTable();

  /**
   * Forwards the element, attribute, value and document id, in that order, to the attribute-value
   * table.
   */
  public void addAttributesValue(String element, String attribute, String attributeValue, String documentId){
    getAttributesValue().addOccurrence(element, attribute, attributeValue, documentId);
  }

  /**
   * Copies the list into an array in the same order, so the composite table gets srcValue followed
   * by the values; an empty list passes an empty array.
   */
  public void addImagesAttributes(String srcValue, ArrayList<String> attributesValue){
    String[] compositeItems = new String[attributesValue.size()];
    for(int i = 0; i < attributesValue.size(); i++){
      compositeItems[i] =  attributesValue.get(i);
    }
    getImagesAttributes().addOccurrence(srcValue, compositeItems);
  }

  public OccurrenceTable getXpaths() {
    return xpaths;
  }

  public OccurrenceTable getChildren() {
    return children;
  }

  public OccurrenceTable getAttributes() {
    return attributes;
  }

  public OccurrenceTable getElements() {
    return elements;
  }

  public List<String> getXpathsWithContent() {
    return xpathsWithContent;
  }

  public OccurrenceTable getDocumentLabels() {
    return documentLabels;
  }

  public OccurrenceTable getFragmentLabels() {
    return fragmentLabels;
  }

  public OccurrenceTable getInlineLabels() {
    return inlineLabels;
  }

  public OccurrenceTable getBlockLabels() {
    return blockLabels;
  }

  public CompositeOccurrenceTable getAttributesValue() {
    return attributesValue;
  }

  public CompositeOccurrenceTable getImagesAttributes() {
    return imagesAttributes;
  }

  /**
   * Replaces the table outright, so later getImagesAttributes calls return the new object; passing
   * null here makes addImagesAttributes throw NullPointerException.
   */
  public void setImagesAttributes(CompositeOccurrenceTable imagesAttributes) {
    this.imagesAttributes = imagesAttributes;
  }
}
