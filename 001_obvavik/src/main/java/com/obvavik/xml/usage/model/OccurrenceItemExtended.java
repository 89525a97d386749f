/*
 * Adds to an occurrence item three descriptive strings fixed when it is built and one extra string
 * that callers may set at any time.
 */
package com.obvavik.xml.usage.model;

public class OccurrenceItemExtended extends OccurrenceItem {
  
  private String value;
  private String parent;
  private String qualifier;
  private String extra;
  
  public OccurrenceItemExtended(String id, String value, String parent, String qualifier) {
    // super(id) leaves the classification null; value, parent and qualifier have only protected
    // setters.
    super(id);
    setValue(value);
    setParent(parent);
    setQualifier(qualifier);
  }

  public String getValue() {
    return value;
  }

  protected void setValue(String value) {
    this.value = value;
  }

  public String getParent() {
    return parent;
  }

  protected void setParent(String parent) {
    this.parent = parent;
  }

  public String getQualifier() {
    return qualifier;
  }

  protected void setQualifier(String qualifier) {
    this.qualifier = qualifier;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }
  
}
