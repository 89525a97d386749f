/*
 * Stand-in for the Schematron library (package org.obvavik.schematron), which cannot be had:
 * compiles ISO Schematron with the served SchXslt stylesheets (name.dmaus.schxslt) on Saxon-HE and
 * reads the SVRL report.
 */
package org.obvavik.schematron;

import java.net.URL;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * A compiled Schematron schema, reusable and thread-safe.
 */
public final class Validator {

  private static final TransformerFactoryImpl FACTORY = new TransformerFactoryImpl();

  private final Templates templates;

  private Validator(Templates templates) {
    this.templates = templates;
  }

  /**
   * Compiles a schema (query binding <code>xslt</code> by XSLT 1.0 stylesheets, <code>xslt2</code>
   * and <code>xslt3</code> by XSLT 2.0 ones).
   *
   * @param schematron The schema
   * @return the validator.
   * @throws SchematronException If the schema cannot be read or compiled
   */
  public static Validator compile(Source schematron) throws SchematronException {
    try {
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
      return new Validator(FACTORY.newTemplates(new DOMSource(compiled, base)));
    } catch (TransformerException ex) {
      throw new SchematronException("Unable to compile schematron: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param document   The document
   * @param parameters Parameters of the schema (its <code>let</code> and <code>param</code> values)
   * @return the result.
   * @throws SchematronException If the document cannot be read or validated
   */
  public SchematronResult validate(Source document, Map<String, Object> parameters) throws SchematronException {
    try {
      Transformer t = this.templates.newTransformer();
      if (parameters != null) {
        for (Map.Entry<String, Object> p : parameters.entrySet()) t.setParameter(p.getKey(), String.valueOf(p.getValue()));
      }
      DOMResult svrl = new DOMResult();
      t.transform(document, svrl);
      return new SchematronResult(svrl.getNode());
    } catch (TransformerException ex) {
      throw new SchematronException("Unable to validate: " + ex.getMessage(), ex);
    }
  }

  private static Node step(String stylesheet, Node input, String base) throws TransformerException {
    URL xsl = Validator.class.getClassLoader().getResource(stylesheet);
    if (xsl == null) throw new TransformerException("Schematron compiler not found: " + stylesheet);
    DOMResult out = new DOMResult();
    FACTORY.newTransformer(new StreamSource(xsl.toString())).transform(new DOMSource(input, base), out);
    return out.getNode();
  }

}
