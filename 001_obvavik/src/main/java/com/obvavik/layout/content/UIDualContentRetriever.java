package com.obvavik.layout.content;

import com.obvavik.layout.core.UIContentDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends each content request to the generator or the servlet retriever, by the type of its definition.
 */
public final class UIDualContentRetriever implements UIContentRetriever {

  private final UIContentRetriever _generators;

  private final UIContentRetriever _servlets;

  /**
   * @param generators The retriever for generator contents.
   * @param servlets   The retriever for servlet contents.
   */
  public UIDualContentRetriever(UIContentRetriever generators, UIContentRetriever servlets) {
    this._generators = generators;
    this._servlets = servlets;
  }

  @Override
  public List<UIProcessResult> get(List<UIContentRequest> requests) {
    List<UIProcessResult> results = new ArrayList<>(requests.size());
    for (UIContentRequest r : requests) {
      results.add(get(r));
    }
    return results;
  }

  @Override
  public UIProcessResult get(UIContentRequest request) {
    if (request.definition().type() == UIContentDefinition.Type.SERVLET)
      return this._servlets.get(request);
    return this._generators.get(request);
  }

}
