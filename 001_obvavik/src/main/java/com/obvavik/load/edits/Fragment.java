package com.obvavik.load.edits;

import com.obvavik.base.xref.XRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment of a document found by a {@link FragmentMediatorHandler}: its content parts and
 * cross-references.
 */
public final class Fragment {

  /** The fragment ID. */
  private final String id;

  /** Its content type. */
  private final String contentType;

  /** The ID of its section. */
  private String parentSection = null;

  /** Whether the section may be overwritten. */
  private boolean allowsOverwrite = false;

  /** The ID of the edit comment (XLink) of the fragment. */
  private String editXLinkID = null;

  /** Whether a cross-reference was modified. */
  private boolean hasModifiedXRefs = false;

  /** Whether the fragment is deleted (hidden). */
  private boolean deleted = false;

  /** Its cross-references. */
  private final List<XRef> xrefs = new ArrayList<>();

  /** Its content parts. */
  private final List<ContentPart> contents = new ArrayList<>();

  /**
   * @param id          The fragment ID
   * @param contentType Its content type
   */
  public Fragment(String id, String contentType) {
    this.id = id;
    this.contentType = contentType;
  }

  /**
   * @param section The ID of its section
   */
  public void setParentSection(String section) {
    this.parentSection = section;
  }

  /**
   * @param allows Whether the section may be overwritten
   */
  public void setAllowsOverwrite(boolean allows) {
    this.allowsOverwrite = allows;
  }

  /**
   * @param xlinkid The ID of the edit comment of the fragment
   */
  public void setEditXLinkID(String xlinkid) {
    this.editXLinkID = xlinkid;
  }

  /**
   * @param modified Whether a cross-reference was modified
   */
  public void setHasModifiedXRefs(boolean modified) {
    this.hasModifiedXRefs = modified;
  }

  /**
   * @param xref A cross-reference of the fragment
   */
  public void addXref(XRef xref) {
    this.xrefs.add(xref);
  }

  /**
   * @param parts Content parts of the fragment
   */
  public void addContents(List<ContentPart> parts) {
    this.contents.addAll(parts);
  }

  /**
   * @param deleted Whether the fragment is deleted (hidden)
   */
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

}
