package com.obvavik.flint;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.rule.URIRule;

import org.weborganic.flint.api.ContentId;

/**
 * An implementation of the ContentIDFactory
 */
public final class ContentIDFactory {

  /**
   * The factory
   */
  private static ContentIDFactory instance = null;

  /**
   * Private, so getFactory is the only way to obtain an instance.
   */
  private ContentIDFactory() {};

  /**
   * @return an instance of the factory.
   */
  public static ContentIDFactory getFactory() {
    // Created on first use and returned on every later call.
    if (instance == null) {
      instance = new ContentIDFactory();
    }
    return instance;
  }

  /**
   * @param uri the URI
   * @param group the group of the uri
   * @return the ContentID
   */
  public ContentId newContentID(URI uri, String group) {
    return newContentID(uri, group, false);
  }

  /**
   * @param uri the URI
   * @param group the group
   * @param isDeleted true is uri was deleted
   * @return the ContentID
   */
  public ContentId newContentID(URI uri, String group, boolean isDeleted) {
    // A null release: the ID refers to the URI without a particular release.
    return newContentID(uri, null, group, isDeleted);
  }

  /**
   * @param uri the URI
   * @param releaseID the release of the document
   * @param group the group
   * @param isDeleted true is uri was deleted
   * @return the ContentID
   */
  public ContentId newContentID(URI uri, Long releaseID, String group, boolean isDeleted) {
    // Return null is uri is null
    if (uri == null) return null;
    // Check uri
    boolean external = URIRule.isExternal(uri);
    // Only the type "folder" marks a folder.
    boolean folder = "folder".equals(uri.getType());
    // When deleted content
    if (isDeleted && folder) return new DeletedURIContentID(uri.getId(), PSContentType.FOLDER);
    if (isDeleted && external) return new DeletedURIContentID(uri.getId(), PSContentType.URL);
    // For deleted documents, a null releaseID later selects the rule that deletes all releases of
    // the URI.
    if (isDeleted) return new DeletedURIContentID(uri.getId(), releaseID);
    // Otherwise
    if (external) return new URLContentID(uri, group);
    // Checked after external, so an external folder gets a URL ID when live. When deleted, it gets
    // a FOLDER ID.
    if (folder) return new FolderContentID(uri);
    // Default is document content
    DocumentContentID dcid = new DocumentContentID(uri, group);
    dcid.setReleaseID(releaseID);
    return dcid;
  }

  /**
   * @param xlink the XLink
   * @param group the group
   * @return the ContentID
   */
  public ContentId newContentID(XLink xlink, String group) {
    return newContentID(xlink, group, false);
  }

  /**
   * @param xlink the XLink
   * @param group the group
   * @param isDeleted true is xlink was deleted
   * @return the ContentID
   */
  public ContentId newContentID(XLink xlink, String group, boolean isDeleted) {
    // A null xlink yields null, as a null uri does above.
    if (xlink == null) return null;
    if (isDeleted) return new DeletedXLinkContentID(xlink.getId());
    // Every live XLink is indexed as COMMENT content.
    return new XLinkContentID(xlink.getId(), PSContentType.COMMENT);
  }

}
