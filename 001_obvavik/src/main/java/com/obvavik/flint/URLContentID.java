package com.obvavik.flint;

import com.obvavik.db.model.URI;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentId;

/**
 * The unique identifier for the content of a URI representing an external URL.
 * 
 * <p>In ObvaVik the content of a URI can be either a document, a folder or an external URL.
 * 
 * <h4>Content information</h4>
 * <table border="1" summary="Content information for a url content ID">
 *   <tr><th>Information</th>      <th>Value</th></tr>
 *   <tr><td>Type</td>             <td>{@link PSContentType#URL}</td></tr>
 *   <tr><td>ID</td>               <td>String value of the URI ID</td></tr>
 * </table>
 * 
 *  
 * @see URLContent
 */

public final class URLContentID extends URIContentID implements ContentId {

  /**
   * The group at the time of indexing
   */
  private final String _group;

  /**
   * The version of the document.
   */
  private Long releaseID;

  /**
   * Construct an ID for the specified document.
   * 
   *
   * @param uri   The URI 
   * @param group Group in which the document was indexed.
   */
  public URLContentID(URI uri, String group) {
    // Only the URI's ID is kept. Unlike DocumentContentID, no behaviour or config is read.
    this(uri.getId(), group);
  }

  /**
   * releaseID starts null and only setReleaseID changes it. ContentIDFactory never sets it for
   * URLs.
   */
  public URLContentID(Long uriId, String group) {
    super(uriId, PSContentType.URL);
    this._group = group;
    this.releaseID = null;
  }

  /**
   * Return the group in which the document was published at the time of indexing.
   * 
   * @return the group.
   */
  public String getGroup() {
    return this._group;
  }

  public Long getReleaseID() {
    return this.releaseID;
  }

  // Setters
  // ======================================================================
  public void setReleaseID(Long release) {
    this.releaseID = release;
  }

  @Override
  public String toString() {
    // Only the URI ID is printed, not group or release.
    return "Content for URL "+getUriID();
  }

  @Override
  public Content buildContent() {
    return new URLContent(this);
  }

}
