package com.obvavik.xml.lucene.transformer;

import com.obvavik.xml.Constants;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.util.FileUtils;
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
public class TestLuceneXMLToXLSXTransformer {


  @Test
  public void testFullXMLToXLSXWithoutTemplate() {

    Parameters parameters = createGenericReportParameters("Documents");
    parameters.addExtraParameters("cell-expanded", "false");
    // "false" builds a new workbook whose title row comes from the first record.
    parameters.addExtraParameters("result-is-template", "false");
    executeBuilder(new File("test/sample/lucene.xml"),
            new File("test/outcome/lucene-NoTemplate.xlsx"), parameters);

  }

  @Test
  public void testFullXMLToXLSXWithTemplate() {

    final File to = new File("test/outcome/lucene.xlsx");
    final File from = new File("test/sample/lucene-Template.xlsx");
    try {
      // The template is copied onto the output path because the transformer loads the template
      // from its result file and then overwrites it.
      FileUtils.copy(from, to);

      Parameters parameters = createGenericReportParameters("Documents");
      parameters.addExtraParameters("cell-expanded", "false");
      parameters.addExtraParameters("result-is-template", "true");
      executeBuilder(new File("test/sample/lucene.xml"), to, parameters);
    } catch (IOException ex) {
      ex.printStackTrace();
      Assert.fail("Exception: " + ex);
    }
  }

  @Test
  public void testFullXMLToXLSXWithStarter() {

    final File to = new File("test/outcome/lucene-Starter.xlsx");
    final File from = new File("test/sample/lucene-Template.xlsx");
    try {
      FileUtils.copy(from, to);

      Parameters parameters = createGenericReportParameters("Documents");
      parameters.addExtraParameters("cell-expanded", "false");
      parameters.addExtraParameters("result-is-template", "true");
      // Records are read only from inside the "documents" element. started() matches that name
      // ignoring case.
      parameters.addExtraParameters(LuceneXMLToXLSXTransformer.PARAMETER_STARTER, "documents");
      executeBuilder(new File("test/sample/lucene-starter.xml"), to, parameters);
    } catch (IOException ex) {
      ex.printStackTrace();
      Assert.fail("Exception: " + ex);
    }
  }

  @Test
  public void testFieldTextInSeveralChunks() throws IOException {
    File source = new File("test/outcome/luceneEntity.xml");
    Files.write(source.toPath(), "<documents><document><field name=\"title\">Tom &amp; Jerry</field></document></documents>".getBytes(StandardCharsets.UTF_8));
    File outcome = new File("test/outcome/luceneEntity.xlsx");
    Parameters parameters = createGenericReportParameters("Documents");
    parameters.addExtraParameters("result-is-template", "false");
    executeBuilder(source, outcome, parameters);
    try (XSSFWorkbook xlsx = new XSSFWorkbook(new FileInputStream(outcome))) {
      Assert.assertEquals("Tom & Jerry", xlsx.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
    }
  }

  protected void executeBuilder(final File source, final File outcome, final Parameters parameters) {
    ReportDataModel model = new ReportDataModel();
    model.setTitle(parameters.getTitle());

    try {
      // The test/outcome directory must exist. Otherwise createNewFile throws and the test fails.
      outcome.createNewFile();
      System.out.println(outcome.getAbsolutePath());
      // A UsageReportException thrown by transform is unchecked and not caught, so it fails the
      // test. Nothing in the produced file is checked.
      XMLTransformer transformer = (XMLTransformer) TransformerFactory.getTransformer(Option.LUCENE_EXCEL, parameters);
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
