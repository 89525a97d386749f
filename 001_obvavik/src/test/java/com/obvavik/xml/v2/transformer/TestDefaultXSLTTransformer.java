/*
 * Runs the sunburst option end to end. It builds parameters with a title and the default wanted
 * attributes, gets the transformer from TransformerFactory, and transforms a sample usage report
 * into an HTML file. Any caught exception fails the test.
 */
package com.obvavik.xml.v2.transformer;

import com.obvavik.xml.Constants;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class TestDefaultXSLTTransformer {
  
  @Test
  public void testSunburst() {
    Parameters parameters = this.createGenericReportParameters("Test sunburst");

    this.executeBuilder(
        new File("test/sample/usage_report.xml"), 
        new File("test/outcome/sunburst.html"), 
        Option.XPATHS_SUNBURST, 
        parameters);
  }
  
  
  protected void executeBuilder(File source, File outcome, Option option, Parameters parameters) {

    ReportDataModel model = new ReportDataModel();
    model.setTitle(parameters.getTitle());
    
    try {
      // createNewFile needs the test/outcome directory to exist, or it throws IOException, which
      // fails the test.
      outcome.createNewFile();
      System.out.println(outcome.getAbsolutePath());

      // The cast assumes the option maps to an XSLTTransformer class. Any other type throws an
      // uncaught ClassCastException, which errors the test instead of failing it.
      XSLTTransformer transformer = (XSLTTransformer) TransformerFactory.getTransformer(option, parameters);
      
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
  
  protected Parameters createGenericReportParameters(String title) {
    Parameters parameters = new Parameters();
    parameters.setTitle(title);
    parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
    return parameters;
  }

}
