/*
 * Builds a Parameters instance for tests with the given title, the default wanted attributes, a
 * local group URL, full report building, validation turned on, and three extra parameters for cell
 * expansion, pivot table and group URI path.
 */
package com.obvavik.xml.util;

import com.obvavik.xml.Constants;
import com.obvavik.xml.v2.Parameters;

/**
 * 
 * Utils for test for the report parameter.
 */
public class TestReportParameterUtil {

  public static Parameters create(String title) {
    Parameters parameters = new Parameters();
    parameters.setTitle(title);
    parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
    parameters.setGroupURL("http://localhost/ps/page/test/test");
    parameters.setOnlyReport(Boolean.FALSE);
    parameters.setValidate(Boolean.TRUE);
    parameters.addExtraParameters("cell-expanded", "false");
    parameters.addExtraParameters("pivot-table", "true");
    parameters.addExtraParameters("group-uri-path", "/ps/sampleco/sampleco_test/");
    return parameters;
  }

}
