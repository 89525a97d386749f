package com.obvavik.flint;

import com.obvavik.search.flint.PSHelpContent;

import org.obvavik.flint.IndexJob;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentFetcher;
import org.obvavik.flint.api.ContentType;

/**
 * Our implementation of the ContentFetcher for the index service.
 */
public final class PSContentFetcher implements ContentFetcher {

  public PSContentFetcher() {
  }

  @Override
  public Content getContent(IndexJob job) {
    // Built-in help documents are in the help index, which is no group index.
    if (job.getContentType() == PSHelpContent.Type.HELP) return new PSHelpContent(job.getContentID());
    // The index ID must parse as a long, since it is used as the group ID.
    GroupIndex idx = (GroupIndex)job.getIndex();
    // The mapping between the two IDs :
    // both ConentType and ContentID must match in order to index it
    String cid = job.getContentID();
    ContentType ctype = job.getContentType();

    // Comments and tasks share the "<flag>-<xlid>" ID format and differ only in the boolean passed
    // to XLinkContent.
    if (ctype == PSContentType.COMMENT) {
      Long id = IndexUtils.getCommentContentID(cid);
      if (IndexUtils.isContentDeleted(cid))
         return XLinkContent.deleteXLinkContent(id, false);
      else 
        return new XLinkContent(id, Long.parseLong(idx.getIndexID()), false);
    } else if (ctype == PSContentType.TASK) {
      Long id = IndexUtils.getCommentContentID(cid);
      if (IndexUtils.isContentDeleted(cid))
         return XLinkContent.deleteXLinkContent(id, true);
      else 
        return new XLinkContent(id, Long.parseLong(idx.getIndexID()), true);
    } else {
      // URI content IDs need at least two dash-separated parts or parsing throws.
      Long[] ids = IndexUtils.getURIContentIDs(cid);
      
      // Folders ignore the deleted flag and the release ID.
      if (ctype == PSContentType.FOLDER) {
        return new FolderContent(ids[0], Long.parseLong(idx.getIndexID()));
        
      } else if (ctype == PSContentType.URL) {
        if (IndexUtils.isContentDeleted(cid))
          return URLContent.deleteURLContent(ids[0], ids[1]);
        else
          return new URLContent(ids[0], Long.parseLong(idx.getIndexID()), ids[1]);
        
      } else if (ctype == PSContentType.DOCUMENT) {
        // Need to parse the URI ID and Release ID for documents
        if (IndexUtils.isContentDeleted(cid))
          return DocumentContent.deleteDocumentContent(ids[0], ids[1]);
        else
          return new DocumentContent(ids[0], Long.parseLong(idx.getIndexID()), ids[1]);
        
      } else
        return null;
    }
  }
  
}
