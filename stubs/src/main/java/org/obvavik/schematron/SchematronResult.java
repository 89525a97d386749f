/*
 * Stand-in for the Schematron library (package org.obvavik.schematron), which cannot be had.
 */
package org.obvavik.schematron;

import org.obvavik.schematron.svrl.SchematronOutput;
import org.w3c.dom.Node;

/**
 * The SVRL report of a validation.
 */
public final class SchematronResult {

  private final SchematronOutput output;

  SchematronResult(Node svrl) {
    this.output = new SchematronOutput(svrl);
  }

  /**
   * @return <code>true</code> if an assert failed or a report fired.
   */
  public boolean hasAsserts() {
    return !this.output.getFailedAsserts().isEmpty();
  }

  /**
   * @return the report.
   */
  public SchematronOutput toSchematronOutput() {
    return this.output;
  }

}
