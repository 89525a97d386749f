/*
 * Stand-in for the Schematron validation library (package com.schematron.ant), which cannot be had:
 * the outcome of a validation, read from the SVRL report.
 */
package com.schematron.ant;

/**
 * The result of validating a document with a Schematron schema.
 */
public class SchematronResult {

  private final String failed;

  SchematronResult(String failed) {
    this.failed = failed;
  }

  /**
   * @return <code>true</code> if no assertion failed and no report was made.
   */
  public boolean isValid() {
    return this.failed.isEmpty();
  }

  /**
   * @return the failures, two lines each (where, then what), or an empty string.
   */
  public String getFailedMessage() {
    return this.failed;
  }

}
