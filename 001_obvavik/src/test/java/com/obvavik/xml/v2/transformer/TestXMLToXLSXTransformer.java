/*
 * Tests for converting XML into XLSX workbooks. Each test builds a Parameters object with
 * createGenericReportParameters, may add extra string flags, and passes it to executeBuilder.
 * executeBuilder asks TransformerFactory for a FULL_EXCEL transformer and runs it from the source
 * file to the outcome file. The first two tests read fixed sample files and write into
 * test/outcome, relative to the working directory. The third test writes its own XML to temporary
 * files and deletes them afterwards.
 */
package com.obvavik.xml.v2.transformer;

import com.obvavik.xml.Constants;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/**
 * Converts sample XML into Excel workbooks through the FULL_EXCEL option, with expanded cells, a
 * pivot table and separated high levels all switched on.
 */
public class TestXMLToXLSXTransformer {

  @Test
  public void testFullXMLToXLSX() {
    Parameters parameters = this.createGenericReportParameters("Test Full XLSX");
    // Flags are added before the factory call because this same Parameters object is handed to the
    // transformer.
    parameters.addExtraParameters(BaseTransformer.EXTRA_PARAMETER_CELL_EXPANDED, "true");
    parameters.addExtraParameters(BaseTransformer.EXTRA_PARAMETER_PIVOT_TABLE, "true");
    parameters.addExtraParameters(BaseTransformer.EXTRA_PARAMETER_HIGH_LEVEL_SEPARATED, "true");

    this.executeBuilder(new File("test/sample/generic.xml"), new File("test/outcome/generic.xlsx"), parameters);
  }

  
  @Test
  public void testUsageReportXMLToXLSX() {
    // This test uses the same three flags as the full test but a different sample file and title.
    Parameters parameters = createGenericReportParameters("Documents");
    parameters.addExtraParameters(BaseTransformer.EXTRA_PARAMETER_CELL_EXPANDED, "true");
    parameters.addExtraParameters(BaseTransformer.EXTRA_PARAMETER_PIVOT_TABLE, "true");
    parameters.addExtraParameters(BaseTransformer.EXTRA_PARAMETER_HIGH_LEVEL_SEPARATED, "true");

    this.executeBuilder(new File("test/sample/usage_report.xml"), new File("test/outcome/documents.xlsx"), parameters);
  }
  
  @Test
  public void testNestedElementAfterManyRowsXMLToXLSX() throws IOException {
    StringBuilder xml = new StringBuilder("<report><elements>");
    // This builds 600 flat elements that have only attributes, followed by one final element with
    // a nested document child, so the nesting appears only after many rows.
    for (int i = 0; i < 600; i++) xml.append("<element name=\"e").append(i).append("\" found=\"1\"/>");
    xml.append("<element name=\"last\" found=\"1\"><document uriid=\"1\" occurrence=\"1\"/></element></elements></report>");
    File source = File.createTempFile("rows", ".xml");
    File outcome = File.createTempFile("rows", ".xlsx");
    try {
      Files.write(source.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
      this.executeBuilder(source, outcome, createGenericReportParameters("Rows"));
      // createTempFile leaves the outcome empty, so a non-zero length means the transformer wrote
      // output. The workbook content itself is not checked.
      Assert.assertTrue(outcome.length() > 0);
    } finally {
      // The finally block removes both temporary files even when the transform or the assertion
      // fails. The results of delete are ignored.
      source.delete();
      outcome.delete();
    }
  }

  protected void executeBuilder(File source, File outcome, Parameters parameters) {

    ReportDataModel model = new ReportDataModel();
    model.setTitle(parameters.getTitle());

    try {
      // An existing output file is not truncated. If the test/outcome directory does not exist
      // this throws IOException and fails the test.
      outcome.createNewFile();
      // Printing the absolute path lets a person find the generated workbook and open it by hand.
      System.out.println(outcome.getAbsolutePath());

      // The cast fails unless FULL_EXCEL yields an XMLTransformer.
      XMLTransformer transformer = (XMLTransformer) TransformerFactory.getTransformer(
          Option.FULL_EXCEL, parameters);

      transformer.transform(source, outcome);

    } catch (InstantiationException ex) {
      // Each handler turns the exception into a test failure that shows its toString. Other
      // unchecked exceptions still propagate and error the test.
      Assert.fail("Exception: " + ex);
    } catch (IllegalAccessException ex) {
      Assert.fail("Exception: " + ex);
    } catch (IllegalArgumentException ex) {
      Assert.fail("Exception: " + ex);
    } catch (SecurityException ex) {
      Assert.fail("Exception: " + ex);
    } catch (IOException ex) {
      Assert.fail("Exception: " + ex);
    }

  }

  protected Parameters createGenericReportParameters(String title) {
    Parameters parameters = new Parameters();
    parameters.setTitle(title);
    // Every test shares the default attribute list from Constants.
    parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
    return parameters;
  }
}
