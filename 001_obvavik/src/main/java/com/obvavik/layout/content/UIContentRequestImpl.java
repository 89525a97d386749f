package com.obvavik.layout.content;

import com.obvavik.common.util.TokenValues;
import com.obvavik.layout.core.UIComponent;
import com.obvavik.layout.core.UIContentDefinition;
import com.obvavik.layout.env.UIEnvironment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The content request made by the composite builder for each content definition of a component.
 */
public final class UIContentRequestImpl implements UIContentRequest {

  private final UIComponent _component;

  private final UIContentDefinition _definition;

  private final HttpServletRequest _req;

  private final HttpServletResponse _res;

  private final UIEnvironment _env;

  private String _id;

  private UIContentRequestImpl(UIComponent component, UIContentDefinition definition, HttpServletRequest req,
      HttpServletResponse res, UIEnvironment env) {
    this._component = component;
    this._definition = definition;
    this._req = req;
    this._res = res;
    this._env = env;
  }

  /**
   * Creates a new content request.
   *
   * @param component  The component the content belongs to.
   * @param definition The definition of the content.
   * @param req        The HTTP request.
   * @param res        The HTTP response.
   * @param env        The environment of the component.
   *
   * @return the new request.
   */
  public static UIContentRequest newRequest(UIComponent component, UIContentDefinition definition,
      HttpServletRequest req, HttpServletResponse res, UIEnvironment env) {
    return new UIContentRequestImpl(component, definition, req, res, env);
  }

  @Override
  public UIContentDefinition definition() {
    return this._definition;
  }

  @Override
  public TokenValues environment() {
    return this._env;
  }

  @Override
  public HttpServletRequest getHttpRequest() {
    return this._req;
  }

  @Override
  public HttpServletResponse getHttpResponse() {
    return this._res;
  }

  @Override
  public String getComponentId() {
    return this._component.getId();
  }

  @Override
  public String id() {
    return this._id;
  }

  @Override
  public void setId(String id) {
    this._id = id;
  }

}
