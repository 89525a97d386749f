package com.obvavik.layout.content;

import com.obvavik.common.util.TokenValues;
import com.obvavik.layout.core.UIContentDefinition;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request for the content of one content definition of a layout component.
 */
public interface UIContentRequest {

  /**
   * @return the definition of the content (generator or servlet) to fetch.
   */
  UIContentDefinition definition();

  /**
   * @return the environment used to resolve the parameters of the definition.
   */
  TokenValues environment();

  /**
   * @return the HTTP request the content is fetched for.
   */
  HttpServletRequest getHttpRequest();

  /**
   * @return the HTTP response the content is fetched for.
   */
  HttpServletResponse getHttpResponse();

  /**
   * @return the ID of the component this content belongs to.
   */
  String getComponentId();

  /**
   * @return the key of this request once a retriever has processed it; <code>null</code> before.
   */
  String id();

  /**
   * @param id the key of this request, set by the retriever.
   */
  void setId(String id);

}
