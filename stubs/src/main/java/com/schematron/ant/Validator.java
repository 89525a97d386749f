/*
 * Stand-in for the Schematron validation library (package com.schematron.ant), which cannot be had:
 * compiles the schema with the SchXslt stylesheets (name.dmaus.schxslt) on Saxon-HE and reads the SVRL.
 */
package com.schematron.ant;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * A compiled Schematron schema; thread-safe.
 */
public class Validator {

  private static final String SVRL = "http://purl.oclc.org/dsdl/svrl";

  private static final TransformerFactoryImpl FACTORY = new TransformerFactoryImpl();

  private final Templates templates;

  Validator(Source schematron) throws TransformerException, IOException {
    DOMResult read = new DOMResult();
    FACTORY.newTransformer().transform(schematron, read);
    Document schema = (Document) read.getNode();
    String binding = schema.getDocumentElement().getAttribute("queryBinding").toLowerCase();
    String base = schematron.getSystemId();
    Node compiled;
    if (binding.startsWith("xslt2") || binding.startsWith("xslt3")) {
      compiled = step("xslt/2.0/pipeline-for-svrl.xsl", schema, base);
    } else {
      Node included = step("xslt/1.0/include.xsl", schema, base);
      Node expanded = step("xslt/1.0/expand.xsl", included, base);
      compiled = step("xslt/1.0/compile-for-svrl.xsl", expanded, base);
    }
    this.templates = FACTORY.newTemplates(new DOMSource(compiled, base));
  }

  /**
   * @param document The document to validate
   *
   * @return the result.
   *
   * @throws TransformerException If the document cannot be read or validated
   */
  public SchematronResult validate(Source document) throws TransformerException {
    DOMResult svrl = new DOMResult();
    this.templates.newTransformer().transform(document, svrl);
    StringBuilder failed = new StringBuilder();
    collect(svrl.getNode(), failed);
    return new SchematronResult(failed.toString());
  }

  private static void collect(Node node, StringBuilder failed) {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && SVRL.equals(n.getNamespaceURI())
          && ("failed-assert".equals(n.getLocalName()) || "successful-report".equals(n.getLocalName()))) {
        Element e = (Element) n;
        failed.append(e.getAttribute("location")).append(": \n");
        failed.append(e.getTextContent().trim().replaceAll("\\s+", " ")).append('\n');
      } else {
        collect(n, failed);
      }
    }
  }

  private static Node step(String stylesheet, Node input, String base) throws TransformerException, IOException {
    URL xsl = Validator.class.getClassLoader().getResource(stylesheet);
    if (xsl == null) throw new IOException("Schematron compiler not found: " + stylesheet);
    DOMResult out = new DOMResult();
    FACTORY.newTransformer(new StreamSource(xsl.toString())).transform(new DOMSource(input, base), out);
    return out.getNode();
  }

}
