/*
 * Runs the activity-to-Excel transformer on sample activity XML and writes .xlsm workbooks under
 * test/outcome. Each test builds its Parameters with createGenericReportParameters, adds URLs and
 * string key/value extras, then passes a source and an output file to executeBuilder.
 * executeBuilder gets a transformer for Option.PS_ACTIVITY_EXCEL from TransformerFactory and runs
 * it. The template test copies a workbook to the output path first. The third test writes its own
 * small source document before transforming it.
 */
package com.obvavik.xml.ps.transformer;

import com.obvavik.xml.Constants;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.TransformerFactory;
import com.obvavik.xml.v2.transformer.XMLTransformer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the activity-to-Excel transformer on a sample activity file and writes the result under
 * test/outcome. No assertion checks the content, so a test passes whenever the transform finishes
 * without one of the caught exceptions.
 */
public class TestActivityToXLSXTransformer {

  @Test
  public void testFullXMLToXLSXWithoutTemplate() {
    Parameters parameters = createGenericReportParameters("Documents");

    parameters.setGroupURL("https://ps.customer.example/ps/page/website-sample/");
    parameters.setWebURL("http://www.customer.example/info/");
    // Extras are plain strings, so even a flag such as cell-expanded is passed as the text false
    // rather than a boolean.
    parameters.addExtraParameters("cell-expanded", "false");
    parameters.addExtraParameters("group-uri-path", "/ps/website/sample");

    executeBuilder(new File("test/sample/activity.xml"), new File("test/outcome/activity.xlsm"), parameters);

  }
  
  @Test
  public void testFullXMLToXLSXWithTemplate() {
    try {
      File outputFile = new File("test/outcome/activityCustom.xlsm");

      // The template is copied to the output path before the transform, so with result-is-template
      // set the transformer is given a file that already holds the template workbook.
      FileUtils.copy(new File("test/sample/activity_template_sample.xlsm"), outputFile);

      Parameters parameters = createGenericReportParameters("Documents");

      parameters.setGroupURL("https://ps.customer.example/ps/page/website-sample/");
      parameters.setWebURL("http://www.customer.example/info/");
      parameters.addExtraParameters("cell-expanded", "false");
      parameters.addExtraParameters("result-is-template", "true");
      parameters.addExtraParameters("group-uri-path", "/ps/website/sample");

      executeBuilder(new File("test/sample/activity.xml"), outputFile, parameters);
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }    
  }
  

  @Test
  public void testActivityWithoutElementClosedBefore() throws IOException {
    File source = new File("test/outcome/activityFirst.xml");
    // The document has one uri with a single creation activity by member 1, plus a memberships
    // block that defines member 1. Files.write truncates any earlier copy, and it throws if
    // test/outcome does not exist.
    Files.write(source.toPath(), ("<root><content id=\"group-document-activity\"><activity group=\"g\">"
        + "<uri id=\"2771\" displaytitle=\"Unit 1\" path=\"/ps/website/sample/unit1.psml\" datecreated=\"2026-01-05T10:00:00\">"
        + "<activity name=\"creation\"><xlink id=\"11\" date=\"2026-01-10T09:00:00\" modifieddate=\"2026-01-11T09:30:00\" member=\"1\" contenttitle=\"First\"/>"
        + "</activity></uri></activity></content><memberships><member id=\"1\" firstname=\"Ann\" surname=\"Lee\"/></memberships></root>").getBytes(StandardCharsets.UTF_8));
    Parameters parameters = createGenericReportParameters("Documents");
    parameters.addExtraParameters("cell-expanded", "false");
    executeBuilder(source, new File("test/outcome/activityFirst.xlsm"), parameters);
  }

  protected void executeBuilder(File source, final File outcome, final Parameters parameters) {

    ReportDataModel model = new ReportDataModel();
    model.setTitle(parameters.getTitle());

    try {
      // createNewFile leaves an existing file untouched and only returns false, so the template
      // copied in testFullXMLToXLSXWithTemplate survives this call.
      outcome.createNewFile();
      System.out.println(outcome.getAbsolutePath());
      @SuppressWarnings("unchecked")
      XMLTransformer transformer = (XMLTransformer) TransformerFactory.getTransformer(Option.PS_ACTIVITY_EXCEL, parameters);

      transformer.transform(source, outcome);

    }
    catch (InstantiationException ex) {
      Assert.fail("Exception: " + ex);
    }
    catch (IllegalAccessException ex) {
      Assert.fail("Exception: " + ex);
    }
    catch (IllegalArgumentException ex) {
      Assert.fail("Exception: " + ex);
    }
    catch (SecurityException ex) {
      Assert.fail("Exception: " + ex);
    }
    catch (IOException ex) {
      Assert.fail("Exception: " + ex);
    }

  }

  /**
   * All three tests call this for the shared base settings: the title and the default attribute
   * selection. Each caller then adds its own extras.
   */
  protected Parameters createGenericReportParameters(String title) {
    Parameters parameters = new Parameters();
    parameters.setTitle(title);
    parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
    return parameters;
  }
}
