package com.obvavik.xml.v2.transformer;

import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.xslt.XSLTTemplateOption;
import com.obvavik.xml.xslt.XSLTUtil;

import javax.xml.transform.Templates;

/**
 * Callers cast the result to the concrete type produced by the option's transformer class.
 */
public class TransformerFactory {

  /**
   * Creates the transformer for the option with the given name.
   * 
   * @param option The option name.
   * @param parameters The transformation parameters.
   * @return The configured transformer.
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws IllegalArgumentException If the option is not valid.
   */
  public static BaseTransformer getTransformer(String option, Parameters parameters)
      throws InstantiationException, IllegalAccessException {

    return TransformerFactory.getTransformer(Option.get(option), parameters);

  }

  /**
   * Creates the transformer for the given option.
   * 
   * @param option The option.
   * @param parameters The transformation parameters.
   * @return The configured transformer.
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws IllegalArgumentException If the option is not valid.
   */
  public static BaseTransformer getTransformer(Option option, Parameters parameters)
      throws InstantiationException, IllegalAccessException {

    BaseTransformer transformer = null;

    // Validate option
    if (option == null)
      throw new IllegalArgumentException("Option is not valid: " + option);

    // Get transformer
    transformer = option.getTransformer().newInstance();

    // Check if data transformer or xsl transformer
    if (!(transformer instanceof DataTransformer)) {
      // Data transformers get no setup here. XSLT transformers get one template per stylesheet of
      // the matching template option, kept in stylesheet order.
      if(transformer instanceof XSLTTransformer) {
        // Get XSLT required
        XSLTTemplateOption templateOption = XSLTTemplateOption.get(option.getOption());
        // Templates are loaded from resources on every call, so each transformer gets its own
        // array.
        Templates[] templatesArray = new Templates[templateOption.getXslArray().length];
        for (int i = 0; i < templateOption.getXslArray().length; i++)
          templatesArray[i] = XSLTUtil.getTemplatesFromResource(templateOption.getXslArray()[i]);
        // Add version
        parameters.addExtraParameters("version", templateOption.getVersion());
        // Set templates
        ((XSLTTransformer) transformer).setTemplates(templatesArray);
      } else  if (transformer instanceof XMLTransformer) {
        // nothing to load yet
      }
    }
    
    // Set parameters
    transformer.setParameter(parameters);
    
    // Parameters are set last, after "version" has been added, so the transformer sees it. The
    // caller's Parameters object keeps that entry as well.
    return transformer;
  }

}
