package com.obvavik.base.web;

import java.beans.Introspector;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.obvavik.db.model.Content;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Builds an XML document from the objects a servlet adds and transforms it with an XSL template
 * found by its {@link XTemplateLoader}.
 *
 * <p>The document is <code>&lt;root&gt;</code> with one element per object added, named as given:
 * <ul>
 *   <li>text, numbers, booleans and dates are the text of the element;</li>
 *   <li>an iterator, iterable or array gives one child per item, named after the item's class
 *   (or its node name);</li>
 *   <li>an {@link XTemplateNode} gives its element, attributes, object and children;</li>
 *   <li>any other object (a database object) gives one child element per simple property
 *   (<code>getName()</code> gives <code>&lt;name&gt;</code>), then one per related object named in
 *   its include path: <code>"Member | Contents | GroupsForXLink/Group"</code>, where
 *   <code>[$n]</code> after a name passes the n-th predicate to the getter. Passwords are never
 *   written, email addresses only after {@link #setIncludeEmail(boolean)}.</li>
 * </ul>
 */
public final class XTemplate {

  /** The loader, may be <code>null</code>. */
  private XTemplateLoader _loader;

  /** The writer given to the constructor, may be <code>null</code>. */
  private final Writer _out;

  /** The objects, in the order added. */
  private final List<Entry> _objects = new ArrayList<>();

  /** The XSL parameters. */
  private final Map<String, Object> _parameters = new LinkedHashMap<>();

  /** Whether email addresses of objects are written. */
  private boolean _includeEmail = false;

  /**
   * @param loader The template loader
   */
  public XTemplate(XTemplateLoader loader) {
    this._loader = loader;
    this._out = null;
  }

  /**
   * Creates a template whose loader is set later with {@link #setLoader(XTemplateLoader)}.
   *
   * @param req The HTTP request
   */
  public XTemplate(HttpServletRequest req) {
    this._loader = null;
    this._out = null;
  }

  /**
   * Creates a template writing its result to the writer given.
   *
   * @param out    Where the result goes
   * @param loader The template loader (<code>null</code> to output the XML as is)
   */
  public XTemplate(PrintWriter out, XTemplateLoader loader) {
    this._out = out;
    this._loader = loader;
  }

  /** @param loader The template loader */
  public void setLoader(XTemplateLoader loader) {
    this._loader = loader;
  }

  /** @param include <code>true</code> to write the email addresses of objects */
  public void setIncludeEmail(boolean include) {
    this._includeEmail = include;
  }

  /**
   * @param name  The element name
   * @param value The value
   */
  public void addObject(String name, Object value) {
    addObject(name, value, null, null, true);
  }

  /**
   * @param name    The element name
   * @param value   The value
   * @param include The related objects to include
   */
  public void addObject(String name, Object value, String include) {
    addObject(name, value, include, null, true);
  }

  /**
   * @param name     The element name
   * @param value    The value
   * @param include  The related objects to include
   * @param makeSafe <code>false</code> to write the data of XML contents as XML
   */
  public void addObject(String name, Object value, String include, boolean makeSafe) {
    addObject(name, value, include, null, makeSafe);
  }

  /**
   * @param name       The element name
   * @param value      The value
   * @param include    The related objects to include
   * @param predicates The predicates referred to as <code>$1</code>, <code>$2</code>... in the path
   * @param makeSafe   <code>false</code> to write the data of XML contents as XML
   */
  public void addObject(String name, Object value, String include, Object[] predicates, boolean makeSafe) {
    this._objects.add(new Entry(name, value, Path.parse(include), predicates, makeSafe));
  }

  /**
   * @param name  The XSL parameter name
   * @param value The value (a string or a DOM node)
   */
  public void addParameter(String name, Object value) {
    this._parameters.put(name, value);
  }

  /**
   * Adds each request parameter (first value) as an XSL parameter.
   *
   * @param req The HTTP request
   */
  public void addXslParameters(HttpServletRequest req) {
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String n = names.nextElement();
      addParameter(n, req.getParameter(n));
    }
  }

  /**
   * Adds the values of the web transaction as a <code>transaction</code> element.
   *
   * @param wtr The web transaction
   */
  public void addTransaction(WebTransaction wtr) {
    XTemplateNode node = new XTemplateNode();
    node.setName("transaction");
    for (Map.Entry<String, Object> e : new TreeMap<>(wtr.values()).entrySet()) {
      XTemplateNode child = new XTemplateNode();
      child.setName(e.getKey());
      child.setObject(e.getValue());
      node.addChild(child);
    }
    addObject("transaction", node);
  }

  /**
   * Transforms with the default template of the loader, or outputs the XML if there is none.
   *
   * @throws IOException If the template cannot be applied or the output written
   */
  public void resolve() throws IOException {
    resolve(this._loader != null ? this._loader.getDefaultTemplateDoc() : null);
  }

  /**
   * @param doc The template (<code>null</code> to output the XML)
   *
   * @throws IOException If the template cannot be applied or the output written
   */
  public void resolve(XTemplateDoc doc) throws IOException {
    transform(doc, null);
  }

  /**
   * @param doc     The template
   * @param content XML content added at the end of the document
   *
   * @throws IOException If the template cannot be applied or the output written
   */
  public void resolve(XTemplateDoc doc, Reader content) throws IOException {
    StringWriter w = new StringWriter();
    char[] buf = new char[4096];
    for (int n = content.read(buf); n >= 0; n = content.read(buf)) w.write(buf, 0, n);
    transform(doc, w.toString());
  }

  /**
   * @param doc     The template
   * @param content XML content added at the end of the document
   *
   * @throws IOException If the template cannot be applied or the output written
   */
  public void resolve(XTemplateDoc doc, StringBuffer content) throws IOException {
    transform(doc, content.toString());
  }

  private String toXML(String extra) throws IOException {
    StringWriter w = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(w);
    xml.openElement("root", true);
    for (Entry e : this._objects) {
      write(xml, e.name, e.value, e.path, e);
    }
    if (extra != null) xml.writeXML(stripDeclaration(extra));
    xml.closeElement();
    xml.flush();
    return w.toString();
  }

  private void transform(XTemplateDoc doc, String extra) throws IOException {
    String source = toXML(extra);
    Writer out = this._out != null ? this._out : this._loader != null ? this._loader.getWriter() : null;
    if (out == null) throw new XTemplateException("No writer for the template output");
    if (doc == null) {
      out.write(source);
      out.flush();
      return;
    }
    if (this._loader == null) throw new XTemplateException("No loader for template " + doc);
    Templates templates = this._loader.getTemplateDoc(doc);
    if (templates == null) throw new XTemplateException("Template not found: " + doc);
    try {
      Transformer t = templates.newTransformer();
      // Inside a layout page the view is written as XML, so that the page includes it
      if (this._loader.isLayoutContent()) t.setOutputProperty(OutputKeys.METHOD, "xml");
      for (Map.Entry<String, Object> p : this._parameters.entrySet()) {
        if (p.getValue() != null) t.setParameter(p.getKey(), p.getValue());
      }
      t.transform(new StreamSource(new StringReader(source)), new StreamResult(out));
      out.flush();
    } catch (TransformerException ex) {
      throw new XTemplateException("Unable to apply template " + doc + ": " + ex.getMessage(), ex);
    }
  }

  private static String stripDeclaration(String xml) {
    String s = xml.trim();
    if (s.startsWith("<?xml")) {
      int end = s.indexOf("?>");
      if (end > 0) return s.substring(end + 2);
    }
    return s;
  }

  // Serialisation ------------------------------------------------------------------------------

  private void write(XMLWriter xml, String name, Object value, Path path, Entry entry) throws IOException {
    if (value == null) {
      xml.emptyElement(name);
    } else if (value instanceof XTemplateNode) {
      writeNode(xml, name, (XTemplateNode) value, entry);
    } else if (isSimple(value)) {
      xml.openElement(name, false);
      writeText(xml, value, entry.makeSafe);
      xml.closeElement();
    } else if (isCollection(value)) {
      xml.openElement(name, true);
      for (Iterator<?> i = toIterator(value); i.hasNext();) {
        Object item = i.next();
        write(xml, itemName(item), item, path, entry);
      }
      xml.closeElement();
    } else {
      xml.openElement(name, true);
      writeBean(xml, value, path, entry);
      xml.closeElement();
    }
  }

  private void writeNode(XMLWriter xml, String name, XTemplateNode node, Entry entry) throws IOException {
    xml.openElement(node.getName() != null ? node.getName() : name, true);
    for (Map.Entry<String, String> a : node.getAttributes().entrySet()) {
      if (a.getValue() != null) xml.attribute(a.getKey(), a.getValue());
    }
    Object o = node.getObject();
    if (o != null && isSimple(o)) {
      writeText(xml, o, node.isMakeSafe());
    } else if (o != null) {
      Entry sub = new Entry(null, o, Path.parse(node.getXpath()), entry.predicates, node.isMakeSafe());
      if (isCollection(o)) {
        for (Iterator<?> i = toIterator(o); i.hasNext();) {
          Object item = i.next();
          write(xml, itemName(item), item, sub.path, sub);
        }
      } else {
        writeBean(xml, o, sub.path, sub);
      }
    }
    for (XTemplateNode child : node.getChildren()) {
      writeNode(xml, "node", child, entry);
    }
    xml.closeElement();
  }

  private void writeBean(XMLWriter xml, Object bean, Path path, Entry entry) throws IOException {
    xml.attribute("type", bean.getClass().getSimpleName());
    Map<String, Object> props = new TreeMap<>();
    for (Method m : bean.getClass().getMethods()) {
      String prop = simpleProperty(m);
      if (prop == null) continue;
      if ("password".equalsIgnoreCase(prop)) continue;
      if (!this._includeEmail && prop.toLowerCase().contains("email")) continue;
      try {
        props.put(prop, m.invoke(bean));
      } catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
        // a property that cannot be read is left out
      }
    }
    for (Map.Entry<String, Object> p : props.entrySet()) {
      if (p.getValue() == null) continue;
      xml.openElement(p.getKey(), false);
      writeText(xml, p.getValue(), entry.makeSafe || !isXMLData(bean, p.getKey()));
      xml.closeElement();
    }
    for (Path child : path.children.values()) {
      Object related = related(bean, child, entry.predicates);
      write(xml, Introspector.decapitalize(child.name), related, child, entry);
    }
  }

  private static Object related(Object bean, Path path, Object[] predicates) throws XTemplateException {
    String getter = "get" + Character.toUpperCase(path.name.charAt(0)) + path.name.substring(1);
    try {
      if (path.predicate > 0) {
        if (predicates == null || predicates.length < path.predicate)
          throw new XTemplateException("No predicate $" + path.predicate + " for " + path.name);
        Object p = predicates[path.predicate - 1];
        for (Method m : bean.getClass().getMethods()) {
          if (m.getName().equalsIgnoreCase(getter) && m.getParameterCount() == 1
              && (p == null || MethodType.methodType(m.getParameterTypes()[0]).wrap().returnType().isInstance(p))) {
            return m.invoke(bean, p);
          }
        }
        throw new XTemplateException("No property " + path.name + " with predicate on " + bean.getClass().getSimpleName());
      }
      return bean.getClass().getMethod(getter).invoke(bean);
    } catch (NoSuchMethodException ex) {
      throw new XTemplateException("No property " + path.name + " on " + bean.getClass().getSimpleName(), ex);
    } catch (IllegalAccessException | InvocationTargetException ex) {
      throw new XTemplateException("Unable to read " + path.name + " of " + bean.getClass().getSimpleName(), ex);
    }
  }

  private static String simpleProperty(Method m) {
    if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) return null;
    Class<?> t = m.getReturnType();
    if (!(t.isPrimitive() && t != void.class) && !isSimpleType(t)) return null;
    String n = m.getName();
    if (n.startsWith("get") && n.length() > 3 && !n.equals("getClass")) return Introspector.decapitalize(n.substring(3));
    if (n.startsWith("is") && n.length() > 2 && (t == boolean.class || t == Boolean.class))
      return Introspector.decapitalize(n.substring(2));
    return null;
  }

  /** @return whether the property is the data of an XML content (written as XML when the caller asks for raw content). */
  private static boolean isXMLData(Object bean, String prop) {
    String type = bean instanceof Content && "data".equals(prop) ? ((Content) bean).getType() : null;
    return type != null && (type.endsWith("/xml") || type.endsWith("+xml"));
  }

  private static boolean isSimpleType(Class<?> t) {
    return CharSequence.class.isAssignableFrom(t) || Number.class.isAssignableFrom(t) || t == Boolean.class
        || t == Character.class || Date.class.isAssignableFrom(t) || t.isEnum();
  }

  private static boolean isSimple(Object o) {
    return isSimpleType(o.getClass());
  }

  private static boolean isCollection(Object o) {
    return o instanceof Iterator || o instanceof Iterable || o instanceof Object[];
  }

  private static Iterator<?> toIterator(Object o) {
    if (o instanceof Iterator) return (Iterator<?>) o;
    if (o instanceof Iterable) return ((Iterable<?>) o).iterator();
    return Arrays.asList((Object[]) o).iterator();
  }

  private static String itemName(Object item) {
    if (item instanceof XTemplateNode) {
      XTemplateNode n = (XTemplateNode) item;
      if (n.getName() != null) return n.getName();
      if (n.getObject() != null && !isSimple(n.getObject())) return itemName(n.getObject());
      return "node";
    }
    if (item == null || isSimple(item)) return "item";
    return Introspector.decapitalize(item.getClass().getSimpleName());
  }

  private static void writeText(XMLWriter xml, Object value, boolean makeSafe) throws IOException {
    String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format((Date) value)
        : value.toString();
    if (makeSafe) xml.writeText(text);
    else xml.writeXML(text);
  }

  /** An object added. */
  private static final class Entry {
    final String name;
    final Object value;
    final Path path;
    final Object[] predicates;
    final boolean makeSafe;

    Entry(String name, Object value, Path path, Object[] predicates, boolean makeSafe) {
      this.name = name;
      this.value = value;
      this.path = path;
      this.predicates = predicates;
      this.makeSafe = makeSafe;
    }
  }

  /** A tree of related-object names parsed from an include path. */
  private static final class Path {
    final String name;
    final int predicate;
    final Map<String, Path> children = new LinkedHashMap<>();

    Path(String name, int predicate) {
      this.name = name;
      this.predicate = predicate;
    }

    static Path parse(String include) {
      Path root = new Path(null, 0);
      if (include == null) return root;
      for (String branch : include.split("\\|")) {
        Path current = root;
        for (String step : branch.trim().split("/")) {
          step = step.trim();
          if (step.isEmpty()) continue;
          int predicate = 0;
          int bracket = step.indexOf("[$");
          if (bracket > 0 && step.endsWith("]")) {
            predicate = Integer.parseInt(step.substring(bracket + 2, step.length() - 1));
            step = step.substring(0, bracket);
          }
          String key = step + "#" + predicate;
          Path next = current.children.get(key);
          if (next == null) {
            next = new Path(step, predicate);
            current.children.put(key, next);
          }
          current = next;
        }
      }
      return root;
    }
  }

}
