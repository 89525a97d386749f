/*
 * Writes a UTF-8 Schematron file from a ReportDataModel, so that other documents can be checked
 * against what the report found. transform writes the path pattern and the document and fragment
 * label patterns itself. It then calls addContentLabelRules once for inline labels and once for
 * block labels, and finally addAttributesValueRules. The log stream comes from setLog, or from
 * System.err when transform finds it null.
 */
package com.obvavik.xml.usage.v2.transformer;

import com.obvavik.common.xml.XMLUtils;
import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.model.CompositeOccurrenceItem;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.DataTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A transformer creating a Schematron specifying the paths, labels and attribute values found in the page structure.
 *
 */
public class DataToSchematronTransformer implements DataTransformer<ReportDataModel> {

  /**
   * Standard error when setLog was never called.
   */
  private java.io.PrintStream log;

  /**
   * Creates a Schematron for the specified report
   *
   * @param report The data report
   * @param outcome The outcome file
   *
   */
  @Override
  public void transform(ReportDataModel report, File outcome) throws XMLStreamException, IOException {
    // The fallback is stored in the field, so later calls keep using System.err until setLog
    // replaces it.
    if (this.log == null) this.log = System.err;
    this.log.println("Started the Schematron creation.");

    FileOutputStream fos = null;
    try {
      // Any existing file at outcome is overwritten.
      fos = new FileOutputStream(outcome);
      OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      writer.write("<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\">\n");
      writer.write("  <sch:title>Schema of paths found in sample documents</sch:title>\n");
      writer.write("  <sch:pattern name=\"Existing Paths\">\n");

      // Each recorded path becomes a rule whose assert always passes, so elements at known paths
      // produce no error. Keys containing "/@" are attribute paths and get no rule.
      for (String fullPath : report.getXpaths().getKeys()) {
        if (fullPath.indexOf("/@") != -1) continue;
        writer.write("    <sch:rule context=\"");
        writer.write(fullPath);
        writer.write("\"><sch:assert test=\"true()\" /></sch:rule>\n");
      }

      // Schematron fires only the first matching rule in a pattern for each node, so this
      // catch-all reports only elements that matched none of the path rules above.
      writer.write("    <sch:rule context=\"*\">");
      writer.write("<sch:assert test=\"false()\">The element <sch:name /> was not used in other documents</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");

      // Builds a filter that keeps only unknown labels: with known labels a and b it gives
      // tokenize(., ',')[. != 'a'][. != 'b'], and empty() passes only when no token is left. With
      // no known labels, every label fails.
      StringBuilder temp = new StringBuilder("tokenize(., ',')");
      for (String label : report.getDocumentLabels().getKeys()) {
        temp.append("[. != '").append(label).append("']");
      }
      writer.write("  <sch:pattern name=\"Document labels\">\n");
      writer.write("    <sch:rule context=\"/document/documentinfo/uri/labels\"><sch:assert test=\"empty(");
      writer.write(temp.toString());
      writer.write(")\">The document has at least one label not used in other documents: '<sch:value-of select=\"string-join(");
      writer.write(temp.toString());
      writer.write(", ', ')\" />'</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");

      // Same construction as for document labels, rebuilt from the fragment label keys.
      temp = new StringBuilder("tokenize(., ',')");
      for (String label : report.getFragmentLabels().getKeys()) {
        temp.append("[. != '").append(label).append("']");
      }
      writer.write("  <sch:pattern name=\"Fragment labels\">\n");
      writer.write("    <sch:rule context=\"/document/fragmentinfo/locator/labels\"><sch:assert test=\"empty(");
      writer.write(temp.toString());
      writer.write(")\">The fragment <sch:value-of select=\"../@fragment\" /> has at least one fragment label not used in other documents: '<sch:value-of select=\"string-join(");
      writer.write(temp.toString());
      writer.write(", ', ')\" />'</sch:assert></sch:rule>\n");
      writer.write("  </sch:pattern>\n");

      addContentLabelRules(writer, "inline", report.getInlineLabels().getKeys());
      addContentLabelRules(writer, "block", report.getBlockLabels().getKeys());
      addAttributesValueRules(writer, report);

      writer.write("</sch:schema>");
      // Closing the writer flushes its encoded buffer into fos. The finally block then closes fos
      // again and ignores any error, including the NullPointerException raised when fos was never
      // opened.
      writer.close();

    } catch (IOException ex) {
      throw new XMLToolsException("An error occurred when saving usage schema file "+outcome.getName()+": " + ex.getMessage(), ex);
    } finally {
      try { fos.close(); } catch (Exception ex) { }
    }
  }

