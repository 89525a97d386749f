/*
 * Implements UIParameter as an immutable name with a raw value and a fallback. Both are strings
 * that may hold tokens, which are resolved against a TokenValues pool only when asked. The Builder
 * fixes the name at construction and sets the value and fallback, each of which stays null if not
 * given.
 */
package com.obvavik.layout.core;

import com.obvavik.common.util.GenericBuilder;
import com.obvavik.common.util.TokenResolver;
import com.obvavik.common.util.TokenValues;

import java.util.List;

final class UIParameterImpl implements UIParameter {

  private final String _name;

  private final String _value;

  private final String _fallback;

  private UIParameterImpl(Builder builder) {
    this._name = builder._name;
    this._value = builder._value;
    this._fallback = builder._fallback;
  }

  @Override
  public String name() {
    return this._name;
  }

  @Override
  public String value() {
    return this._value;
  }

  @Override
  public String fallback() {
    return this._fallback;
  }

  @Override
  public String toValue(TokenValues pool) {
    String value = TokenResolver.resolve(pool, this._value);
    // The fallback is resolved only when resolving the value gives null, and that result is
    // returned even if it is null too.
    return value != null ? value : TokenResolver.resolve(pool, this._fallback);
  }

  @Override
  public String[] toValues(TokenValues pool) {
    String[] value = TokenResolver.resolveValues(pool, this._value);
    // The same rule as toValue applies here, to the multi-value form.
    return value != null ? value : TokenResolver.resolveValues(pool, this._fallback);
  }

  @Override
  public List<String> getDynamicParameters() {
    // Only the value is tokenised, so tokens that appear only in the fallback are not listed.
    return TokenResolver.tokenise(this._value, true);
  }

  static final class Builder implements GenericBuilder<UIParameter> {

    private final String _name;
    private String _value;
    private String _fallback;

    public Builder(String name) {
      this._name = name;
    }

    public Builder value(String value) {
      this._value = value;
      return this;
    }

    public Builder fallback(String fallback) {
      this._fallback = fallback;
      return this;
    }

    @Override
    public UIParameter build() {
      return new UIParameterImpl(this);
    }
  }
}
