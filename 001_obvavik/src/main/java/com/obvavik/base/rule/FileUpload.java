package com.obvavik.base.rule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a "multipart/form-data" request body part by part: the headers of a part, then its data
 * (as text, to a stream or to a file, or skipped). The boundary is the first line of the body.
 */
public final class FileUpload {

  private final InputStream in;

  /** "\r\n--" followed by the boundary; <code>null</code> until the first line is read. */
  private byte[] delimiter;

  /** Whether the last part was read. */
  private boolean ended = false;

  /** Whether the data of the current part was read. */
  private boolean read = true;

  /**
   * @param in The body of the request
   */
  public FileUpload(InputStream in) {
    this.in = new BufferedInputStream(in);
  }

  /**
   * Moves to the next part (skipping the data of the current part if not read).
   *
   * @return the headers of the next part, names in lower case; <code>null</code> if there is none.
   * @throws IOException If the body cannot be read or is not multipart
   */
  public Map<String, String> getHeaders() throws IOException {
    if (this.delimiter == null) {
      String first = readLine();
      if (first == null || !first.startsWith("--")) throw new IOException("Not a multipart body");
      this.delimiter = ("\r\n" + first).getBytes(StandardCharsets.ISO_8859_1);
    } else if (!this.read) {
      flush();
    }
    if (this.ended) return null;
    Map<String, String> headers = new HashMap<String, String>();
    for (String line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
      int colon = line.indexOf(':');
      if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
    }
    this.read = false;
    return headers;
  }

  /**
   * @param headers The headers of a part
   * @return the name of the form field.
   */
  public static String getName(Map<String, String> headers) {
    return attribute(headers.get("content-disposition"), "name");
  }

  /**
   * @param headers The headers of a part
   * @return the name of the file sent, <code>null</code> if the part is no file ("" for an empty file field).
   */
  public static String getFileName(Map<String, String> headers) {
    String name = attribute(headers.get("content-disposition"), "filename");
    // Some browsers send the whole path
    return name == null ? null : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
  }

  /**
   * @param headers The headers of a part
   * @return the character set of its content type, "UTF-8" if none.
   */
  public static String getCharset(Map<String, String> headers) {
    String type = headers.get("content-type");
    Matcher m = type != null ? Pattern.compile("charset=\"?([^\";]+)").matcher(type) : null;
    return m != null && m.find() ? m.group(1) : "UTF-8";
  }

  /**
   * @param charset The character set of the data
   * @return the data of the current part as text.
   * @throws IOException If it cannot be read
   */
  public String readData(String charset) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyPart(out);
    return out.toString(charset);
  }

  /**
   * @param out Receives the data of the current part
   * @throws IOException If it cannot be read
   */
  public void writeData(ByteArrayOutputStream out) throws IOException {
    copyPart(out);
  }

  /**
   * @param path The file receiving the data of the current part
   * @throws IOException If it cannot be read or written
   */
  public void writeData(String path) throws IOException {
    try (OutputStream out = new FileOutputStream(path)) {
      copyPart(out);
    }
  }

  /**
   * Skips the data of the current part.
   *
   * @throws IOException If it cannot be read
   */
  public void flush() throws IOException {
    copyPart(OutputStream.nullOutputStream());
  }

  /**
   * Copies the data up to the next delimiter, then reads the end of the delimiter line.
   */
  private void copyPart(OutputStream out) throws IOException {
    byte[] d = this.delimiter;
    int n = d.length;
    // The last n bytes read, in a ring starting at 'start'
    byte[] ring = new byte[n];
    int start = 0;
    int filled = 0;
    int b;
    boolean found = false;
    while (!found && (b = this.in.read()) != -1) {
      if (filled == n) {
        out.write(ring[start]);
        ring[start] = (byte) b;
        start = (start + 1) % n;
      } else {
        ring[filled++] = (byte) b;
      }
      if (filled == n && b == (d[n - 1] & 0xff)) {
        found = true;
        for (int i = 0; i < n && found; i++) found = ring[(start + i) % n] == d[i];
      }
    }
    if (!found) {
      for (int i = 0; i < filled; i++) out.write(ring[(start + i) % n]);
      this.ended = true;
    } else {
      String rest = readLine();
      this.ended = rest == null || rest.startsWith("--");
    }
    this.read = true;
  }

  /**
   * @return the next line without its end, <code>null</code> at the end of the body.
   */
  private String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b = this.in.read();
    if (b == -1) return null;
    while (b != -1 && b != '\n') {
      if (b != '\r') line.write(b);
      b = this.in.read();
    }
    return line.toString("UTF-8");
  }

  /**
   * @return the value of an attribute in a header ("form-data; name=\"a\""), <code>null</code> if none.
   */
  private static String attribute(String header, String name) {
    if (header == null) return null;
    Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(header);
    return m.find() ? m.group(1) : null;
  }

}
