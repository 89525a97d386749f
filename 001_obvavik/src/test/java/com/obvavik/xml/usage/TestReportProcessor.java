/*
 * JUnit tests that run ReportProcessor end to end: once over a folder of sample XML files and once
 * from a saved XML report data file, with both writing into the test output directory. They check
 * nothing about the output, so a test fails only when an IOException or some other exception is
 * thrown.
 */
package com.obvavik.xml.usage;

import com.obvavik.xml.usage.v2.ReportProcessor;
import com.obvavik.xml.util.TestReportParameterUtil;
import com.obvavik.xml.v2.Parameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;

public class TestReportProcessor {

  public TestReportProcessor() {
    super();
  }

  @org.junit.Test
  public void testSimple() {
    try {
      // The processor's log goes to System.err.
      ReportProcessor reporter = new ReportProcessor(System.err);
      File input = new File(TestConstants.INPUT_FILE_FOLDER_SMALL_DATA);
      List<File> outcomes = new ArrayList<File>();
      outcomes.add(new File(TestConstants.OUTPUT_DIRECTORY));
      // Both tests pass the same two attribute names and a single output directory.
      String[] attribute_wanted = new String[]{"f-c","f-ex"};
      Parameters parameter = TestReportParameterUtil.create("Simple Test");
      reporter.process(input, outcomes, attribute_wanted, parameter, Boolean.TRUE);
    } catch (IOException ex) {
      Assert.fail("IOException: "+ ex.getMessage());
    }
  }

  @org.junit.Test
  public void testFromXMLData() {
    try {
      ReportProcessor reporter = new ReportProcessor(System.err);
      File xml_data_file = new File(TestConstants.XML_REPORT_DATA_FILE);
      List<File> outcomes = new ArrayList<File>();
      outcomes.add(new File(TestConstants.OUTPUT_DIRECTORY));
      String[] attribute_wanted = new String[]{"f-c","f-ex"};
      Parameters parameter = TestReportParameterUtil.create("Processor Test-XML Data");
      // The data file must already exist under test/sample for this test to pass.
      reporter.processFromXMLData(xml_data_file, outcomes, attribute_wanted, parameter, Boolean.TRUE);
    } catch (IOException ex) {
      Assert.fail("IOException: "+ ex.getMessage());
    }
  }
}
