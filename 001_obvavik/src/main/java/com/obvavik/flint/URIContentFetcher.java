/*
 * Maps a URI-based content ID to its Content object, choosing by the ID's class and content type.
 */
package com.obvavik.flint;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentFetcher;
import org.weborganic.flint.api.ContentId;

/**
 * A fetcher for URI contents.
 */
public final class URIContentFetcher implements ContentFetcher {

  public Content getContent(ContentId id) {
    // Deleted IDs are tested first because they also carry FOLDER, URL or DOCUMENT types and would
    // otherwise reach the later branches; IDs of any other type, such as comments, give null.
    if (id instanceof DeletedURIContentID)
      return new DeletedURIContent((DeletedURIContentID)id);

    else if (id.getContentType() == PSContentType.URL || id instanceof URLContentID)
      return new URLContent((URLContentID)id);
      
    else if (id.getContentType() == PSContentType.DOCUMENT || id instanceof DocumentContentID)
      return new DocumentContent((DocumentContentID)id);
    
    else if (id.getContentType() == PSContentType.FOLDER || id instanceof FolderContentID)
      return new FolderContent((FolderContentID)id);
    
    else return null;
  }

}
