package com.obvavik.xml.usage.v2.model;

import com.obvavik.xml.usage.model.CompositeOccurrenceTable;
import com.obvavik.xml.usage.model.OccurrenceTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects everything gathered while parsing documents so transformers can build reports from it.
 * Documents are keyed by URI ID in a TreeMap, so iteration runs in ascending URI ID order.
 */
public class ReportDataModel {

  /**
   * The value is {@value}.
   */
  public static final int ATTRIBUTE_VALUE_ELEMENT_DEPTH = 0;

  /**
   * The value is {@value}.
   */
  public static final int ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH = 2;

  /**
   * The value is {@value}.
   */
  public static final int IMAGE_SRC_DEPTH = 0;

  /**
   * The number of page documents analysed
   */
  private int nbOfFilesParsed = 0;

  /**
   * Title used on the report.
   */
  private String title;

  /**
   * Total number of element occurrences.
   */
  private int nbOfElements = 0;

  /**
   * The URL of the group if the data was retrieved from a group.
   */
  private String groupURL;

  /**
   * The main table for page document.
   */
  private Map<Long, Document> documents = new TreeMap<>();

  /**
   * The occurrences of all elements found.
   */
  private OccurrenceTable elements = new OccurrenceTable();

  /**
   * The occurrences of all attributes found.
   */
  private OccurrenceTable attributes = new OccurrenceTable();

  /**
   * The occurrences of all attributes values found.
   */
  private CompositeOccurrenceTable attributesValue = new CompositeOccurrenceTable();

  /**
   * The occurrences of all attribute values for images.
   */
  private CompositeOccurrenceTable imagesAttributes = new CompositeOccurrenceTable();

  /**
   * The occurrences of child for elements with children found.
   */
  private OccurrenceTable children = new OccurrenceTable();

  /**
   * The occurrences of each xpath value found.
   */
  private OccurrenceTable xpaths = new OccurrenceTable();

  /**
   * The list of all xpath items with content.
   */
  private List<String> xpathsWithContent = new ArrayList<>();

  /**
   * The occurrences of document labels.
   */
  private OccurrenceTable documentLabels = new OccurrenceTable();

  /**
   * The occurrences of fragment labels.
   */
  private OccurrenceTable fragmentLabels = new OccurrenceTable();

  /**
   * The occurrences of inline labels.
   */
  private OccurrenceTable inlineLabels = new OccurrenceTable();

  /**
   * The occurrences of block labels.
   */
  private OccurrenceTable blockLabels = new OccurrenceTable();

  /**
   * The occurrences of URI of any PSML document and/or its fragments.
   */
  private CompositeOccurrenceTable occurrenceByUriids = new CompositeOccurrenceTable();

  /**
   * Adds the link and registers it with its owner and target documents.
   *
   * @param link the link
   */
  public void addLink(Link link){
    // The link is attached to the document instance already stored for its URI ID. This keeps
    // every link for the same URI ID on a single Document object.
    Document owner = this.getDocuments().get(link.getOwner().getUriid());
    if(owner == null){
      owner = link.getOwner();
      this.getDocuments().put(owner.getUriid(), owner);
    }else{
      link.setOwner(owner);
    }
    owner.addLinkedWith(link);
    // For a self link, where owner and target share a URI ID, the link is added to the owner's
    // linked-with links only. It is never added as linked-by.
    if (!link.getTarget().getUriid().equals(link.getOwner().getUriid())) {
      Document target = null;
      // A target URI ID of -1 is neither stored in the documents map nor given the link as
      // linked-by. The link keeps its own target object.
      if (link.getTarget().getUriid().longValue() != -1L) {
        target = this.getDocuments().get(link.getTarget().getUriid());
        if (target == null) {
          target = link.getTarget();
          this.getDocuments().put(target.getUriid(), target);
        } else {
          link.setTarget(target);
        }
        target.addLinkedBy(link);
      }
    }
  }

  /**
   * This replaces any document already stored under the same URI ID. Later addLink calls for that
   * ID attach to the new instance.
   */
  public void addURIID(Document document){
    this.getDocuments().put(document.getUriid(), document);
  }

  public void incrementFilesParsed() {
    this.nbOfFilesParsed ++;
  }

  public void incrementNbOfElements() {
    this.nbOfElements ++;
  }

  public void addAttributesValue(String element, String attribute, String attributeValue, String documentId) {
    this.getAttributesValue().addOccurrence(element, attribute, attributeValue, documentId);
  }

  public void addImagesAttributes(String srcValue, ArrayList<String> attributesValue) {
    // The list is copied to an array because addOccurrence takes the composite items as a String
    // array. An empty list gives a zero-length array.
    String[] compositeItems = new String[attributesValue.size()];

    for (int i = 0; i < attributesValue.size(); i++) {
      compositeItems[i] = attributesValue.get(i);
    }
    this.getImagesAttributes().addOccurrence(srcValue, compositeItems);
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getNbOfFilesParsed() {
    return this.nbOfFilesParsed;
  }

  public int getNbOfElements() {
    return this.nbOfElements;
  }

  public Map<Long, Document> getDocuments() {
    return this.documents;
  }

  protected void setDocuments(Map<Long, Document> documents) {
    this.documents = documents;
  }

  public OccurrenceTable getElements() {
    return this.elements;
  }

  public OccurrenceTable getAttributes() {
    return this.attributes;
  }

  public CompositeOccurrenceTable getAttributesValue() {
    return this.attributesValue;
  }

  public OccurrenceTable getChildren() {
    return this.children;
  }

  public OccurrenceTable getXpaths() {
    return this.xpaths;
  }

  public List<String> getXpathsWithContent() {
    return this.xpathsWithContent;
  }

  public CompositeOccurrenceTable getImagesAttributes() {
    return this.imagesAttributes;
  }

  public OccurrenceTable getDocumentLabels() {
    return this.documentLabels;
  }

  public OccurrenceTable getFragmentLabels() {
    return this.fragmentLabels;
  }

  public OccurrenceTable getInlineLabels() {
    return this.inlineLabels;
  }

  public OccurrenceTable getBlockLabels() {
    return this.blockLabels;
  }

  public CompositeOccurrenceTable getOccurrenceByUriids() {
    return this.occurrenceByUriids;
  }

  public String getGroupURL() {
    return this.groupURL;
  }

  public void setGroupURL(String groupURL) {
    this.groupURL = groupURL;
  }

}
