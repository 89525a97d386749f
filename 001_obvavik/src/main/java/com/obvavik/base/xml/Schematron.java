package com.obvavik.base.xml;

import javax.xml.transform.Source;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.Validator;

/**
 * Compiles ISO Schematron schemas into validators.
 */
public final class Schematron {

  private Schematron() {
  }

  /**
   * @param schema The Schematron schema
   * @return a validator, reusable for any number of documents.
   * @throws SchematronException If the schema cannot be read or compiled
   */
  public static Validator newValidator(Source schema) throws SchematronException {
    return Validator.compile(schema);
  }

}
