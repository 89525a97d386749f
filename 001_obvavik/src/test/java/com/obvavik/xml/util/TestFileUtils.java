package com.obvavik.xml.util;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.UsageReportBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Utils to retrieve files for test.
 */
public class TestFileUtils {

  /**
   * 
   * @param aFileName the name of the file to be read (should be AN EXISTING one)
   * @return the List of String representing the lines of the aFileName.
   * @throws IOException if it can't access the file. 
   */
  public static List<String> readSmallTextFile(String aFileName) throws IOException {
    Path path = Paths.get(aFileName);
    // Lines are decoded as UTF-8; malformed bytes make readAllLines throw.
    return Files.readAllLines(path, Charset.forName("utf-8"));
  }

  public static List<File> getSingleInputFile() {
    List<File> inputs = new ArrayList<File>();
    inputs.add(new File("test/sample/psml/I001-s2-yr10-u1-image.psml"));
    return inputs;
  }

  public static File getXmlReportDataFile() {
    return new File("test/sample/usage_report.xml");
  }
  
  public static List<File> getInputs() {
    // The sample folder of the test fixtures.
    File input = new File("test/sample/psml");
    return getInputs(input);
  }

  /**
   * Walks directories recursively; an empty directory adds nothing.
   */
  protected static List<File> getInputs(File file) {
    List<File> inputs = new ArrayList<File>();
    if (file.isDirectory()) {
      File[] files = file.listFiles(FileUtils.getOnlyXML(Boolean.TRUE));
      // listFiles gives null on an I/O error, which leaves this branch with an empty list.
      if (files != null) {
        for (File f : files) {
          inputs.addAll(getInputs(f));
        }
        return inputs;
      }
    } else {
      // A file reached directly must be XML, or the whole collection fails with an exception.
      if (UsageReportBuilder.isXML(file)) {
        inputs.add(file);
      } else {
        throw new XMLToolsException(" Wrong input (" + file.getAbsolutePath() + ")");
      }
    }
    return inputs;
  }

}
