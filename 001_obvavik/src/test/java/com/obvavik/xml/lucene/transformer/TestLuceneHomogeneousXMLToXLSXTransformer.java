package com.obvavik.xml.lucene.transformer;

import com.obvavik.xml.Constants;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.TransformerFactory;
import com.obvavik.xml.v2.transformer.XMLTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the Lucene Report from XML to XLSX file.
 *
 */
public class TestLuceneHomogeneousXMLToXLSXTransformer {


  @Test
  public void testFullXMLToXLSX() {

    // Only the title and the wanted attributes are set. Without a "starter" extra parameter, the
    // root of the sample is level 0.
    Parameters parameters = createGenericReportParameters("Documents");
    parameters.addExtraParameters("cell-expanded", "false");
    executeBuilder(new File("test/sample/luceneHomogeneous.xml"),
            new File("test/outcome/luceneHomogeneous.xlsx"), parameters);

  }

  @Test
  public void testFieldTextInSeveralChunks() throws IOException {
    File source = new File("test/outcome/luceneHomogeneousEntity.xml");
    Files.write(source.toPath(), "<documents><document><field name=\"title\">Tom &amp; Jerry</field></document></documents>".getBytes(StandardCharsets.UTF_8));
    File outcome = new File("test/outcome/luceneHomogeneousEntity.xlsx");
    executeBuilder(source, outcome, createGenericReportParameters("Documents"));
    try (XSSFWorkbook xlsx = new XSSFWorkbook(new FileInputStream(outcome))) {
      Assert.assertEquals("Tom & Jerry", xlsx.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
    }
  }

  protected void executeBuilder(final File source, final File outcome, final Parameters parameters) {
    ReportDataModel model = new ReportDataModel();
    model.setTitle(parameters.getTitle());

    try {
      // The test/outcome directory must already exist. Otherwise this throws IOException and the
      // test fails.
      outcome.createNewFile();
      System.out.println(outcome.getAbsolutePath());
      // A UsageReportException from transform is unchecked and not caught here, so it also fails
      // the test. Nothing in the output is checked.
      XMLTransformer transformer = (XMLTransformer) TransformerFactory.getTransformer(Option.LUCENE_H_EXCEL, parameters);
      transformer.transform(source, outcome);

    } catch (InstantiationException ex) {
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

  /**
   * Creates the report Parameters with the given title and the default attributes wanted.
   * @param title
   * @return
   *
   */
  protected Parameters createGenericReportParameters(final String title) {

    Parameters parameters = new Parameters();
    parameters.setTitle(title);
    parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);

    return parameters;

  }

}
