package com.obvavik.layout.utils;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.layout.LayoutException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.tree.TreeFormat;
import org.weborganic.tree.TreeGenerator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to create tree generators.
 *
 * <p>It also provides a SAX handler to inspect a tree configuration and collect the tree definitions it contains.
 *
 */
public final class UITreeConfig extends DefaultHandler {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UITreeConfig.class);

  /**
   * Factory used to create the SAX parsers.
   */
  private static SAXParserFactory factory;

  /**
   * Prevent instantiation of this class.
   */
  private UITreeConfig() {
  }

  /**
   * Parse the specified tree configuration to find definitions.
   *
   * @param xml  The tree configuration file.
   * @param defs The map of definitions.
   *
   * @throws TreeConfigException Thrown if any problem occurred during the parsing of the file.
   */
  public static void parse(File xml, Map<String, String> defs) throws TreeConfigException {
    // The factory is created on the first call and reused by every later parse.
    try {
      if (factory == null) {
        initFactory();
      }
      // create the XMLReader
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // set handler
      reader.setContentHandler(new DefinitionsHandler(defs));
      // Registered before parse() so that messages from the validating parser reach this handler.
      reader.setErrorHandler(new UIErrorHandler());
      // parse
      reader.parse(new InputSource(xml.toURI().toString()));

    } catch (IOException ex) {
      // All three parser failures become the same TreeConfigException, with the original cause
      // kept.
      throw new TreeConfigException("Unable to load the tree configuration", ex);

    } catch (SAXException ex) {
      throw new TreeConfigException("Unable to load the tree configuration", ex);

    } catch (ParserConfigurationException ex) {
      throw new TreeConfigException("Unable to load the tree configuration", ex);
    }
  }

  /**
   * Create a tree generator.
   *
   * <p>The tree configuration use the tree syntax.
   *
   * @param defs The "tree-def" elements.
   * @return The tree generator.
   */
  public static TreeGenerator newGenerator(Collection<String> defs) {
    StringBuilder xml = new StringBuilder();
    // The definitions are wrapped in a tree-config root that declares the default and "ps"
    // namespaces, so each definition string can use those prefixes without declaring them. Each
    // string is appended as it is and must be well-formed XML. An empty collection gives an empty
    // tree-config.
    xml.append("<tree-config xmlns=\"http://weborganic.org/ns/tree/xml\"")
       .append(" xmlns:ps=\"http://www.obvavik.com/editing/2.0\">");
    for (String def : defs) {
      xml.append(def);
    }
    xml.append("</tree-config>");
    Source config = new StreamSource(new StringReader(xml.toString()));
    return new TreeGenerator(config, TreeFormat.CONCISE);
  }

  /**
   * Initialise the factory.
   *
   * @throws SAXNotRecognizedException If a feature is not recognised by the factory.
   * @throws SAXNotSupportedException If a feature is not supported by the factory.
   * @throws ParserConfigurationException If the factory cannot be configured.
   */
  private static void initFactory()
      throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(true);
    f.setNamespaceAware(true);
    // Validation is turned on both as a factory setting and as a SAX feature.
    f.setFeature("http://xml.org/sax/features/validation", true);
    f.setFeature("http://xml.org/sax/features/namespaces", true);
    // With namespace-prefixes off, xmlns declarations are not reported as attributes, so they are
    // never copied into the definitions.
    f.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
    factory = f;
  }

  /**
   * Collects the tree definitions as strings.
   */
  private static class DefinitionsHandler extends DefaultHandler {

    /**
     * The definitions created.
     */
    private final Map<String, String> definitions;

    /**
     * The XML writer to generated the string definition.
     */
    private transient XMLWriter xml = null;

    /**
     * The string writer.
     */
    private transient Writer writer = null;

    /**
     * The current ID.
     */
    private transient String definitionId = null;

    /**
     * The element stack.
     */
    private final Stack<String> elements = new Stack<String>();

    /**
     * Creates a new handler to collect definitions.
     */
    public DefinitionsHandler(Map<String, String> defs) {
      this.definitions = defs;
    }

    /**
     * Only a tree-def whose parent is tree-config starts a new definition. Every other element
     * except tree-config is written into the current definition, including any nested tree-def.
     * The tree-config element itself is never written.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
      if (!"tree-config".equals(localName)) {
        if ("tree-def".equals(localName) && !this.elements.isEmpty() && "tree-config".equals(this.elements.peek())) {
          this.definitionId = attributes.getValue("id");
          this.writer = new StringWriter();
          this.xml = new XMLWriterImpl(this.writer);
        }
        try {
          this.xml.openElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes are written by local name, so their prefixes are dropped; for example,
            // ps:role is written as role.
            this.xml.attribute(attributes.getLocalName(i), attributes.getValue(i));
          }
        } catch (IOException ex) {
          handle(ex);
        }
      }
      // The push comes after the check above, so peek() there returns the parent of the current
      // element.
      this.elements.push(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        // Text outside a definition is ignored.
        if (this.xml != null) {
          this.xml.writeText(ch, start, length);
        }
      } catch (IOException ex) {
        handle(ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
      // Check the definitions
      this.elements.pop();
      // The element was popped first, so peek() below returns the parent, mirroring startElement.
      if (!"tree-config".equals(localName)) {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          handle(ex);
        }
        if ("tree-def".equals(localName) && !this.elements.isEmpty() && "tree-config".equals(this.elements.peek())) {
          // Definitions are keyed by their id attribute. A repeated id replaces the earlier
          // definition, and a missing id gives a null key.
          this.definitions.put(this.definitionId, this.writer.toString());
          this.definitionId = null;
          // Cleared so that text between definitions is not written.
          this.xml = null;
          this.writer = null;
        }
      }
    }

    /**
     * Rethrowing as SAXException stops the parse, and parse() then reports it as a
     * TreeConfigException.
     */
    private void handle(IOException ex) throws SAXException {
      LOGGER.error("Failed to write Tree Config XML", ex);
      throw new SAXException("Failed to write Tree Config XML", ex);
    }
  }

  /**
   * An exception thrown when the tree configuration cannot be loaded.
   */
  public static class TreeConfigException extends LayoutException {

    /**
     * As per <code>Serializable</code>.
     */
    private static final long serialVersionUID = 6384411742451089223L;

    /**
     * Create a new tree configuration exception.
     *
     * @param message The message
     * @param cause   The original cause.
     */
    public TreeConfigException(String message, Exception cause) {
      super(message, cause);
    }
  }

}
