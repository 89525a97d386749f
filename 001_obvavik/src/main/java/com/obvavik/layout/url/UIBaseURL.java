package com.obvavik.layout.url;

import com.obvavik.db.model.Group;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UIScope;

import org.obvavik.furi.ResolvedVariables;

import java.util.Locale;

/**
 * All under <code>/ctype/gname/</code> is compliant with the rules
 * of interpolation.
 *
 * <p>This base can be extended to handle other components.
 *
 */
public class UIBaseURL {

  // ------------------------------------------------------------------------------------------

  /**
   * The group for the URL.
   */
  private final Group _group;

  /**
   * The composite type.
   */
  private final String _compositeType;

  /**
   * The UI component type.
   */
  private final UIComponentType _componentType;

  /**
   * The component path.
   */
  private final String _componentPath;

  /**
   * Indicates whether the URL is an embed URL.
   */
  private boolean _embed;

  /**
   * The scope of the layout.
   */
  private final UIScope _scope;

  /**
   * The result of the URL Resolver.
   */
  private ResolvedVariables _result;

  /**
   * Whether the URL could be handled.
   */
  private boolean _errorStatus;

  // ------------------------------------------------------------------------------------------

  public UIBaseURL(String type, Group group, String path) {
    // The component type is derived from the composite type here, so an unknown or null type fails
    // at construction rather than later. The scope follows from the group.
    _compositeType = type;
    _componentType = toComponentType(type);
    _group = group;
    _componentPath = path;
    _scope = toScope(group);
    _errorStatus = false;
  }

  /**
   * Builds a URL over a different path. It keeps the type, group, scope, embed flag and resolver
   * result of the base, but always starts without an error.
   */
  public UIBaseURL(UIBaseURL base, String path) {
    _compositeType = base._compositeType;
    _componentType = base._componentType;
    _group = base.getGroup();
    _scope = base.getScope();
    _embed = base.isEmbed();
    _result = base._result;
    _errorStatus = false;
    _componentPath = path;
  }

  // ------------------------------------------------------------------------------------------

  public final boolean hasError() {
    return _errorStatus;
  }

  public final ResolvedVariables getResolverResult() {
    return _result;
  }

  public final boolean isEmbed() {
    return _embed;
  }

  public final Group getGroup() {
    return _group;
  }

  public final boolean hasGroup() {
    return _group != null;
  }

  public final String getCompositeType() {
    return _compositeType;
  }

  public final UIComponentType getComponentType() {
    return _componentType;
  }

  public final String getComponentPath() {
    return _componentPath;
  }

  public final UIScope getScope() {
    return _scope;
  }

  // ------------------------------------------------------------------------------------------

  public String asString() {
    // Builds only the base prefix, without the component path. For example, an embedded URL of
    // type "page" with no group gives "/embed/page/~", and type "webpage" with group "business"
    // gives "/webpage/business".
    StringBuilder out = new StringBuilder();
    if (_embed) {
      out.append("/embed");
    }
    out.append('/').append(_compositeType);
    if (hasGroup()) {
      out.append('/').append(getGroup().getName());
    } else {
      out.append("/~");
    }
    return out.toString();
  }

  @Override
  public String toString() {
    return "UI[" + _compositeType + "] Path[" + _componentPath + "] "+ (hasGroup() ? "for [" + getGroup().getName() + "]" : "[no-group]");
  }


  // ------------------------------------------------------------------------------------------

  public static UIScope toScope(Group group) {
    // No group means server scope. A group whose flags contain 'f' is project
    // scoped. Any other group, including one with null flags, is group scoped.
    if (group == null) return UIScope.SERVER;
    // Groups flagged with 'f' are project scoped
    else if (group.getFlags() != null && group.getFlags().indexOf('f') != -1) return UIScope.PROJECT;
    else return UIScope.GROUP;
  }

  // ------------------------------------------------------------------------------------------

  /**
   * Set whether this URL is meant for an embedded page.
   *
   * @param embed <code>true</code> for an embedded URL; <code>false</code> otherwise.
   */
  protected final void setEmbed(boolean embed) {
    _embed = embed;
  }

  protected final void setResolverResult(ResolvedVariables result) {
    this._result = result;
  }

  protected final void setErrorStatus(boolean error) {
    this._errorStatus = error;
  }

  // ------------------------------------------------------------------------------------------

  /**
   * As a composite type can be anything (webpage, doc, podcast), we use this method to
   * resolve it to a UI Component type.
   *
   * <p>By default, it assumes that the name of the component is equal to the composite type.
   *
   * @param compositeType The composite type
   * @return The component type
   */
  private static UIComponentType toComponentType(String compositeType) {
    // "fullpage" is kept as an alias of PAGE. Any other value must match an enum constant once
    // uppercased, e.g. "page" becomes PAGE. Otherwise valueOf throws IllegalArgumentException, and
    // a null type throws NullPointerException.
    if ("fullpage".equals(compositeType)) return UIComponentType.PAGE;
    return UIComponentType.valueOf(compositeType.toUpperCase(Locale.ROOT));
  }

}
