/*
 * JUnit tests that run DefaultReportBuilder end to end for the CSV and XLSX report options. Each
 * test picks an Option and a Parameters object, and the helpers first create the outcome files.
 * They then take a handler and transformers from the factories and build either from input
 * documents or from an already parsed XML data file. CSV results are then checked for an exact
 * line count and one expected line. Reflection and I/O exceptions are turned into test failures
 * instead of being thrown.
 */
package com.obvavik.xml.usage.v2.builder;

import com.obvavik.xml.usage.v2.handler.ReportHandler;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.util.TestFileUtils;
import com.obvavik.xml.util.TestReportParameterUtil;
import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.handler.HandlerFactory;
import com.obvavik.xml.v2.transformer.BaseTransformer;
import com.obvavik.xml.v2.transformer.TransformerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestDefaultReportBuilder {

  @Test
  public void testSingleFile() {
    // Each row holds a title, an outcome path and the option code that Option.get resolves.
    String[][] tests = new String[][] { { "Test Full CSC", "test/outcome/singleFullCsv.csv", "f-c" },
            { "Test Attributes CSC", "test/outcome/singleAttCsv.csv", "a-c" },
            { "Test Attributes Value CSC", "test/outcome/singleAttVCsv.csv", "av-c" },
            { "Test Documents CSC", "test/outcome/singleDocCsv.csv", "d-c" },
            { "Test Elements CSC", "test/outcome/singleEleCsv.csv", "e-c" },
            { "Test Images CSC", "test/outcome/singleImaCsv.csv", "i-c" },
            { "Test Labels CSC", "test/outcome/singleLabCsv.csv", "l-c" },
            { "Test Parent/Children CSC", "test/outcome/singlePaCCsv.csv", "pc-c" },
            { "Test Xpath CSC", "test/outcome/singleXpathCsv.csv", "x-c" } };
    for (String[] test : tests) {
      // Passing false makes the helper build from TestFileUtils.getInputs rather than from the
      // single input file.
      this.executeBuilder(test[0], new File(test[1]), Option.get(test[2]), false);
    }
  }

  @Test
  public void testFullXLSX() {
    Parameters parameters = this.createGenericReportParameters("Test Full XLSX");
    // The extra parameters are passed as string values, and the same three flags appear in the
    // next test in a different order.
    parameters.addExtraParameters("cell-expanded", "true");
    parameters.addExtraParameters("high-level-separated", "true");
    parameters.addExtraParameters("pivot-table", "true");
    // XLSX outcomes are only built, not checked, because validateCSV runs only on files whose
    // names end in ".csv".
    this.executeBuilder(new File("test/outcome/singleFullXlsx.xlsx"), Option.FULL_DT_EXCEL, parameters, false);
  }

  @Test
  public void testFullXMLToXLSX() {
    Parameters parameters = this.createGenericReportParameters("Test Full XLSX");
    parameters.addExtraParameters("cell-expanded", "true");
    parameters.addExtraParameters("pivot-table", "true");
    parameters.addExtraParameters("high-level-separated", "true");
    // Passing true makes the build use TestFileUtils.getSingleInputFile.
    this.executeBuilder(new File("test/outcome/singleFullXMLToXlsx.xlsx"), Option.FULL_EXCEL, parameters, true);
  }

  @Test
  public void testLinkXLSX() {
    Parameters parameters = this.createGenericReportParameters("Test Link XLSX");
    parameters.addExtraParameters("cell-expanded", "false");
    parameters.addExtraParameters("pivot-table", "true");
    // This is the only test that sets group-uri-path, and it sets cell-expanded to false.
    parameters.addExtraParameters("group-uri-path", "/ps/project/group/");
    this.executeBuilder(new File("test/outcome/singleLinkXlsx.xlsx"), Option.LINK_EXCEL, parameters, false);
  }

  @Test
  public void testSendingXMLData() {
    // Only the path and option columns are read here, and the last row produces an XLSX file with
    // the "f-ex" option.
    String[][] tests = new String[][] { { "Test Full CSC", "test/outcome/xmlDataFullCsv.csv", "f-c" },
          { "Test Attributes CSC", "test/outcome/xmlDataAttCsv.csv", "a-c" },
          { "Test Attributes Value CSC", "test/outcome/xmlDataAttVCsv.csv", "av-c" },
          { "Test Documents CSC", "test/outcome/xmlDataDocCsv.csv", "d-c" },
          { "Test Elements CSC", "test/outcome/xmlDataEleCsv.csv", "e-c" },
          { "Test Images CSC", "test/outcome/xmlDataImaCsv.csv", "i-c" },
          { "Test Labels CSC", "test/outcome/xmlDataLabCsv.csv", "l-c" },
          { "Test Parent/Children CSC", "test/outcome/xmlDataPaCCsv.csv", "pc-c" },
          { "Test Xpath CSC", "test/outcome/xmlDataXpathCsv.csv", "x-c" },
          { "Test Xpath CSC", "test/outcome/xmlDataFull.xlsx", "f-ex" }   };
    List<File> outcomes = new ArrayList<File>();
    Option[] options = new Option[tests.length];
    int count = 0;
    for (String[] test : tests) {
      outcomes.add(new File(test[1]));
      // The options array is filled in the same order as the outcomes list, so index i of each
      // matches the same row.
      options[count++] = Option.get(test[2]);
    }
    // One Parameters object, with a single title, is shared by every transformer in this build.
    this.executeBuilderFromParsedXmlData(outcomes, options, this.createGenericReportParameters("Test Sending XMLData"));
  }

  // ------------------------------ HELPER METHODS ------------------------------

  @SuppressWarnings("resource")
  protected void executeBuilder(String title, File outcome, Option option, boolean singleFile) {
    // Turns the title into generic parameters and delegates to the overload below.
    this.executeBuilder(outcome, option, this.createGenericReportParameters(title), singleFile);
  }

  @SuppressWarnings("resource")
  protected void executeBuilder(File outcome, Option option, Parameters parameters, boolean singleFile) {
    try {
      // The return value is ignored, so an outcome file that already exists is simply reused.
      outcome.createNewFile();
      // The handler and the single transformer come from the same option and parameters.
      ReportHandler<? extends ReportDataModel> handler = HandlerFactory.getHandler(option, parameters);
      List<BaseTransformer> transformers = new ArrayList<BaseTransformer>();
      transformers.add(TransformerFactory.getTransformer(option, parameters));
      DefaultReportBuilder builder = new DefaultReportBuilder(handler, transformers);
      List<File> outcomes = new ArrayList<File>();
      outcomes.add(outcome);
      // The builder returns the outcome list to check, and that list replaces the one passed in.
      if (singleFile) outcomes = builder.build(TestFileUtils.getSingleInputFile(), outcomes);
      else  outcomes = builder.build(TestFileUtils.getInputs(), outcomes);
      for (File newOutcome : outcomes) {
        // Files with other extensions pass as long as the build threw no exception.
        if (newOutcome.getName().endsWith(".csv")) this.validateCSV(newOutcome, option);
      }
    } catch (InstantiationException ex) {
      // Each checked or reflective exception fails the test with its message instead of
      // propagating.
      Assert.fail("Exception: " + ex);
    } catch (IllegalAccessException ex) {
      Assert.fail("Exception: " + ex);
    } catch (IllegalArgumentException ex) {
      Assert.fail("Exception: " + ex);
    } catch (InvocationTargetException ex) {
      Assert.fail("Exception: " + ex);
    } catch (SecurityException ex) {
      Assert.fail("Exception: " + ex);
    } catch (IOException ex) {
      Assert.fail("Exception: " + ex);
    }
  }

  @SuppressWarnings("resource")
  protected void executeBuilderFromParsedXmlData(List<File> outcomes, Option[] options, Parameters parameters) {
    try {
      for (File outcome : outcomes) {
        // Every outcome file is created before any building starts.
        outcome.createNewFile();
      }
      // The handler is chosen from the first option only, so options must not be empty. With the
      // table above, that option is the one for "f-c".
      ReportHandler<? extends ReportDataModel> handler = HandlerFactory.getHandler(options[0], parameters);
      List<BaseTransformer> transformers = new ArrayList<BaseTransformer>();
      for (Option option : options) {
        // One transformer is added per option, in the same order as the outcome files.
        transformers.add(TransformerFactory.getTransformer(option, parameters));
      }
      DefaultReportBuilder builder = new DefaultReportBuilder(handler, transformers);
      File xmlData = TestFileUtils.getXmlReportDataFile();
      // The build starts from a prepared XML data file rather than from input documents, and the
      // returned list is not checked.
      outcomes = builder.buildFromParsedXmlData(xmlData, outcomes);
    } catch (InstantiationException ex) {
      Assert.fail("Exception: " + ex);
    } catch (IllegalAccessException ex) {
      Assert.fail("Exception: " + ex);
    } catch (IllegalArgumentException ex) {
      Assert.fail("Exception: " + ex);
    } catch (InvocationTargetException ex) {
      Assert.fail("Exception: " + ex);
    } catch (SecurityException ex) {
      Assert.fail("Exception: " + ex);
    } catch (IOException ex) {
      Assert.fail("Exception: " + ex);
    }
  }

  protected void validateCSV(File csv, Option option) throws IOException {
    List<String> fileContent = TestFileUtils.readSmallTextFile(csv.getAbsolutePath());
    // readSmallTextFile gives the lines of the file, and the check fails on a null or empty
    // result.
    Assert.assertTrue("The file is empty: ", fileContent != null && !fileContent.isEmpty());
    int size = 0;
    String phrase = null;
    // Each CSV option sets an exact line count and one full line that must appear. For example,
    // DOCUMENTS_CSV expects 4 lines, one of them "2771,16,34,50,3,7,110". Any other option leaves
    // size at 0 and phrase null, so a non-empty file fails the count check below.
    switch (option) {
    case FULL_CSV: {
      size = 172;
      phrase = "block,1,\"2771(1)\"";
      break; }
    case DOCUMENTS_CSV: {
      size = 4;
      phrase = "2771,16,34,50,3,7,110";
      break; }
    case ELEMENTS_CSV: {
      size = 18;
      phrase = "block,1,\"2771(1)\"";
      break; }
    case ATTRIBUTES_CSV: {
      size = 43;
      phrase = "block/@label,1,\"2771(1)\"";
      break; }
    case PARENTS_CHILDREN_CSV: {
      size = 18;
      phrase = "block/para,1,\"2771(1)\"";
      break; }
    case XPATHS_CSV: {
      size = 61;
      phrase = "/document/section/fragment/block,1,\"2771(1)\",N";
      break; }
    case LABELS_CSV: {
      size = 5;
      phrase = "block,block-evaluation,,1,\"2771(1)\"";
      break; }
    case ATTRIBUTES_VALUE_CSV: {
      size = 10;
      phrase = "property,type,asset_img,1,\"2771(1)\"";
      break; }
    case IMAGES_CSV: {
      size = 2;
      phrase = "I001-s2-yr10-u1-image_files/0799_26943_HR.jpg,Harbour,200,300,0,0,I001-s2-yr10-u1-image_files/0799_26943_HR.jpg,2771,true";
      break; }
    default:
      break;
    }
    // The count has to match exactly, so extra or missing lines both fail.
    Assert.assertTrue("There is more line then expected.", fileContent.size() == size);
    // The phrase may be on any line, as some reports have fewer than eight lines.
    Assert.assertTrue("There is line then expected.", fileContent.contains(phrase));
  }

  protected Parameters createGenericReportParameters(String title) {
    // Delegates to the shared test utility so that every test uses the same parameter setup apart
    // from the title.
    return TestReportParameterUtil.create(title);
  }

}
