/*
 * JUnit test that creates four empty text files under test/outcome and zips them into
 * testZipIt.zip with ZipIt. It fails only on an IOException: the archive's content is not checked,
 * and the test/outcome folder must already exist for the files to be created.
 */
package com.obvavik.xml.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestUtilityZipIt {

  @Test
  public void testZipIt() {
    try {
      List<File> files = new ArrayList<File>();
      File file = new File("test/outcome/file1.txt");
      file.createNewFile();
      files.add(file);
      file = new File("test/outcome/file2.txt");
      file.createNewFile();
      files.add(file);
      file = new File("test/outcome/file3.txt");
      file.createNewFile();
      files.add(file);
      file = new File("test/outcome/file4.txt");
      file.createNewFile();
      files.add(file);
      ZipIt zipper = new ZipIt();
      zipper.zipIt(new File("test/outcome/testZipIt.zip"), files);
    } catch (IOException ex) {
      Assert.fail("IOEXception: " + ex.getMessage());
    }
  }
  
}
