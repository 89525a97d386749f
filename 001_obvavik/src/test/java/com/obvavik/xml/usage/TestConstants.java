/*
 * Shared test paths for sample inputs, saved report data and the output folder, all relative to
 * the directory the tests run from.
 */
package com.obvavik.xml.usage;

public class TestConstants {
  public static final String OUTPUT_DIRECTORY = "test/outcome";
  public static final String INPUT_FILE_PATH = "test/sample/psml/I001-s2-yr10-u1-image.psml";
  public static final String INPUT_FILE_FOLDER = "test/sample/psml";
  public static final String XML_REPORT_DATA_FILE = "test/sample/usage_report.xml";
  public static final String INPUT_FILE_FOLDER_SMALL_DATA = "test/sample/bitcoin";
}
