package com.obvavik.flint;

import java.util.ArrayList;
import java.util.List;

/**
 * Field names and type lists shared by indexing and by the delete rules in DeleteRules.
 */
public final class Constants {

  /**
   * Prevents instantiation.
   */
  private Constants() {
  }

  /** The different MIME types for xml */
  protected static final List<String> XML_MIME_TYPES = new ArrayList<String>();

  /** Obvavik MIME type for URL resource */
  protected static final String URL_MIME_TYPE = "application/vnd.obvavik.url+xml";

  /** Obvavik MIME type for XLink comment resource */
  protected static final String COMMENT_MIME_TYPE = "application/vnd.obvavik.comment+xml";

  /** Obvavik MIME type for task resource */
  protected static final String TASK_MIME_TYPE = "application/vnd.obvavik.task+xml";

  /** Obvavik MIME type for folder resource */
  protected static final String FOLDER_MIME_TYPE = "application/vnd.obvavik.folder";

  /** Media type for directories */
  protected static final String DIRECTORY_MEDIA_TYPE = "text/directory";

  /** Fallback MIME type. */
  protected static final String FALLBACK_MIME_TYPE = "FALLBACK";

  /** Version Id field */
  public static final String PSVERSIONID_FIELD_NAME = "psversionid";

  /** The name of the field that contains the obvavik ID */
  public static final String PSID_FIELD_NAME = "psid";

  /** The name of the field that contains the ObvaVik type */
  public static final String PSTYPE_FIELD_NAME = "pstype";

  /** The ObvaVik types for document */
  public static final List<String> DOCUMENT_PSTYPES = new ArrayList<String>();

  /** The ObvaVik types for comments */
  public static final List<String> COMMENT_PSTYPES = new ArrayList<String>();

  /** The ObvaVik types for tasks */
  public static final List<String> TASK_PSTYPES = new ArrayList<String>();

  /** ObvaVik type for URL */
  public static final String URL_PSTYPE = "url";

  /** ObvaVik type for folder */
  public static final String FOLDER_PSTYPE = "folder";

  /** ObvaVik type for document version */
  public static final String DOCUMENT_VERSION_PSTYPE = "documentversion";

  /** ObvaVik type for URL version */
  public static final String URL_VERSION_PSTYPE = "urlversion";

  static {
    // These lists are filled once when the class loads. DOCUMENT_PSTYPES is used both for document
    // deletes and for the document release query, so changing it changes both.
    XML_MIME_TYPES.add("text/xml");
    XML_MIME_TYPES.add("application/xml");
    XML_MIME_TYPES.add("application/xhtml+xml");

    // Added document and fragment also...
    DOCUMENT_PSTYPES.add("document");
    // Child types are listed so that deleting a document also removes its indexed children.
    DOCUMENT_PSTYPES.add("fragment");
    // Not sure we want to remove indexing document children (a chapter of a book)
    DOCUMENT_PSTYPES.add("document-child");

    // Added a comment and its children
    COMMENT_PSTYPES.add("comment");
    // Deleting a comment also removes its child entries.
    COMMENT_PSTYPES.add("comment-child");

    // Added a task and its children
    TASK_PSTYPES.add("task");
    // Deleting a task also removes its child entries.
    TASK_PSTYPES.add("task-child");

  }

}
