package com.obvavik.layout;

import com.obvavik.common.xml.XMLUtils;
import com.obvavik.layout.content.UIProcessResult;
import com.obvavik.layout.core.UIBlock;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.utils.UIXMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.obvavik.furi.Parameters;

/**
 * Helper class to print XML required elements for Composite XML files.
 *
 */
public final class UIPrinterXML{

  /**
   * The writer where all the text is printed.
   */
  private final PrintWriter _out;

  /**
   * Constructor with a specific output as a writer.
   *
   * @param out The output as a writer.
   */
  public UIPrinterXML(Writer out) {
    // Output goes through this PrintWriter, so callers must flush before reading the underlying
    // writer.
    this._out = new PrintWriter(out);
  }

  /**
   * Constructor with a specific output.
   *
   * @param out The output.
   */
  public UIPrinterXML(PrintWriter out) {
    this._out = out;
  }

  /**
   * Prints the XML declaration.
   */
  public void printXMLDeclaration() {
    // No newline is written after the declaration.
    this._out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
  }

  /**
   * Prints the XML element for the composite.
   *
   * @param component The component type.
   */
  public void printComponentStart(UIComponent component) {
    // The element name and id use the type exactly as printed, unlike the content element, which
    // lower-cases it.
    this._out.write('<'+component.type().toString()+" id=\""+component.type()+'-'+component.style()+"\">");
  }
  /**
   * Prints the composite header element.
   *
   * @param properties The properties to print.
   */
  public void printHeader(UICompositeProperties properties) {
    this._out.write("<header>"+properties.toXML()+"</header>");
  }

  /**
   * Prints the XML close element for the composite.
   *
   * @param component The component type.
   */
  public void printComponentEnd(UIComponent component) {
    this._out.write("</"+component.type()+'>');
  }

  /**
   * Prints the environment variable if any.
   *
   * @param parameters
   *          the parameters to save; if <code>null</code> or empty, does nothing.
   */
  public void printEnvironment(Parameters parameters) {
    if (parameters != null && !parameters.names().isEmpty()) {
      this._out.println("<env>");
      // A HashMap does not keep parameter order. Each name holds only the single value returned by
      // getValue.
      Map<String, String> map = new HashMap<String, String>();
      for (String name : parameters.names()) {
        map.put(name, parameters.getValue(name));
      }
      this._out.println(UIXMLUtils.toXML(map));
      this._out.println("</env>");
    }
  }

  /**
   * Prints the composite navigation element.
   *
   * @param navigation
   *          The navigation to print.
   */
  public void printNavigation(UINavigation<?> navigation) {
    navigation.toXML(this._out);
  }

  /**
   * Prints the XML start element for the composite content.
   *
   * @param component The component to process.
   * @param url    The mapped url.
   * @param display Whether the content should be displayed.
   * @param status The processing status.
   */
  public void printContentStart(UIComponent component, String url, boolean display, UIProcessResult.Status status) {
    this._out.print("<content type=\""+component.type().toString().toLowerCase(Locale.ROOT)+'\"');
    this._out.print(" id=\""+component.style()+"\" componentid=\""+component.getId()+'\"');
    // the status
    this._out.print(" status=\""+status.toString().toLowerCase(Locale.ROOT)+'\"');
    // whether this content will be displayed
    this._out.print(" display=\""+display+'\"');
    // After attribute escaping, double quotes are turned into &quot; so a value cannot end the
    // quoted attribute early.
    if (url != null) this._out.print(" href=\""+XMLUtils.escapeAttValue(url).replaceAll("\"", "&quot;")+'\"');
    if (component instanceof UIBlock) {
      String title = ((UIBlock) component).title();
      if (title != null) this._out.print(" title=\""+XMLUtils.escapeAttValue(title).replaceAll("\"", "&quot;")+'\"');
    }
    this._out.println(" has-group=\""+component.isGroupSpecific()+"\">");
  }

  /**
   * Flush the underlying stream.
   */
  public void flush() {
    this._out.flush();
  }

  /**
   * Returns the navigation section as XML.
   *
   * @param navigation The navigation.
   *
   * @return the XML fragment.
   */
  public static String toXML(UINavigation<?> navigation) {
    StringWriter x = new StringWriter();
    UIPrinterXML xml = new UIPrinterXML(x);
    xml.printNavigation(navigation);
    // The flush is needed; without it, text still buffered in the PrintWriter would be missing
    // from the returned string.
    xml.flush();
    return x.toString();
  }

}
