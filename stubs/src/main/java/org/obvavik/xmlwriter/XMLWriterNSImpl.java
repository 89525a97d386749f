// Stands in for the XML writer library that cannot be had: a small replacement written from its
// callers in this project.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A namespace-aware XML writer, writing to a {@link Writer}.
 *
 * <p>Prefix mappings are declared on the next opened element and stay in scope until it is closed.
 * A namespace URI without a mapping is declared where it is used (as the default namespace for an
 * element, under a new prefix for an attribute).
 */
public class XMLWriterNSImpl extends XMLWriterImpl {

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  /** Mappings waiting for the next opened element: prefix to URI. */
  private final Map<String, String> pending = new LinkedHashMap<>();

  /** Mappings in scope: prefix to URI ("" is the default namespace). Never changed in place once shared. */
  private Map<String, String> bindings = Collections.emptyMap();

  /** The mappings in scope outside each open element. */
  private final Deque<Map<String, String>> outer = new ArrayDeque<>();

  /**
   * Creates a writer that does not indent.
   */
  public XMLWriterNSImpl(Writer writer) {
    super(writer, false);
  }

  /**
   * @param writer where the XML goes
   * @param indent whether to indent the output
   */
  public XMLWriterNSImpl(Writer writer, boolean indent) {
    super(writer, indent);
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.pending.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
  }

  /**
   * Opens an element in no namespace.
   */
  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    openElement(null, name, hasChildren);
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) throws IOException {
    String ns = uri == null ? "" : uri;
    Map<String, String> declared = new LinkedHashMap<>(this.pending);
    this.pending.clear();
    Map<String, String> scope = this.bindings;
    if (!declared.isEmpty()) {
      scope = new HashMap<>(scope);
      scope.putAll(declared);
    }
    String prefix;
    if (ns.equals(scope.getOrDefault("", ""))) {
      prefix = "";
    } else {
      prefix = findPrefix(scope, ns, false);
      if (prefix == null) {
        // No namespace under a default namespace, or an unmapped URI: (re)declare the default one
        prefix = "";
        declared.put("", ns);
        scope = new HashMap<>(scope);
        scope.put("", ns);
      }
    }
    startElement(prefix.isEmpty() ? name : prefix + ":" + name, hasChildren);
    this.outer.push(this.bindings);
    this.bindings = scope;
    for (Map.Entry<String, String> d : declared.entrySet()) {
      writeAttribute(d.getKey().isEmpty() ? "xmlns" : "xmlns:" + d.getKey(), d.getValue());
    }
  }

  @Override
  public void attribute(String uri, String name, String value) throws IOException {
    if (uri == null || uri.isEmpty()) {
      writeAttribute(name, value);
      return;
    }
    String prefix = XML_NS.equals(uri) ? "xml" : findPrefix(this.bindings, uri, true);
    if (prefix == null) {
      int n = 0;
      while (this.bindings.containsKey("ns" + n)) n++;
      prefix = "ns" + n;
      writeAttribute("xmlns:" + prefix, uri);
      Map<String, String> scope = new HashMap<>(this.bindings);
      scope.put(prefix, uri);
      this.bindings = scope;
    }
    writeAttribute(prefix + ":" + name, value);
  }

  @Override
  public void closeElement() throws IOException {
    super.closeElement();
    this.bindings = this.outer.pop();
  }

  /**
   * @return a prefix mapped to the URI in the scope, or <code>null</code>
   */
  private static String findPrefix(Map<String, String> scope, String uri, boolean attribute) {
    if (uri.isEmpty()) return null;
    for (Map.Entry<String, String> b : scope.entrySet()) {
      if (uri.equals(b.getValue()) && !(attribute && b.getKey().isEmpty())) return b.getKey();
    }
    return null;
  }

}
