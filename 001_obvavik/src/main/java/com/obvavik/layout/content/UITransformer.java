package com.obvavik.layout.content;

import java.io.File;
import java.io.StringReader;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Applies a layout template (XSLT) of the kit to the XML of a composite.
 *
 * <p>Compiled templates are kept until their file changes or a reload is asked.
 */
public final class UITransformer {

  private static final Map<File, Templates> TEMPLATES = new ConcurrentHashMap<>();

  private static final Map<File, Long> MODIFIED = new ConcurrentHashMap<>();

  private UITransformer() {
  }

  /**
   * Transforms the XML with the template and writes the result.
   *
   * @param xsl        The template file.
   * @param xml        The XML to transform.
   * @param parameters The parameters passed to the template.
   * @param out        Where the result is written.
   * @param reload     <code>true</code> to compile the template again.
   *
   * @throws TransformerException if the template cannot be compiled or fails.
   */
  public static void transform(File xsl, String xml, Map<String, String> parameters, Writer out, boolean reload)
      throws TransformerException {
    Transformer t = getTemplates(xsl, reload).newTransformer();
    for (Map.Entry<String, String> p : parameters.entrySet()) {
      if (p.getValue() != null) t.setParameter(p.getKey(), p.getValue());
    }
    t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
  }

  private static Templates getTemplates(File xsl, boolean reload) throws TransformerException {
    Templates templates = TEMPLATES.get(xsl);
    Long modified = MODIFIED.get(xsl);
    if (templates == null || reload || modified == null || modified != xsl.lastModified()) {
      if (!xsl.isFile()) throw new TransformerException("Layout template not found: " + xsl.getName());
      templates = TransformerFactory.newInstance().newTemplates(new StreamSource(xsl));
      TEMPLATES.put(xsl, templates);
      MODIFIED.put(xsl, xsl.lastModified());
    }
    return templates;
  }

}
