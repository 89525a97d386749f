package com.obvavik.xml.usage;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.v2.UsageReportCommand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both command-line programs on the three sample PSML files, as the README shows them.
 */
public class TestUsageCommands {

  private static final String INPUT = TestConstants.INPUT_FILE_FOLDER;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testReportCommandWritesCsvPerOption() throws IOException {
    File out = new File(TestConstants.OUTPUT_DIRECTORY, "command-v2");
    out.mkdirs();
    File log = new File(out, "log.txt");
    UsageReportCommand.main(new String[] { "-ro", "e-c,d-c", "-o", out.getPath(), "-log", log.getPath(), INPUT });
    List<String> elements = lines(new File(out, "usage_report_elements.csv"));
    Assert.assertEquals("Element,Occurrence,Documents", elements.get(0));
    Assert.assertTrue(elements.contains("document,3,\"2771(1),2772(1),2773(1)\""));
    Assert.assertTrue(elements.contains("xref,2,\"2771(1),2772(1)\""));
    List<String> documents = lines(new File(out, "usage_report_document.csv"));
    Assert.assertEquals(4, documents.size());
    Assert.assertEquals("2773,8,30,38,0,3,79", documents.get(3));
  }

  @Test
  public void testReportCommandLinkWithoutDisplayTitle() throws IOException {
    File in = tmp.newFolder("in");
    write(new File(in, "a.psml"), "<document id='11'><documentinfo><uri id='11' docid='a' title='A'/></documentinfo>"
        + "<section id='s'><xref-fragment id='1'><xref uriid='12' href='b.psml'>B</xref></xref-fragment></section></document>");
    write(new File(in, "b.psml"), "<document id='12'><documentinfo><uri id='12' docid='b' title='B'/></documentinfo></document>");
    File out = tmp.newFolder("out");
    UsageReportCommand.main(new String[] { "-o", out.getPath(), "-log", new File(out, "log.txt").getPath(), in.getPath() });
    String xml = new String(Files.readAllBytes(new File(out, "usage_report_full.xml").toPath()), StandardCharsets.UTF_8);
    Assert.assertTrue(xml, xml.matches("(?s).*<link doc_uriid=\"11\"\\s+doc_id=\"a\"\\s+owner_title=\"\"\\s+target_doc_uriid=\"12\".*"));
  }

  @Test
  public void testReportCommandMissingInput() throws IOException {
    File log = new File(TestConstants.OUTPUT_DIRECTORY, "command-v2-missing.txt");
    try {
      UsageReportCommand.main(new String[] { "-ro", "e-c", "-log", log.getPath(), "test/sample/missing" });
      Assert.fail("A missing input folder must stop the command.");
    } catch (XMLToolsException ex) {
      Assert.assertTrue(lines(log).get(lines(log).size() - 1).contains("Wrong input"));
    }
  }

  @Test
  public void testUsageCommandWritesCsvAndXml() throws IOException {
    File out = new File(TestConstants.OUTPUT_DIRECTORY, "command-v1");
    out.mkdirs();
    File csv = new File(out, "attributes.csv");
    UsageCommand.main(new String[] { "-t", "a-c", "-o", csv.getPath(), "-log", new File(out, "log.txt").getPath(), INPUT });
    Assert.assertTrue(lines(csv).contains("document/@date,3,\"2771(1),2772(1),2773(1)\""));
    String xml = new String(Files.readAllBytes(new File(out, "attributes.xml").toPath()), StandardCharsets.UTF_8);
    Assert.assertTrue(xml.contains("files-parsed=\"3\""));
  }

  private static void write(File file, String xml) throws IOException {
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
  }

  private static List<String> lines(File file) throws IOException {
    // The CSV outputs start with a byte order mark.
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    if (!lines.isEmpty()) lines.set(0, lines.get(0).replace("\uFEFF", ""));
    return lines;
  }
}
