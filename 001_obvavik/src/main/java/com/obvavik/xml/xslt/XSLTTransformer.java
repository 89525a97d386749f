package com.obvavik.xml.xslt;

import com.obvavik.xml.XMLToolsException;

import java.io.File;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs a compiled stylesheet from a file to a file.
 */
public final class XSLTTransformer {

  private XSLTTransformer() {
  }

  /**
   * @see XSLTUtil#getTemplatesFromResource(String)
   */
  public static Templates getTemplatesFromResource(String resource) {
    return XSLTUtil.getTemplatesFromResource(resource);
  }

  /**
   * Transforms the input file into the output file in UTF-8, passing the parameters to the
   * stylesheet.
   */
  public static void transform(File in, File out, Templates templates, Map<String, String> parameters) {
    try {
      Transformer transformer = templates.newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      if (parameters != null) {
        for (Map.Entry<String, String> e : parameters.entrySet())
          transformer.setParameter(e.getKey(), e.getValue());
      }
      transformer.transform(new StreamSource(in), new StreamResult(out));
    } catch (TransformerException ex) {
      throw new XMLToolsException("Unable to transform " + in, ex);
    }
  }
}
