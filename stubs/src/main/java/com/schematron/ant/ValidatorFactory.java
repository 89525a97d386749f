/*
 * Stand-in for the Schematron validation library (package com.schematron.ant), which cannot be had:
 * it compiles ISO Schematron schemas to XSLT with the served SchXslt stylesheets run by Saxon-HE.
 */
package com.schematron.ant;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * Makes Schematron validators.
 */
public class ValidatorFactory {

  /**
   * Compiles a Schematron schema.
   *
   * @param schematron The schema
   *
   * @return a validator, reusable for any number of documents.
   *
   * @throws TransformerException If the schema cannot be compiled
   * @throws IOException          If the compiler stylesheets cannot be read
   */
  public Validator newValidator(Source schematron) throws TransformerException, IOException {
    return new Validator(schematron);
  }

}
