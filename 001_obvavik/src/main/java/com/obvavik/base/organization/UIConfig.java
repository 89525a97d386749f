package com.obvavik.base.organization;

/**
 * How the pages of an organisation look: its logo, theme and header.
 */
public final class UIConfig {

  /** The look with no organisation settings. */
  static final UIConfig DEFAULT = new UIConfig(null, "default", "");

  private final String _logo;

  private final String _theme;

  private final String _headerXML;

  /**
   * @param logo      the file name of the logo (may be <code>null</code>)
   * @param theme     the name of the theme
   * @param headerXML a well-formed XML fragment
   */
  UIConfig(String logo, String theme, String headerXML) {
    this._logo = logo;
    this._theme = theme;
    this._headerXML = headerXML;
  }

  /**
   * @return the file name of the logo in the organisation folder, or <code>null</code>.
   */
  public String getLogo() {
    return this._logo;
  }

  /**
   * @return the name of the theme.
   */
  public String getTheme() {
    return this._theme;
  }

  /**
   * @return the header, a well-formed XML fragment (may be empty).
   */
  public String getHeaderXML() {
    return this._headerXML;
  }

}
