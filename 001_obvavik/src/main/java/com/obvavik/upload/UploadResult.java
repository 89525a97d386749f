package com.obvavik.upload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class captures the outcome of uploading files to a group.
 *
 */
public final class UploadResult {

  /**
   * The validation error reported for each filename.
   */
  private final Map<String, String> validationErrors = new HashMap<>();

  /**
   * The validation warning reported for each filename.
   */
  private final Map<String, String> validationWarnings = new HashMap<>();

  /**
   * A list of files that should not be added to the index.
   */
  private final List<String> unindexFiles = new ArrayList<>();

  /**
   * All the parameters added for the process.
   */
  private final Map<String, Object> parameters = new ConcurrentHashMap<>();

  /**
   * The value user set details for each document.
   */
  private final Map<String, DocumentDetails> docDetails = new ConcurrentHashMap<>();

  /**
   * Maps the names of unzipped files to their generated parameter names.
   */
  private final Map<String, String> unzippedFiles = new ConcurrentHashMap<>();

  /**
   * Maps the names of unzipped folders to their generated parameter names.
   */
  private final Map<String, String> unzippedFolders = new ConcurrentHashMap<>();

  /**
   * Holds a list of files that have been renamed during this upload process.
   */
  private final List<String> renamedFiles = new ArrayList<>();

  /**
   * Start value of the counter used to make the unzipped parameter names unique.
   */
  private static final int UNZIPPED_FILE_COUNTER_START = 1000000;
  private int unzippedFileCounter = UNZIPPED_FILE_COUNTER_START;

  /**
   * True if a file has been overwritten
   */
  private boolean overwriteError = false;

  /**
   * Each request parameter becomes one entry: a single value is stored as a String and several
   * values as the String[] itself, so callers must check the type of getParameter. An empty array
   * is also stored as an array, and a null array or a null value throws, because the parameters
   * map rejects nulls.
   */
  public UploadResult(Map<String, String[]> params) {
    if (params == null) return;
    for (Map.Entry<String, String[]> p : params.entrySet()) {
      String name = p.getKey();
      String[] value = p.getValue();
      if (value.length == 1) {
        setParameter(name, value[0]);
      } else {
        setParameter(name, value);
      }
    }
  }

  public boolean hasOverwriteError() {
    return this.overwriteError;
  }

  public void setOverwriteError() {
    this.overwriteError = true;
  }

  public Iterator<String> getParameterNames() {
    return this.parameters.keySet().iterator();
  }

  public Object getParameter(String name) {
    return this.parameters.get(name);
  }

  public Iterator<String> getFilesWithValidationWarning() {
    return this.validationWarnings.keySet().iterator();
  }

  public String getValidationWarnings(String filepath) {
    return this.validationWarnings.get(filepath);
  }

  public String[] getLabels(String filepath) {
    // filepath must be non-empty, since charAt(0) throws on an empty string. One leading '/' is
    // dropped because document details are keyed by the path as given to addUploadedFile or
    // addUnzippedFile, with '/' separators, e.g. "/docs/a.xml" finds "docs/a.xml".
    String p = filepath.charAt(0) == '/' ? filepath.substring(1) : filepath;
    if (!this.docDetails.containsKey(p)) return null;
    return this.docDetails.get(p).labels();
  }

  public String getBehavior(String filepath) {
    String p = filepath.charAt(0) == '/' ? filepath.substring(1) : filepath;
    if (!this.docDetails.containsKey(p)) return null;
    return this.docDetails.get(p).behavior();
  }

  public String getDocumentID(String filepath) {
    String p = filepath.charAt(0) == '/' ? filepath.substring(1) : filepath;
    if (!this.docDetails.containsKey(p)) return null;
    return this.docDetails.get(p).documentid();
  }

  public Iterator<String> getFilesWithValidationError() {
    return this.validationErrors.keySet().iterator();
  }

  public String getValidationErrors(String filepath) {
    return this.validationErrors.get(filepath);
  }

  public void setValidationError(String filepath, String error) {
    this.validationErrors.put(filepath, error);
  }

  public void setValidationWarning(String filepath, String warning) {
    this.validationWarnings.put(filepath, warning);
  }

  public boolean hasValidationErrors() {
    return !this.validationErrors.isEmpty();
  }

  public boolean hasValidationWarnings() {
    return !this.validationWarnings.isEmpty();
  }

  /**
   * The parameters map is a ConcurrentHashMap, so a null name or value throws
   * NullPointerException.
   */
  public void setParameter(String name, Object value) {
    this.parameters.put(name, value);
  }

  /**
   * Returns the live map, not a copy, so changes made by callers are seen here.
   */
  public Map<String, Object> getParameters() {
    return this.parameters;
  }

  public List<String> getUnindexFiles() {
    return this.unindexFiles;
  }

  public void addUnindexFile(String filename) {
    this.unindexFiles.add(filename);
  }

