/*
 * Immutable pair that holds an XLink and a change-type string, set once by the constructor and
 * read back through two getters.
 */
package com.obvavik.base.customizable;

import com.obvavik.db.model.XLink;

public final class XLinkChange {
  
  private final XLink xl;
  private final String type;
  
  public XLinkChange(XLink xlink, String change) {
    this.xl = xlink;
    this.type = change;
  }
  
  public XLink getXLink() {
    return this.xl;
  }
  
  public String getType() {
    return this.type;
  }
  
}
