package com.obvavik.base.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Schematron validation of XML text: failed asserts are reported, a valid document gives none.
 */
public class XMLHelpersTest {

  private static final String SCHEMA = "<schema xmlns='http://purl.oclc.org/dsdl/schematron'>"
      + "<pattern><rule context='list'><assert test='count(item) &gt; 1'>A list needs two items</assert></rule></pattern>"
      + "</schema>";

  @Test
  public void schematronAssertsAreReported() throws Exception {
    String errors = XMLHelpers.validateXmlFileWithSchematron("<list><item/></list>", schema());
    assertTrue(errors, errors.contains("A list needs two items"));
    assertNull(XMLHelpers.validateXmlFileWithSchematron("<list><item/><item/></list>", schema()));
  }

  private static InputStream schema() {
    return new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8));
  }

}
