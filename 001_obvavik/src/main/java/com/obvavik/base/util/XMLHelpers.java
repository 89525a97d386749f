package com.obvavik.base.util;

import com.obvavik.base.FoundationException;
import com.obvavik.base.xml.Schematron;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.svrl.AssertOrReport;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses and validates XML.
 *
 * <p>Schema paths starting with <code>ps://</code> name a resource on the class path
 * (<code>ps://com/obvavik/load/x.xsd</code> is <code>/com/obvavik/load/x.xsd</code>); others are file
 * paths.
 */
public final class XMLHelpers {

  /** The scheme of schema paths on the class path. */
  private static final String CLASSPATH_SCHEME = "ps://";

  private XMLHelpers() {
  }

  /**
   * Parses the XML with the handler given (namespace aware, no validation).
   *
   * @param in      The XML
   * @param handler The SAX handler
   * @throws FoundationException If the XML cannot be parsed
   */
  public static void parse(InputStream in, DefaultHandler handler) throws FoundationException {
    parse(in, handler, null, null);
  }

  /**
   * Parses the XML with the handler given (namespace aware, no validation), collecting warnings
   * and recoverable errors.
   *
   * @param in       The XML
   * @param handler  The SAX handler
   * @param errors   Where warnings and errors are added (may be <code>null</code>)
   * @param resolver The entity resolver (may be <code>null</code>)
   * @throws FoundationException If the XML cannot be parsed
   */
  public static void parse(InputStream in, DefaultHandler handler, List<String> errors, EntityResolver resolver)
      throws FoundationException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      reader.setContentHandler(handler);
      reader.setDTDHandler(handler);
      reader.setEntityResolver(resolver != null ? resolver : handler);
      reader.setErrorHandler(errors != null ? new Collector(errors) : handler);
      reader.parse(new InputSource(in));
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new FoundationException("Unable to parse XML: " + ex.getMessage(), ex);
    } finally {
      try {
        in.close();
      } catch (IOException ex) {
        // nothing more to do
      }
    }
  }

  /**
   * @param xml        The XML text
   * @param schemaPath The path of the W3C schema
   * @param resolver   The resolver of schema imports (may be <code>null</code>)
   * @return the validation errors (empty when valid).
   * @throws IOException  If a file cannot be read
   * @throws SAXException If the schema cannot be loaded
   */
  public static List<String> validateXmlFileWithSchemaReturnErrors(String xml, String schemaPath,
      LSResourceResolver resolver) throws IOException, SAXException {
    return validateXmlFileWithSchemaReturnErrors(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
        schemaPath, resolver);
  }

  /**
   * @param in         The XML
   * @param schemaPath The path of the W3C schema
   * @param resolver   The resolver of schema imports (may be <code>null</code>)
   * @return the validation errors (empty when valid).
   * @throws IOException  If a file cannot be read
   * @throws SAXException If the schema cannot be loaded
   */
  public static List<String> validateXmlFileWithSchemaReturnErrors(InputStream in, String schemaPath,
      LSResourceResolver resolver) throws IOException, SAXException {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    if (resolver != null) factory.setResourceResolver(resolver);
    Schema schema = factory.newSchema(toURL(schemaPath));
    Validator validator = schema.newValidator();
    List<String> errors = new ArrayList<>();
    validator.setErrorHandler(new Collector(errors));
    try {
      validator.validate(new StreamSource(in));
    } catch (SAXParseException ex) {
      // already collected by the fatal error handler
    }
    return errors;
  }

  /**
   * @param xml        The XML text
   * @param schemaPath The path of the W3C schema
   * @param resolver   The resolver of schema imports (may be <code>null</code>)
   * @return the validation errors, one a line, or <code>null</code> when valid.
   * @throws IOException  If a file cannot be read
   * @throws SAXException If the schema cannot be loaded
   */
  public static String validateXmlFileWithSchema(String xml, String schemaPath, LSResourceResolver resolver)
      throws IOException, SAXException {
    return join(validateXmlFileWithSchemaReturnErrors(xml, schemaPath, resolver));
  }

  /**
   * @param in         The XML
   * @param schemaPath The path of the W3C schema
   * @param resolver   The resolver of schema imports (may be <code>null</code>)
   * @return the validation errors, one a line, or <code>null</code> when valid.
   * @throws IOException  If a file cannot be read
   * @throws SAXException If the schema cannot be loaded
   */
  public static String validateXmlFileWithSchema(InputStream in, String schemaPath, LSResourceResolver resolver)
      throws IOException, SAXException {
    return join(validateXmlFileWithSchemaReturnErrors(in, schemaPath, resolver));
  }

  /**
   * @param in The XML
   * @return the well-formedness errors (empty when well formed).
   * @throws IOException  If it cannot be read
   * @throws SAXException If no parser can be made
   */
  public static List<String> validateWellFormednessReturnErrors(InputStream in) throws IOException, SAXException {
    List<String> errors = new ArrayList<>();
    try {
      parse(in, new DefaultHandler(), errors, null);
    } catch (FoundationException ex) {
      if (errors.isEmpty()) errors.add(ex.getMessage());
    }
    return errors;
  }

  /**
   * @param doc   The DOM document
   * @param xpath The XPath expression
   * @return the string value of the expression.
   * @throws IOException If the expression is invalid
   */
  public static String evalXPath(Document doc, String xpath) throws IOException {
    try {
      return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
    } catch (XPathExpressionException ex) {
      throw new IOException("Invalid XPath " + xpath + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * @param xml        The XML text
   * @param schematron The Schematron schema
   * @return the failed asserts and reports, one a line, or <code>null</code> when valid.
   * @throws IOException          If the schema cannot be read
   * @throws TransformerException If the schema cannot be compiled or the XML validated
   */
  public static String validateXmlFileWithSchematron(String xml, InputStream schematron)
      throws IOException, TransformerException {
    return schematron(new StreamSource(new StringReader(xml)), new StreamSource(schematron));
  }

  /**
   * @param in             The XML
   * @param schematronPath The path of the Schematron schema
   * @return the failed asserts and reports, one a line, or <code>null</code> when valid.
   * @throws IOException          If the schema cannot be read
   * @throws TransformerException If the schema cannot be compiled or the XML validated
   */
  public static String validateXmlFileWithSchematron(InputStream in, String schematronPath)
      throws IOException, TransformerException {
    URL schema = toURL(schematronPath);
    try (InputStream sch = schema.openStream()) {
      return schematron(new StreamSource(in), new StreamSource(sch, schema.toString()));
    }
  }

  private static String schematron(Source xml, Source schema) throws TransformerException {
    try {
      List<String> errors = new ArrayList<>();
      SchematronResult result = Schematron.newValidator(schema).validate(xml, null);
      for (AssertOrReport a : result.toSchematronOutput().getFailedAsserts()) errors.add(a.toMessageString());
      return join(errors);
    } catch (SchematronException ex) {
      throw new TransformerException(ex.getMessage(), ex);
    }
  }

  private static URL toURL(String path) throws IOException {
    if (path.startsWith(CLASSPATH_SCHEME)) {
      URL url = XMLHelpers.class.getResource("/" + path.substring(CLASSPATH_SCHEME.length()));
      if (url == null) throw new IOException("Schema not found: " + path);
      return url;
    }
    return new File(path).toURI().toURL();
  }

  private static String join(List<String> errors) {
    return errors.isEmpty() ? null : String.join("\n", errors);
  }

  /** Collects warnings and errors as messages; fatal errors are thrown. */
  private static final class Collector implements ErrorHandler {
    private final List<String> _errors;

    Collector(List<String> errors) {
      this._errors = errors;
    }

    private void add(String level, SAXParseException ex) {
      this._errors.add(level + " at line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex.getMessage());
    }

    @Override
    public void warning(SAXParseException ex) {
      add("Warning", ex);
    }

    @Override
    public void error(SAXParseException ex) {
      add("Error", ex);
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
      add("Fatal error", ex);
      throw ex;
    }
  }

}
