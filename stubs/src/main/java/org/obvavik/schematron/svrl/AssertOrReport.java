/*
 * Stand-in for the Schematron library (package org.obvavik.schematron.svrl), which cannot be had.
 */
package org.obvavik.schematron.svrl;

/**
 * A failed assert or successful report of an SVRL report.
 */
public final class AssertOrReport {

  private final String location;

  private final String test;

  private final String text;

  AssertOrReport(String location, String test, String text) {
    this.location = location;
    this.test = test;
    this.text = text;
  }

  /**
   * @return the text, the test and where in the document: <code>text (test) at location</code>.
   */
  public String toMessageString() {
    return this.text + " (" + this.test + ") at " + this.location;
  }

}
