/*
 * Reads a multipart body with boundary XyZ one part at a time through FileUpload. getHeaders moves
 * to the next part and returns its headers, then readData or writeData reads that part's body. The
 * test expects a field without a filename to give null, a Windows path to be cut to its last name,
 * a line "--Xy" inside the data to stay data, and null once the last part is passed.
 */
package com.obvavik.base.rule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/**
 * A multipart form with a text field, a file whose data holds a near-boundary, and an empty file field.
 */
public class FileUploadTest {

  @Test
  public void readsEachPart() throws Exception {
    String body = "--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
        + "Caf\u00e9 notes\r\n"
        + "--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"file\"; filename=\"C:\\\\docs\\\\a.xml\"\r\n"
        + "Content-Type: text/xml\r\n\r\n"
        + "<a>\r\n--Xy</a>\r\n"
        + "--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"other\"; filename=\"\"\r\n\r\n"
        + "\r\n"
        + "--XyZ--\r\n";
    // The boundary is never passed in; it appears only in the body.
    FileUpload upload = new FileUpload(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    Map<String, String> h = upload.getHeaders();
    assertEquals("title", FileUpload.getName(h));
    assertNull(FileUpload.getFileName(h));
    assertEquals("Caf\u00e9 notes", upload.readData(FileUpload.getCharset(h)));
    h = upload.getHeaders();
    assertEquals("a.xml", FileUpload.getFileName(h));
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    upload.writeData(data);
    // The CRLF before the next boundary is not part of the data, while the one before "--Xy" is.
    assertArrayEquals("<a>\r\n--Xy</a>".getBytes(StandardCharsets.UTF_8), data.toByteArray());
    h = upload.getHeaders();
    assertEquals("", FileUpload.getFileName(h));
    // Not read: skipped when moving on
    assertNull(upload.getHeaders());
  }

}