  /**
   * paramName must be at least five characters long. The first five are replaced to form the
   * related keys, e.g. "file-3" gives "behavior-3" and "documentID-3". An empty docid adds no
   * parameter but is still kept in the document details.
   */
  public void addUploadedFile(String paramName, String filename,
      String behavior, String docid, String[] labels) {
    this.parameters.put(paramName, filename.replace(File.separatorChar, '/'));
    if (behavior != null) this.parameters.put("behavior-" + paramName.substring(5), behavior);
    if (docid != null && docid.length() > 0) {
      this.parameters.put("documentID-" + paramName.substring(5), docid);
    }

    // Labels count as absent when the array is empty or its first label is empty; only the first
    // entry is checked.
    String[] thelabels = labels != null && labels.length > 0 && labels[0].length() > 0 ? labels
        : null;
    this.docDetails.put(filename.replace(File.separatorChar, '/'), new DocumentDetails(docid,
        thelabels, behavior));
  }

  /**
   * This method adds a file to the list of unzipped files. At the same time it also adds the
   * document ID, the user title and the behavior if they have been set. The latter have to be
   * unique for the file so we use a naming scheme that adds a number (unzippedFileCounter)
   * to the parameter name so that it does not conflict with an existing parameter.
   * The labels are kept in the document details.
   * 
   * @param filename      The file name.
   * @param userTitle     The user title.
   * @param behavior      The behavior defined.
   * @param docid         The document ID. Maybe null.
   * @param labels        The labels defined for that file. Maybe null.
   */
  public void addUnzippedFile(final String filename,
                              final String userTitle,
                              final String behavior,
                              final String docid,
                              final String[] labels) {
    // The file and folder entries share one counter. Both write "userTitle-unzip-N" keys, so
    // separate counters would overwrite each other's titles. For example, a first file gets
    // "file-unzip-1000000" and a following folder gets "folder-unzip-1000001".
    this.unzippedFiles.put(filename, "file-unzip-"+this.unzippedFileCounter);
    this.parameters.put("file-unzip-"+this.unzippedFileCounter, filename);
    if (userTitle != null && userTitle.length() > 0) {
      this.parameters.put("userTitle-unzip-"+this.unzippedFileCounter, userTitle);
    }
    if (docid != null && docid.length() > 0) {
      this.parameters.put("documentID-unzip-"+this.unzippedFileCounter, docid);
    }
    if (behavior != null) {
      this.parameters.put("behavior-unzip-"+this.unzippedFileCounter, behavior);
    }
    String[] thelabels = labels != null && labels.length > 0 && labels[0].length() > 0 ? labels : null;
    this.docDetails.put(filename.replace(File.separatorChar, '/'), new DocumentDetails(docid, thelabels, behavior));
    // The counter is only incremented after all keys for this file are written, so they all carry
    // the same number.
    this.unzippedFileCounter++;
  }

  public Iterator<String> getAllUnzipped() {
    List<String> all = new ArrayList<>(this.unzippedFiles.keySet());
    all.addAll(this.unzippedFolders.keySet());
    return all.iterator();
  }

  /**
   * When a name is both an unzipped file and an unzipped folder, the file key wins.
   */
  public String getUnzippedKey(String name) {
    String fn = this.unzippedFiles.get(name);
    if (fn != null) {
      return fn;
    } else {
      return this.unzippedFolders.get(name);
    }
  }

  public void addUnzippedFolder(String foldername, String userTitle) {
    this.unzippedFolders.put(foldername, "folder-unzip-"+this.unzippedFileCounter);
    this.parameters.put("folder-unzip-"+this.unzippedFileCounter, foldername);
    if (userTitle != null && userTitle.length() > 0) {
      this.parameters.put("userTitle-unzip-"+this.unzippedFileCounter, userTitle);
    }
    this.unzippedFileCounter++;
  }

  /**
   * Adds a file name change to the list of renamed files, unless already listed.
   * 
   * @param before Original filename.
   * @param after  New filename.
   */
  public void addRenamedFile(String before, String after) {
    String change = before+" --> "+after;
    // A duplicate is detected only when both names match exactly. The check is a linear scan of
    // the list.
    if (!this.renamedFiles.contains(change)) {
      this.renamedFiles.add(change);
    }
  }

  /**
   * Returns a formatted list of renamed filenames.
   * @return a new line separate list with the previous name of the files
   *         and their new name or an empty string.
   */
  public String getRenamedFilesMessage() {
    // Every entry, including the last, ends with "\n". With no renamed files the result is "".
    StringBuilder message = new StringBuilder();
    for (final String mg : this.renamedFiles) {
      message.append(mg).append("\n");
    }
    return message.toString();
  }

  private static class DocumentDetails {

    private final String documentid;
    private final String[] labels;
    private final String behavior;

    /**
     * Initialises the document details.
     *
     * @param docid Document ID.
     * @param labs  List of labels the user wants to assign.
     * @param beh   Actual behavior.
     */
    public DocumentDetails(final String docid, final String[] labs, final String beh) {
      this.documentid = docid;
      this.labels = labs;
      this.behavior = beh;
    }

    public String behavior() {
      return this.behavior;
    }

    public String documentid() {
      return this.documentid;
    }

    public String[] labels() {
      return this.labels;
    }
  }

}
