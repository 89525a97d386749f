/*
 * Holds an immutable page component made of a title resolved through tokens on request, content
 * definitions, an optional block set name, and an ordered list of block ids with their parameters.
 * The Builder gathers these through addBlock and its setters, and build() passes the builder to
 * the private constructor, which freezes the lists. sortBySpec is a static helper that reorders
 * block ids against a preferred order.
 */
package com.obvavik.layout.core;

import com.obvavik.common.Immutable;
import com.obvavik.common.util.GenericBuilder;
import com.obvavik.common.util.ImmutableList;
import com.obvavik.common.util.TokenResolver;
import com.obvavik.common.util.TokenValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Immutable
public final class UIPage extends UIComponentBase implements UIComponent, UIContentDefinable {

  private static final Map<String, List<UIParameter>> NO_PARAMETERS = Collections.emptyMap();

  private final String _title;
  private final List<UIContentDefinition> _definitions;

  private final String _blockset;
  private final List<String> _blocks;

  private final Map<String, List<UIParameter>> _parameters;

  private UIPage(Builder builder) {
    super(builder);
    this._title = builder.title;
    this._blockset = builder.set;
    this._blocks = builder.blocks.build();
    this._definitions = builder.definitions.build();
    this._parameters = builder.parameters.isEmpty()? NO_PARAMETERS : Collections.unmodifiableMap(builder.parameters);
  }

  @Override
  public List<UIParameter> getParameters(String id) {
    // Returns the parameters stored with this block id by addBlock, or null for an id that was
    // never added.
    return this._parameters.get(id);
  }

  public List<String> blocks() {
    return this._blocks;
  }

  public String toTitle(TokenValues pool) {
    return TokenResolver.resolve(pool, this._title);
  }

  @Override
  public UIComponentType type() {
    return UIComponentType.PAGE;
  }

  @Override
  public List<UIPage> contents() {
    return Collections.singletonList(this);
  }

  @Override
  public List<UIContentDefinition> definitions() {
    return this._definitions;
  }

  @Override
  public boolean isDefined() {
    // A page counts as defined when at least one content definition was added, or else when
    // chainDefinitions() returns false.
    return this._definitions.size() > 0 || !chainDefinitions();
  }

  public String getBlockSet() {
    return this._blockset;
  }

  public static List<String> sortBySpec(List<String> original, List<String> spec) {
    List<String> ordered = new ArrayList<>(original.size());
    // Ids from spec that also appear in original come first, in spec order, followed by the rest
    // in their original order. For example, original [a, b, c, d] with spec [c, x, a] gives [c, a,
    // b, d].
    List<String> remaining = new ArrayList<>(original);
    for (String id : spec) {
      if (original.contains(id)) {
        ordered.add(id);
      }
      // remove drops only the first occurrence of an id, so a duplicated id in original stays
      // among the extras.
      remaining.remove(id);
    }
    // add any extras
    while (!remaining.isEmpty()) {
      ordered.add(remaining.remove(0));
    }
    return ordered;
  }

  public static final class Builder extends UIComponentBase.ComponentBuilder implements GenericBuilder<UIPage> {

    private String title = null;
    private String set = null;
    private final ImmutableList.Builder<String> blocks = new ImmutableList.Builder<>();
    private final ImmutableList.Builder<UIContentDefinition> definitions = new ImmutableList.Builder<>();
    private final Map<String, List<UIParameter>> parameters = new HashMap<>();

    public Builder(String id) {
      super(id);
    }

    public void title(String title) {
      this.title = title;
    }

    public void addContentDefinition(UIContentDefinition def) {
      this.definitions.add(def);
    }

    public void setBlockSet(String set) {
      this.set = set;
    }

    public void addBlock(String id, List<UIParameter> params) {
      if (id == null) return;
      // A repeated id is ignored, so the parameters from the first call are kept; a null id is
      // dropped before this check.
      if (!this.blocks.contains(id)) {
        this.blocks.add(id);
        this.parameters.put(id, filterEmpty(params));
      }
    }

    @Override
    public UIPage build() {
      return new UIPage(this);
    }
  }

}
