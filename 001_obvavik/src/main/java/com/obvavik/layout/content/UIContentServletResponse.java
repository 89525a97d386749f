/*
 * Captures everything a servlet included by the layout writes or sets, so that the layout can use
 * it instead of it reaching the client. Output goes to a char buffer through getWriter or to a
 * byte buffer through getOutputStream, never both, and getCharBuffer returns whichever one was
 * used. Status, error, redirect and cookies are kept in fields that the layout reads back through
 * the getters. Content length, date headers and int headers are dropped, and of the other headers
 * only Content-Type is kept.
 */
package com.obvavik.layout.content;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response given to a servlet included by the layout: it keeps the output, status, content type,
 * cookies, redirect and error of the servlet instead of passing them to the layout response.
 */
public final class UIContentServletResponse extends HttpServletResponseWrapper {

  private final CharArrayWriter _chars = new CharArrayWriter();

  private final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

  private final List<Cookie> _cookies = new ArrayList<>();

  private PrintWriter _writer;

  private ServletOutputStream _stream;

  /**
   * Starts at 200; setStatus, sendError and sendRedirect overwrite it, and reset sets it back to
   * 200.
   */
  private int _status = SC_OK;

  private String _contentType;

  /**
   * Used to decode the stream's bytes when the servlet never names a charset.
   */
  private String _encoding = StandardCharsets.UTF_8.name();

  private String _redirect;

  private boolean _error;

  private String _message;

  /**
   * @param res The layout response.
   */
  public UIContentServletResponse(HttpServletResponse res) {
    super(res);
  }

  @Override
  public PrintWriter getWriter() {
    // Only one of writer and stream may be used, so getCharBuffer always knows which buffer holds
    // the output.
    if (this._stream != null) throw new IllegalStateException("getOutputStream() already called");
    if (this._writer == null) this._writer = new PrintWriter(this._chars);
    return this._writer;
  }

  @Override
  public ServletOutputStream getOutputStream() {
    if (this._writer != null) throw new IllegalStateException("getWriter() already called");
    if (this._stream == null) {
      this._stream = new ServletOutputStream() {
        @Override
        public void write(int b) {
          _bytes.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
          _bytes.write(b, off, len);
        }

        @Override
        public boolean isReady() {
          // Writes only go to memory and never block, so the write listener is ignored.
          return true;
        }

        @Override
        public void setWriteListener(WriteListener listener) {
        }
      };
    }
    return this._stream;
  }

  @Override
  public void flushBuffer() {
    // The PrintWriter may hold characters back, so it is flushed to make them reach _chars; the
    // stream writes straight into _bytes.
    if (this._writer != null) this._writer.flush();
  }

  @Override
  public void resetBuffer() {
    // Both buffers are cleared, but the writer or stream already chosen stays, so the other one
    // still throws.
    this._chars.reset();
    this._bytes.reset();
  }

  @Override
  public void reset() {
    // The error flag, message, redirect and cookies are kept across a reset.
    resetBuffer();
    this._status = SC_OK;
    this._contentType = null;
  }

  @Override
  public boolean isCommitted() {
    // Nothing is passed on to the layout response, so the response is never committed.
    return false;
  }

  @Override
  public void setContentType(String type) {
    this._contentType = type;
    // For "text/html; charset=ISO-8859-1", the encoding becomes "ISO-8859-1"; a type without a
    // charset keeps the previous encoding.
    int i = type != null ? type.toLowerCase().indexOf("charset=") : -1;
    if (i >= 0) this._encoding = type.substring(i + "charset=".length()).trim();
  }

  @Override
  public String getContentType() {
    return this._contentType;
  }

  @Override
  public void setCharacterEncoding(String charset) {
    this._encoding = charset;
  }

  @Override
  public String getCharacterEncoding() {
    return this._encoding;
  }

  @Override
  public void setContentLength(int len) {
  }

  @Override
  public void setContentLengthLong(long len) {
  }

  @Override
  public void setHeader(String name, String value) {
    // Only Content-Type is honoured, through setContentType, so its charset is kept as well;
    // addHeader follows the same path.
    if ("Content-Type".equalsIgnoreCase(name)) setContentType(value);
  }

  @Override
  public void addHeader(String name, String value) {
    setHeader(name, value);
  }

  @Override
  public void setDateHeader(String name, long date) {
  }

  @Override
  public void addDateHeader(String name, long date) {
  }

  @Override
  public void setIntHeader(String name, int value) {
  }

  @Override
  public void addIntHeader(String name, int value) {
  }

  @Override
  public void setStatus(int status) {
    this._status = status;
  }

  @Override
  public int getStatus() {
    return this._status;
  }

  @Override
  public void sendError(int status) {
    sendError(status, null);
  }

  @Override
  public void sendError(int status, String message) {
    this._status = status;
    // The flag stays true even if setStatus is called later.
    this._error = true;
    this._message = message;
  }

  @Override
  public void sendRedirect(String location) {
    // The location is only stored for getRedirect; it is not sent to the client.
    this._status = SC_FOUND;
    this._redirect = location;
  }

  @Override
  public void addCookie(Cookie cookie) {
    this._cookies.add(cookie);
  }

  /**
   * @return the cookies the servlet added.
   */
  public List<Cookie> getCookies() {
    return this._cookies;
  }

  /**
   * @return the location the servlet redirected to, or <code>null</code>.
   */
  public String getRedirect() {
    return this._redirect;
  }

  /**
   * @return <code>true</code> if the servlet sent an error.
   */
  public boolean hasError() {
    return this._error;
  }

  /**
   * @return the message of the error the servlet sent, if any.
   */
  public String getMessage() {
    return this._message;
  }

  /**
   * @return the output of the servlet.
   */
  public CharBuffer getCharBuffer() {
    flushBuffer();
    if (this._stream != null) {
      // Stream output is decoded with the current encoding; an unknown charset name makes
      // Charset.forName throw.
      return Charset.forName(this._encoding).decode(ByteBuffer.wrap(this._bytes.toByteArray()));
    }
    return CharBuffer.wrap(this._chars.toCharArray());
  }

}
