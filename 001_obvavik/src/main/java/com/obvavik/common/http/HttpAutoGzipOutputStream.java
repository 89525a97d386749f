package com.obvavik.common.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The output stream of a response, gzipped when the request accepts it.
 */
public final class HttpAutoGzipOutputStream extends OutputStream {

  private final OutputStream _out;

  /**
   * @param req the request
   * @param res the response, whose headers are not yet sent
   * @throws IOException if the output stream of the response cannot be had.
   */
  public HttpAutoGzipOutputStream(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (HttpHeaderUtils.acceptsGZipCompression(req)) {
      res.setHeader("Content-Encoding", "gzip");
      res.addHeader("Vary", "Accept-Encoding");
      this._out = new GZIPOutputStream(res.getOutputStream());
    } else {
      this._out = res.getOutputStream();
    }
  }

  @Override
  public void write(int b) throws IOException {
    this._out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    this._out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    this._out.flush();
  }

  @Override
  public void close() throws IOException {
    this._out.close();
  }
}
