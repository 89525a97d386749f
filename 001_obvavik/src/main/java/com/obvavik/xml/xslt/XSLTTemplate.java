/*
 * Deprecated mapping from report ids to a single classpath stylesheet, a default output file name
 * and a mode string. Unlike XSLTTemplateOption, each constant carries one stylesheet path rather
 * than an array, plus a file name such as "usage_report.csv". get resolves an id by scanning the
 * constants in declaration order, so when two constants share an id, the one declared first wins.
 */
package com.obvavik.xml.xslt;

/**
 * List of the templates to be used by the transformer
 */
@Deprecated
public enum XSLTTemplate {

  FULL_XML("f-x", "com/obvavik/xml/xslt/xml-generator.xsl", "usage_report_full.xml", "full"),

  FULL_CSV("f-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report.csv", "full"),

  DOCUMENTS_CSV("d-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_document.csv", "document"),

  DOCUMENTS_XML("d-x", "com/obvavik/xml/xslt/xml-generator.xsl", "usage_report_document.xml", "document"),

  ELEMENTS_CSV("e-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_elements.csv", "element"),

  ATTRIBUTES_CSV("a-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_attributes.csv", "attribute"),

  PARENTS_CHILDREN_CSV("pc-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_parents_children.csv",
      "parent-children"),

  XPATHS_CSV("x-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_xpaths.csv", "xpath"),

  /**
   * Shares the id "x-c" and the output name with XPATHS_CSV, which is declared earlier, so
   * get("x-c") returns XPATHS_CSV and never this constant.
   */
  XPATHS_SUNBURST("x-c", "com/obvavik/xml/v2/xslt/sunburst-generator.xsl", "usage_report_xpaths.csv", "xpath"),

  LABELS_CSV("l-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_labels.csv", "label"),

  ATTRIBUTES_VALUE_CSV("av-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_attributes-value.csv",
      "attribute-value"),

  IMAGES_CSV("i-c", "com/obvavik/xml/xslt/csv-generator.xsl", "usage_report_images.csv", "image");

  private final String id;

  private final String xsl;

  /**
   * Output file name returned by getDefaultOutput; XPATHS_CSV and XPATHS_SUNBURST both hold
   * usage_report_xpaths.csv.
   */
  private final String defaultOutput;

  private final String version;

  private XSLTTemplate(String id, String transformer, String defaultFileName, String mode) {
    this.id = id;
    this.xsl = transformer;
    this.defaultOutput = defaultFileName;
    this.version = mode;
  }

  /**
   * Returns the first constant, in declaration order, whose id equals the argument. An unknown or
   * null id gives null.
   */
  public static XSLTTemplate get(String id) {
    XSLTTemplate template = null;
    for (XSLTTemplate temp : values())
      if (temp.getId().equals(id)) {
        template = temp;
        break;
      }
    return template;
  }

  public String getId() {
    return this.id;
  }

  public String getXsl() {
    return this.xsl;
  }

  public String getDefaultOutput() {
    return this.defaultOutput;
  }

  public String getVersion() {
    return this.version;
  }

}
