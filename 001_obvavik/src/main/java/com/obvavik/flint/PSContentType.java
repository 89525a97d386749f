package com.obvavik.flint;

import org.obvavik.flint.api.ContentType;

/**
 * Different content types that we served by the ObvaVik index:
 * 
 * <ul>
 *  <li><code>COMMENT</code> A comment.</li>
 *  <li><code>TASK</code> A task.</li>
 *  <li><code>DOCUMENT</code> A document.</li>
 *  <li><code>URL</code> A URL resource.</li>
 *  <li><code>FOLDER</code> A folder.</li>
 * </ul>
 *
 * @see DocumentContent
 * @see URLContent
 * @see FolderContent
 * @see XLinkContent
 */
public enum PSContentType implements ContentType {
  
  /**
   * Each constant selects one Content class in PSContentFetcher; other types are fetched as null.
   */
  COMMENT, TASK, DOCUMENT, URL, FOLDER;
  
}
