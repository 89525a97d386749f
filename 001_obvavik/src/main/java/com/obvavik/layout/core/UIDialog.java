/*
 * Holds an immutable dialog component that is built once from its Builder. The builder collects a
 * title and content definitions, and build() hands the builder to the private constructor, which
 * freezes the definitions into a list. The title stays unresolved until toTitle substitutes tokens
 * from a TokenValues pool. The dialog reports its type as DIALOG and lists itself as its only
 * content.
 */
package com.obvavik.layout.core;

import com.obvavik.common.Immutable;
import com.obvavik.common.util.GenericBuilder;
import com.obvavik.common.util.ImmutableList;
import com.obvavik.common.util.TokenResolver;
import com.obvavik.common.util.TokenValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Immutable
public final class UIDialog extends UIComponentBase implements UIComponent, UIContentDefinable {

  private static final Map<String, List<UIParameter>> NO_PARAMETERS = Collections.emptyMap();

  private final String _title;
  private final List<UIContentDefinition> _definitions;
  private final Map<String, List<UIParameter>> _parameters;

  private UIDialog(Builder builder) {
    super(builder);
    this._definitions = builder.definitions.build();
    // An empty builder map is swapped for the shared empty map; otherwise an unmodifiable view of
    // it is kept. Because Map.get is used, getParameters returns null for any id without an entry.
    this._parameters = builder.parameters.isEmpty() ? NO_PARAMETERS : Collections.unmodifiableMap(builder.parameters);
    this._title = builder.title;
  }

  @Override
  public List<UIParameter> getParameters(String id) {
    return this._parameters.get(id);
  }

  public String toTitle(TokenValues pool) {
    return TokenResolver.resolve(pool, this._title);
  }

  @Override
  public UIComponentType type() {
    return UIComponentType.DIALOG;
  }

  @Override
  public List<UIDialog> contents() {
    return Collections.singletonList(this);
  }

  @Override
  public List<UIContentDefinition> definitions() {
    return this._definitions;
  }

  @Override
  public boolean isDefined() {
    // A dialog counts as defined when at least one content definition was added, or else when
    // chainDefinitions() returns false.
    return this._definitions.size() > 0 || !chainDefinitions();
  }

  static final class Builder extends UIComponentBase.ComponentBuilder implements GenericBuilder<UIDialog> {

    private String title = null;
    private final ImmutableList.Builder<UIContentDefinition> definitions = new ImmutableList.Builder<>();
    private final Map<String, List<UIParameter>> parameters = new HashMap<>();

    Builder(String id) {
      super(id);
    }

    public void title(String title) {
      this.title = title;
    }

    public void addContentDefinition(UIContentDefinition def) {
      this.definitions.add(def);
    }

    @Override
    public UIDialog build() {
      return new UIDialog(this);
    }
  }

}
