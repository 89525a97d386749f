package com.obvavik.flint;

import com.obvavik.db.model.URI;
import com.obvavik.base.rule.URIRule;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentId;

/**
 * The unique identifier for the content of a URI representing a document.
 * 
 * <p>In ObvaVik the content of a URI can be either a document, a folder or an external URL.
 * 
 *  
 * <h4>Content information</h4>
 * <table border="1" summary="Content information for a document content ID">
 *   <tr><th>Information</th>      <th>Value</th></tr>
 *   <tr><td>Type</td>             <td>{@link PSContentType#DOCUMENT}</td></tr>
 *   <tr><td>ID</td>               <td>String value of the URI ID</td></tr>
 * </table>
 *  
 * @see DocumentContent
 */
public final class DocumentContentID extends URIContentID implements ContentId {

  /**
   * The group in which the content was published at the time of indexing
   */
  private final String _group;

  /**
   * The indexing configuration for the document.
   */
  private String config;

  /**
   * The version of the document.
   */
  private Long releaseID;

  /**
   * Construct an ID for the specified document with configuration
   * 
   * @param uri     The URI.
   * @param group   Group in which the document was indexed.
   */
  public DocumentContentID(URI uri, String group) {
    // Initialise with uri
    this(uri.getId(), group);
    // get behaviour
    String[] beh = URIRule.getBehavior(uri);
    // Only the first behaviour becomes the indexing configuration. With none, config stays null.
    if (beh != null && beh.length > 0) {
      this.config = beh[0];
    }
  }

  /**
   * This constructor does not read the URI's behaviour, so config stays null unless setConfig
   * supplies it.
   */
  public DocumentContentID(Long uriId, String group) {
    super(uriId, PSContentType.DOCUMENT);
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

  /**
   * @return the indexing configuration of the document.
   */
  public String getConfig() {
    return this.config;
  }

  public Long getReleaseID() {
    return this.releaseID;
  }

  // Setters
  // ======================================================================
  public void setReleaseID(Long release) {
    // Not final: ContentIDFactory sets it just after construction, and it may be null.
    this.releaseID = release;
  }

  public void setConfig(String conf) {
    this.config = conf;
  }

  @Override
  public String toString() {
    // Only the URI ID is printed, so IDs differing in group, config or release print alike.
    return "Content for URI "+getUriID();
  }

  @Override
  public Content buildContent() {
    return new DocumentContent(this);
  }

}
