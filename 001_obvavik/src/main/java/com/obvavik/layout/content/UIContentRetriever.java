package com.obvavik.layout.content;

import java.util.List;

/**
 * Fetches the content of content requests.
 */
public interface UIContentRetriever {

  /**
   * @param requests The requests to process.
   *
   * @return the results, in the order of the requests.
   */
  List<UIProcessResult> get(List<UIContentRequest> requests);

  /**
   * @param request The request to process.
   *
   * @return the result.
   */
  UIProcessResult get(UIContentRequest request);

}