  /**
   * Adds rules to check that a content label is part of another document.
   *
   * @param writer the writer.
   * @param type  type of label
   * @param labels the list of content labels
   *
   * @throws IOException
   */
  public void addContentLabelRules(Writer writer, String type, Collection<String> labels) throws IOException {

    // With no labels, no pattern is written, so elements of this type are not checked at all.
    if (labels.isEmpty()) return;

    writer.write("  <sch:pattern name=\"Content ");
    writer.write(type);
    writer.write(" labels\">\n");
    writer.write("    <sch:rule context=\"");
    writer.write(type);
    writer.write("\"><sch:assert test=\"");
    // Maps each label name to every nesting recorded for it. A name is added to the assert's
    // or-chain only the first time it appears, so each name is tested once.
    Map<String, List<String>> nestings = new HashMap<>();
    boolean first = true;
    for (String details : labels) {
      // Splits one recorded entry, for example "note,para,list", into the name "note" and the
      // nesting "para > list".
      String[] label = getLabelDetails(details);
      List<String> nests = nestings.get(label[0]);
      if (nests == null) {
        if (!first) {
          writer.write(" or ");
        }
        writer.write("@label = '");
        writer.write(label[0]);
        writer.write("'");
        nests = new ArrayList<>();
        first = false;
      }

      nests.add(label[1]);
      // Putting the list back is needed only when it was just created, and is harmless otherwise.
      nestings.put(label[0], nests);
    }
    writer.write("\">The ");
    writer.write(type);
    writer.write(" label '<sch:value-of select=\"@label\" />' was not used in other documents</sch:assert></sch:rule>\n");
    writer.write("  </sch:pattern>\n");

    writer.write("  <sch:pattern name=\"Content ");
    writer.write(type);
    writer.write(" labels nesting\">\n");

    // HashMap order decides the rule order. Each label gets one rule whose assert accepts any
    // recorded nesting. An entry without a comma gives the nesting "", which matches an element
    // with no labelled block or inline ancestor.
    for (String label : nestings.keySet()) {
      writer.write("    <sch:rule context=\"");
      writer.write(type);
      writer.write("[@label = '");
      writer.write(label);
      writer.write("']\"><sch:assert test=\"");

      first = true;
      for (String nesting : nestings.get(label)) {
        if (!first) {
          writer.write(" or ");
        }
        writer.write("string-join((ancestor::block/@label | ancestor::inline/@label), ' > ') = '");
        writer.write(nesting);
        writer.write("'");
        first = false;
      }
      writer.write("\">The ");
      writer.write(type);
      writer.write(" label <sch:value-of select=\"@label\" /> was not used in the following nesting in other documents: ");
      writer.write("<sch:value-of select=\"string-join((ancestor::block/@label | ancestor::inline/@label), ' > ')\" /></sch:assert></sch:rule>\n");
    }

    writer.write("  </sch:pattern>\n");
  }

  /**
   * Adds the rules to check best case values of attribute values in the Schematron
   *
   * @param writer the writer
   * @param report the report
   *
   * @throws IOException
   */
  public void addAttributesValueRules(Writer writer, ReportDataModel report) throws IOException {
    // Sorts the attribute-value table at depth ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH before its
    // items are read below.
    report.getAttributesValue().sortByKey(ReportDataModel.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);

    // The table has three levels: element, then attribute, then value. One pattern is written for
    // each element and attribute pair, and its assert ORs together every value seen for that
    // attribute.
    for (Map.Entry<String, CompositeOccurrenceItem> elementEntry : report.getAttributesValue().getItems().entrySet()) {
      for (Map.Entry<String, CompositeOccurrenceItem> attributeEntry : elementEntry.getValue().getInterconnectedItems().entrySet()) {
        writer.write("  <sch:pattern name=\"Attributes Value\">\n");
        writer.write("    <sch:rule context=\"");
        writer.write(elementEntry.getKey());
        writer.write("\">\n");
        writer.write("      <sch:assert test=\"");
        // Unboxed to a primitive; it marks whether " or " and ", " separators are needed before
        // the next value.
        boolean firstValue = Boolean.TRUE;
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("The ");
        errorMessage.append(elementEntry.getKey());
        errorMessage.append("/@");
        errorMessage.append(attributeEntry.getKey());
        errorMessage.append(" was not found with the value(s) [ ");

        for (Map.Entry<String, CompositeOccurrenceItem> valueEntry : attributeEntry.getValue().getInterconnectedItems().entrySet()) {
          if (!firstValue) {
            writer.write(" or ");
            errorMessage.append(", ");
          }
          writer.write(" @");
          writer.write(attributeEntry.getKey());
          writer.write("='");
          // Doubles single quotes to escape them inside the XPath string literal, then escapes the
          // result for the test attribute. For example, O'Neil becomes @att='O''Neil'.
          writer.write(XMLUtils.escapeAttValue(valueEntry.getKey().replace("'", "''")));
          writer.write("'");
          // The message shows the value in raw form, escaped only for element text and not quoted.
          errorMessage.append(XMLUtils.escapeText(valueEntry.getKey()));

          firstValue = Boolean.FALSE;
        }

        writer.write("\" >\n");
        errorMessage.append("]");
        writer.write(errorMessage.toString());
        writer.write("      </sch:assert>\n");
        writer.write("    </sch:rule>\n");
        writer.write("  </sch:pattern>\n");
      }
    }
  }

  /**
   * Returns an String array containing the label name and the nesting
   *
   * @param element the content of the element
   * @return an String array containing the label name and the nesting
   */
  private String[] getLabelDetails(String element) {

    String label;
    String nesting;

    // Only the first comma separates the name from the rest; any later commas become " > "
    // separators, and a missing comma gives an empty nesting.
    int comma = element.indexOf(',');
    if (comma == -1) {
      label = element;
      nesting = "";
    } else {
      label = element.substring(0, comma);
      nesting = element.substring(comma + 1).replaceAll(",", " > ");
    }
    return new String[] {label, nesting};
  }

  /**
   * Sets the parameter for the conversion.
   *
   * @param params The parameters for the conversion.
   */
  @Override
  public void setParameter(Parameters params) {
    // no parameters for this transformation
  }

  /**
   * Set the print stream for output.
   *
   * @param log The print stream to send information to.
   */
  @Override
  public void setLog(PrintStream log) {
    // A null log is allowed, because transform falls back to System.err.
    this.log = log;
  }

}
