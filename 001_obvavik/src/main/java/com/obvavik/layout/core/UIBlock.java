package com.obvavik.layout.core;

import com.obvavik.common.Immutable;
import com.obvavik.common.util.GenericBuilder;
import com.obvavik.common.util.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A UIComponent that represents a block within a page.
 * 
 * <p>A block may be inserted in a UI Block Set (UIBlockSet).
 * 
 * <pre>{@code
 * <ui-block id="myblock">
 *   <generator class="com.example.Block"/>
 * </ui-block>
 * }</pre>
 * 
 */
@Immutable
public final class UIBlock extends UIComponentBase implements UIContentDefinable {

  /**
   * Shared immutable empty map, so blocks without parameters all point to the same instance.
   */
  private static final Map<String, List<UIParameter>>NO_PARAMETERS = Collections.emptyMap();

  /** The title of this UI Component */
  private final String _title;

  /** The content definitions associated with this UI Component */
  private final List<UIContentDefinition> _definitions;

  /** The parameters with their values for this UI Component */
  private final Map<String, List<UIParameter>> _parameters;

  private UIBlock(Builder builder) {
    super(builder);
    this._definitions = builder._definitions.build();
    this._parameters = builder._parameters.isEmpty()? NO_PARAMETERS : 
      Collections.unmodifiableMap(builder._parameters);
    this._title = builder.title;
  }

  @Override
  public List<UIParameter> getParameters(String id) {
    // Returns null when no parameters are held for the ID, including when the shared empty map is
    // in use.
    return this._parameters.get(id);
  }

  public String title() {
    return this._title;
  }

  @Override
  public UIComponentType type() {
    return UIComponentType.BLOCK;
  }

  /**
   * A block counts as defined if it has a definition, or if chaining was turned off. A generator
   * or servlet element without attributes turns chaining off, so such a block is defined with no
   * definitions.
   */
  @Override
  public boolean isDefined() {
    // or if definitions are not chained
    return this._definitions.size() > 0 || !chainDefinitions();
  }

  @Override
  public List<UIBlock> contents() {
    // A block is its own single content item.
    return Collections.singletonList(this);
  }

  @Override
  public List<UIContentDefinition> definitions() {
    return this._definitions;
  }

  /**
   * Builds a <code>UIBlock</code> from this builder.
   */
  protected static final class Builder extends ComponentBuilder implements GenericBuilder<UIBlock> {

    private String title = null;

    /** The content definition associated with this UI Component */
    private final ImmutableList.Builder<UIContentDefinition> _definitions = new ImmutableList.Builder<>();

    /** The parameters with their values for this UI Component */
    private final Map<String, List<UIParameter>> _parameters = new HashMap<>();

    Builder(String id) {
      super(id);
    }

    public void addDefinition(UIContentDefinition def) {
      this._definitions.add(def);
    }

    public void title(String title) {
      this.title = title;
    }

    /**
     * Returns the corresponding UIBlock object.
     */
    @Override
    public UIBlock build() {
      return new UIBlock(this);
    }
  }
}
