/*
 * A servlet output stream stub for tests that discards each written byte, always reports not
 * ready, and ignores any write listener.
 */
package com.obvavik.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class MockServletOutputstream extends ServletOutputStream {

  @Override
  public void write(int b) throws IOException {
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public void setWriteListener(WriteListener writeListener) {
  }

}
