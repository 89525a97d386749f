package com.obvavik.layout.core;

import com.obvavik.common.Immutable;
import com.obvavik.common.util.GenericBuilder;
import com.obvavik.common.util.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * A object containing a collection of block IDs.
 */
@Immutable
public final class UIBlockSet {

  /** The ID for this block set */
  private final String _id;

  /** A collection of block IDs in this block set */
  private final List<String> _blocks;

  private UIBlockSet(String id, List<String> blocks) {
    this._id = id;
    // The list comes from the builder's ImmutableList, with duplicates already removed.
    this._blocks = blocks;
  }

  public String id() {
    return this._id;
  }

  public Collection<String> blocks() {
    return this._blocks;
  }

  @Override
  public String toString() {
    return "BlockSet:"+id();
  }

  /**
   * A builder for UIBlockSet objects
   */
  protected static final class Builder implements GenericBuilder<UIBlockSet> {
    /** The ID for this block set */
    private final String _id;
    /** A collection of block IDs in this block set */
    private final ImmutableList.Builder<String> _blocks = new ImmutableList.Builder<>();

    Builder(String id) {
      this._id = id;
    }
    public String id() {
      return this._id;
    }
    /**
     * Duplicate IDs are ignored and insertion order is kept, so "a", "b", "a" gives [a, b].
     * Returns this builder for chaining.
     */
    public Builder addBlock(String id) {
      if (!this._blocks.contains(id)) {
        this._blocks.add(id);
      }
      return this;
    }
    @Override
    public UIBlockSet build() {
      return new UIBlockSet(this._id, this._blocks.build());
    }
  }
}
