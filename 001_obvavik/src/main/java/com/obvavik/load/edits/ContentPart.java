package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;

/**
 * A part of the content of a fragment: either text (XML) with its comparison form, or the place
 * of a cross-reference.
 */
public final class ContentPart {

  /** The content (XML). */
  private final String content;

  /** The content as compared with earlier versions. */
  private final String comparisonContent;

  /** The cross-reference, or <code>null</code>. */
  private final XRef xref;

  /** Whether the content is PSML. */
  private boolean psml = true;

  /**
   * @param content           The content (XML)
   * @param comparisonContent The content as compared with earlier versions
   */
  public ContentPart(String content, String comparisonContent) {
    this.content = content;
    this.comparisonContent = comparisonContent;
    this.xref = null;
  }

  /**
   * @param xref A cross-reference
   */
  public ContentPart(XRef xref) {
    this.content = null;
    this.comparisonContent = null;
    this.xref = xref;
  }

  /**
   * @return <code>true</code> if this part is a cross-reference.
   */
  public boolean hasXRef() {
    return this.xref != null;
  }

  /**
   * @return the cross-reference, or <code>null</code>.
   */
  public XRef getXRef() {
    return this.xref;
  }

  /**
   * @param psml Whether the content is PSML
   */
  public void setPSML(boolean psml) {
    this.psml = psml;
  }

}
