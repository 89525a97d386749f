package com.obvavik.base.organization;

/**
 * How the mail of an organisation (a kit) is sent and received.
 */
public final class EmailConfig {

  private final String _senderEmail;

  private final String _emailDomain;

  /**
   * @param senderEmail the address mail is sent from
   * @param emailDomain the domain mail is received for (may be <code>null</code>)
   */
  EmailConfig(String senderEmail, String emailDomain) {
    this._senderEmail = senderEmail;
    this._emailDomain = emailDomain;
  }

  /**
   * @return the address mail is sent from.
   */
  public String getSenderEmail() {
    return this._senderEmail;
  }

  /**
   * @return the domain mail is received for, or <code>null</code>.
   */
  public String getEmailDomain() {
    return this._emailDomain;
  }

}
