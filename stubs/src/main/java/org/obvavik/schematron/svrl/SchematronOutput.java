/*
 * Stand-in for the Schematron library (package org.obvavik.schematron.svrl), which cannot be had.
 */
package org.obvavik.schematron.svrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An SVRL report: its failed asserts and successful reports.
 */
public final class SchematronOutput {

  private static final String SVRL = "http://purl.oclc.org/dsdl/svrl";

  private final List<AssertOrReport> failed = new ArrayList<>();

  /**
   * @param svrl The SVRL document
   */
  public SchematronOutput(Node svrl) {
    collect(svrl);
  }

  /**
   * @return the failed asserts and successful reports, in document order.
   */
  public List<AssertOrReport> getFailedAsserts() {
    return Collections.unmodifiableList(this.failed);
  }

  private void collect(Node node) {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && SVRL.equals(n.getNamespaceURI())
          && ("failed-assert".equals(n.getLocalName()) || "successful-report".equals(n.getLocalName()))) {
        Element e = (Element) n;
        this.failed.add(new AssertOrReport(e.getAttribute("location"), e.getAttribute("test"),
            e.getTextContent().trim().replaceAll("\\s+", " ")));
      } else {
        collect(n);
      }
    }
  }

}
