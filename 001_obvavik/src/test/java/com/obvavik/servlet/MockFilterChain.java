/*
 * A filter chain stub for tests that accepts any request and response and does nothing, so a
 * filter under test ends there.
 */
package com.obvavik.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class MockFilterChain implements FilterChain {

  @Override
  public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
  }

}
