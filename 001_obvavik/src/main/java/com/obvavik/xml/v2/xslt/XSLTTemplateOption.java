/*
 * Maps short report ids such as "f-x" or "pc-c" to the classpath stylesheet paths and the mode
 * string that belong to each report. Each constant holds an id, an array of one or more XSL
 * resource paths and a mode. get resolves an id by scanning the constants in declaration order.
 * Several reports share one stylesheet and differ only by mode; for example, every CSV report uses
 * csv-generator.xsl.
 */
package com.obvavik.xml.v2.xslt;

/**
 * List of all the templates available
 */
public enum XSLTTemplateOption {
  /**
   * Full xml report
   */
  FULL_XML("f-x", new String[] { "com/obvavik/xml/xslt/xml-generator.xsl" }, "full"),
  /**
   * Full csv report
   */
  FULL_CSV("f-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "full"),
  /**
   * CSV Documents report
   */
  DOCUMENTS_CSV("d-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "document"),
  /**
   * XML Document report
   */
  DOCUMENTS_XML("d-x", new String[] { "com/obvavik/xml/xslt/xml-generator.xsl" }, "document"),
  /**
   * CSV Elements report
   */
  ELEMENTS_CSV("e-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "element"),
  /**
   * CSV Attributes report
   */
  ATTRIBUTES_CSV("a-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "attribute"),
  /**
   * CSV Parent-Child report
   */
  PARENTS_CHILDREN_CSV("pc-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "parent-children"),
  /**
   * CSV Xpaths report
   */
  XPATHS_CSV("x-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "xpath"),
  /**
   * SunBurst style XPaths report
   */
  XPATHS_SUNBURST("x-sb",
      new String[] { "com/obvavik/xml/usage/v2/xslt/xpath-pre-sunburst-generator.xsl",
          "com/obvavik/xml/v2/xslt/sunburst-generator.xsl" }, "xpath"),
  /**
   * CSV Labels report
   */
  LABELS_CSV("l-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "label"),
  /**
   * CSV attribute-value report
   */
  ATTRIBUTES_VALUE_CSV("av-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "attribute-value"),
  /**
   * CSV image report
   */
  IMAGES_CSV("i-c", new String[] { "com/obvavik/xml/xslt/csv-generator.xsl" }, "image");

  /**
   * Short key that get matches exactly and case-sensitively; every id in this enum is distinct.
   */
  private final String id;

  /**
   * Classpath resource paths, kept in the order listed; XPATHS_SUNBURST is the only constant with
   * two entries.
   */
  private final String[] xslArray;

  /**
   * Filled from the constructor's mode argument, so getVersion returns values such as "full" or
   * "xpath"; FULL_XML and FULL_CSV share "full", and XPATHS_CSV and XPATHS_SUNBURST share "xpath".
   */
  private final String version;

  private XSLTTemplateOption(String id, String[] transformers, String mode) {
    this.id = id;
    this.xslArray = transformers;
    this.version = mode;
  }

  /**
   * Linear scan over values(). An unknown or null id matches nothing and yields null, because
   * equals(null) is false, so callers must check the result.
   */
  public static XSLTTemplateOption get(String id) {
    XSLTTemplateOption template = null;
    for (XSLTTemplateOption temp : values())
      if (temp.getId().equals(id)) {
        template = temp;
        break;
      }
    return template;
  }

  public String getId() {
    return this.id;
  }

  public String[] getXslArray() {
    return this.xslArray;
  }

  public String getVersion() {
    return this.version;
  }
}
