package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xml.Schematron;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Rules;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;
import com.obvavik.psml.Structure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.io.IOUtils;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.AssertOrReport;
import org.obvavik.schematron.svrl.SchematronOutput;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The convert to PSML thread.
 */
public final class ConvertToPSMLThread extends ProcessThread {

  /**
   * Log for debugging
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ConvertToPSMLThread.class);

  /**
   * Document formats to convert.
   */
  protected static final String[] URI_FORMATS = { "standard" };

  /**
   * Regex matching property name=document-type in PSXML
   */
  private static final Pattern DOCUMENT_TYPE_PROPERTY = Pattern.compile("<property\\s+name=\"document-type\"\\s*>([a-zA-Z0-9_]+)<\\/property>");

  /**
   * Total number of document to convert.
   */
  private long total = 0;

  /**
   * Current document number.
   */
  private int current = 0;

  /**
   * Only validate PSXML content.
   */
  private boolean validateOnly = false;

  /**
   * Convert all the groups in a project.
   */
  private boolean projectGroups = false;

  /**
   * The PSXML to PSML templates.
   */
  private static Templates thePSXMLToPSMLTemplates = null;

  /**
   * Cached schematron validators keyed on the schematron path.
   */
  private final Map<String, Validator> validators = new HashMap<>();

  /**
   * Helper for clearing documents from cache after conversion.
   */
  private Cache xmlCache;

  /**
   * Create a new convert to PSML thread.
   */
  private ConvertToPSMLThread(String username, Group group) {
    super(username, "Converting to PSML for group " + group.getName(), group);
    CacheManager manager = CacheManager.getInstance();
    this.xmlCache = manager.getCache("xml-documents");
  }

  /**
   * Sets the validate only option.
   *
   * @param validate_only If only content should be validated
   */
  public void setValidateOnly(boolean validate_only) {
    this.validateOnly = validate_only;
  }

  /**
   * Sets the project groups option.
   *
   * @param project_groups If applied to a groups in a project
   */
  public void setProjectGroups(boolean project_groups) {
    this.projectGroups = project_groups;
  }

  /**
   * Sets the total number of documents.
   *
   * @param total_docs the total number of documents
   */
  public void setTotalDocuments(long total_docs) {
    this.total = total_docs;
  }

  /**
   * In project mode, this converts each non-archived group owned by the project that still
   * supports the standard format. The finally block always closes the database and reports
   * completion, including after the early returns.
   */
  @Override
  public void process() {

    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }

    Transaction tr = new Transaction(db);
    ConversionResult result = new ConversionResult(0, false, false);
    Long group_id = getGroupID();
    boolean withErrors = false;
    int total_docs = 0;
    int total_groups = 0;

    try {

      Group main_group = DatabaseQuery.getGroupById(db, group_id);
      if (main_group == null) {
        fail("There is no group or project with id " + group_id);
        tr.abort();
        return;
      }

      if (this.projectGroups) {

        Collection<Group> groups = DatabaseQuery.getGroupsByOwnerDirectoryNonArchivedCol(db, main_group.getName());
        for (Group group : groups) {

          // Groups whose supportStandardFormat is missing or anything other than "true" are
          // skipped, as is the project group itself.
          Properties props = GroupProperties.get(db, group);

          // Only groups still supporting the standard format, excluding the project itself
          if ("true".equals(props.get("supportStandardFormat")) && !group.getName().equals(main_group.getName())) {
            result = convertGroup(db, tr, group);
            // An aborted group ends the whole run, and its counts and errors are not added to the
            // totals.
            if (result.getAborted())
              return;
            if (result.getErrors())
              withErrors = true;
            total_docs += result.getTotalDocuments();
            total_groups++;
          }

        }

      } else {

        result = convertGroup(db, tr, main_group);
        if (result.getAborted())
          return;
        if (result.getErrors())
          withErrors = true;
        total_docs += result.getTotalDocuments();
        total_groups++;

      }

    } catch (StartTransactionException tex) {
      fail("Failed to start transaction");
      tr.abort();

    } catch (DatabaseException dex) {
      fail("Failed to communicate with database: " + dex.getMessage());
      tr.abort();

    } catch (Exception ex) {
      fail("Failed unexpectedly: " + ex.getMessage());
      tr.abort();
    } finally {
      db.close();
      db = null;

      // Validate-only runs with findings are reported through fail() and then completed with a
      // null message.
      if (withErrors) {
        fail((this.validateOnly ?
            "There were some validation errors/warnings" : total_docs + " document(s) converted to PSML and there were some errors") +
            ", see logs for more details. " + (this.projectGroups ?
                total_groups + " group(s) processed." : ""));
        complete(null);
      } else {
        complete((this.validateOnly ?
            "There were no validation errors, you can proceed with conversion. " : total_docs + " document(s) converted to PSML. ") +
            (this.projectGroups ?
                total_groups + " group(s) processed." : ""));
      }
    }

  }

  /**
   * Convert a group of documents to PSML.
   *
   * @param db    The database.
   * @param tr    The database transaction.
   * @param group The group to process documents in.
   *
   * @return The conversion result (number of documents converted, errors and whether it was aborted).
   *
   * @throws StartTransactionException If we can't start another transaction
   * @throws QueryFailedException      If the group URIs can't be queried
   * @throws GetCollectionException    If the new URI records can't be retrieved
   * @throws CommitTransactionException If we can't commit another transaction 
   * @throws DatabaseException 
   */
  private ConversionResult convertGroup(Database db, Transaction tr, Group group) throws StartTransactionException, QueryFailedException, GetCollectionException, CommitTransactionException, DatabaseException {
    boolean withErrors = false;
    Collection<Long> toindex = new ArrayList<Long>();

    // One transaction per group. It is committed document by document and again at the end, or
    // aborted on cancel.
    tr.begin();

    // Find the groupURI for this group that contains <project>/<group>/<doc_path>
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    // A group without a default GroupURI counts as having errors, not as aborted, so a project run
    // moves on to the next group.
    if (guri == null) {
      updateStatus(ProcessStage.Status.WARNING, "Default GroupURI could not be found for group: " + group.getName());
      return new ConversionResult(0, true, false);
    }

    // Get all URIs for this group
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents for group: " + group.getName());
    Collection<Long> curis = DatabaseQuery.getURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, null, URI_FORMATS);
    Collection<Long> auris = DatabaseQuery.getURIsByGroupURIArchivedFormatsCol(db, guri, URI_FORMATS);

    // A set, so a URI returned both as current and as archived is handled once.
    Set<Long> uris = new HashSet<Long>();
    uris.addAll(curis);
    uris.addAll(auris);

    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " documents to convert");

    for (Long uid : uris) {
      // Not reset per group. In project mode it counts across all groups, in line with the total
      // set through setTotalDocuments.
      this.current++;

      URI uri = DatabaseQuery.getURIById(db, uid);
      updateStatus(ProcessStage.Status.INPROGRESS, (this.validateOnly ?
          "Validating conversion to PSML of document " :
            "Converting to PSML document ") + uri.getDecodedPath() + " (URIID " + uri.getId() + ")");
      LOGGER.debug("Converting document {} (URIID {})", uri.getDecodedPath(), uri.getId());

      String spath = uri.getPath();
      // Only paths ending in ".xml" are converted. Other URIs never reach the converted count, so
      // they also keep supportStandardFormat from being turned off.
      if (spath != null && spath.endsWith(".xml")) {
        int i = spath.lastIndexOf('.');
        // For example, "/ps/acme/docs/a.xml" becomes "/ps/acme/docs/a.psml".
        String tpath = spath.substring(0, i) + ".psml";

        // Check no URI already exists for target path
        URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), tpath);
        // Converting would give a second URI for the same path, so the document is skipped.
        if (turi != null) {
          updateStatus(ProcessStage.Status.ERROR, "URI already exists for: " + tpath + " (URIID " + uri.getId() + ")");
          withErrors = true;
          continue;
        }

        // Check document ID still valid with new standards
        if (!URIRule.isValidDocumentID(uri.getDocID())) {
          updateStatus(ProcessStage.Status.WARNING, "Invalid Doc ID \"" + uri.getDocID() + "\" will be removed during conversion (URIID " + uri.getId() + ")");
          // In validate-only mode an invalid doc ID is only counted as an error; otherwise it is
          // cleared on the URI.
          if (!this.validateOnly)
            uri.setDocID(null);
          else
            withErrors = true;
        }

        // Backup and read PS standard
        String standard = null;
        try {
          standard = backupExisting(db, group, uri);
        } catch (Exception ex) {
          updateStatus(ProcessStage.Status.ERROR, "Unable to backup PS standard document: " + ex.getMessage() + " (URIID " + uri.getId() + ")");
          withErrors = true;
          continue;
        }

        // Validate PS standard (WARNING if not valid)
        if (!validateWithSchemaAndSchematron(standard, false)) {
          // An invalid PS standard is only a warning when converting, but counts as an error in
          // validate-only mode.
          updateStatus(ProcessStage.Status.WARNING, "See document: " + getLogBackupPath(group, uri, false) + " (URIID " + uri.getId() + ")");
          if (this.validateOnly)
            withErrors = true;
        }

        // Derived PSML from standard and compare to PS standard to check it works!
        if (!convertToPSMLAndCompare(standard, group, uri)) {
          // The transform-and-compare check runs in both modes. A mismatch skips the document.
          withErrors = true;
          continue;
        }

        // Validate current standard format with the new standard conversion format
        File sfile = new File(URIRule.getRealPath(Settings.getContextPath(), spath));
        // Section formats are parsed from the file on disk, not the fetched copy. A parse failure
        // skips the document.
        Map<String, String> section_formats = parseStandardFormat(sfile);
        if (section_formats == null) {
          updateStatus(ProcessStage.Status.ERROR, "See invalid document: " + getLogBackupPath(group, uri, false) + " (URIID " + uri.getId() + ")");
          withErrors = true;
          continue;
        }
        
        // Check for document type property (e.g. psdoctype)
        String documenttype = null;
        String behavior = uri.getBehavior();
        Matcher m = DOCUMENT_TYPE_PROPERTY.matcher(standard);
        // The document type is taken only when the behavior does not already hold it between
        // hyphens. For example, behavior "standard-report-" with property value "report" is left
        // alone.
        if (m.find() && (behavior == null || behavior.indexOf("-"+m.group(1)+"-") == -1)) {
          documenttype = m.group(1);
          updateStatus(ProcessStage.Status.WARNING, "Document type will be updated to \"" + documenttype + "\" during conversion (URIID " + uri.getId() + ")");
          // The behavior is updated later
        }

        if (!this.validateOnly) {

          // Create PSML file from PS standard
          File tfile = new File(URIRule.getRealPath(Settings.getContextPath(), tpath));
          String psml = convertFile(sfile, tfile, uri);
          if (psml == null) {
            withErrors = true;
            continue;
          }

          // Update Structure XLink
          XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
          Structure.StructureHandler screator = new Structure.StructureHandler(xmlStructure);
          screator.addStandardFragment(null);

          Date first_edit = null;
          try {

            // Update URI
            uri.setPath(tpath);

            // Set the new behavior, remove standard from the end and set to editor and set document-type if present
            if(behavior != null) {
              // "standard-master-…" becomes "psml-references-". A found document type gives
              // "psml-<type>-". Otherwise the part before the first hyphen is replaced, e.g.
              // "standard-report-" becomes "psml-report-". A null behavior, or one without a
              // hyphen, gives "psml--".
              int j = uri.getBehavior().indexOf('-');
              if (j != -1) {
                if(behavior.startsWith("standard-master-"))
                  uri.setBehavior("psml-references-");
                else if(documenttype != null)
                  uri.setBehavior("psml-" + documenttype + "-");
                else
                  uri.setBehavior("psml" + behavior.substring(j));
              } else
                uri.setBehavior("psml--");
            } else
              uri.setBehavior("psml--");
            uri.setType("application/vnd.obvavik.psml+xml");

            // Convert edits and add to structure
            first_edit = convertEdits(db, uri, screator, section_formats);

          } catch (Exception ex) {
            // The transaction is aborted and restarted before the next document, and the new PSML
            // file is removed. The PS standard file is still in place.
            updateStatus(ProcessStage.Status.ERROR, "Unable to convert edits: " + ex.getMessage());
            tr.abort();
            tr.begin();
            if (!tfile.delete())
              updateStatus(ProcessStage.Status.ERROR, "Unable to delete PSML file: " + tpath);
            withErrors = true;
            continue;
          }

          try {

            // Set date (for hist) to first edit date or now if no edits
            if (uri.getDateCreated() == null)
              uri.setDateCreated(first_edit != null ? new Date(first_edit.getTime()) : new Date());

            addFragmentsToStructureXLink(screator, xmlStructure, uri, group, psml, db);

          } catch (Exception ex) {
            updateStatus(ProcessStage.Status.ERROR, "Unable to create structure xlink: " + ex.getMessage() + (ex.getCause() != null ? ": " + ex.getCause().getMessage() : ""));
            tr.abort();
            tr.begin();
            if (!tfile.delete())
              updateStatus(ProcessStage.Status.ERROR, "Unable to delete PSML file: " + tpath);
            withErrors = true;
            continue;
          }

          // Cached XML for the URI and its releases is dropped before committing, so the cache
          // cannot serve the PS standard version.
          clearDocumentCache(db, group, uri);

          // Commit to db
          tr.commitAndStart();

          // Only documents committed here are counted as converted and sent to the changes batch.
          toindex.add(uid);

          // The PS standard file is deleted only after the commit. A failed delete is a warning
          // but still marks the run as having errors.
          if (!sfile.delete()) {
            updateStatus(ProcessStage.Status.WARNING, "Failed to delete PS standard file: " + spath);
            withErrors = true;
          }
        }

        // Check if cancelled
        if (wasCancelled()) {
          // Cancellation is checked after each .xml document. The open transaction is aborted, but
          // documents already committed stay converted.
          tr.abort();
          return new ConversionResult(toindex.size(), withErrors, true);
        }
      } else {

        updateStatus(ProcessStage.Status.WARNING, "Conversion will set file to non PSML: " + spath + " (URIID " + uri.getId() + ")");
        // Clearing the behavior is committed at once, even though the URI is not counted as
        // converted.
        if (!this.validateOnly) {
          uri.setBehavior(null);
          tr.commitAndStart();
        } else {
          withErrors = true;
        }
      }

    }

    ChangesManager changes = ChangesManager.getInstance();
    String batch = "Convert to PSML for group " + group.getName();
    // One changes batch per group, covering only committed conversions. URIs are reloaded by ID
    // after the commits.
    changes.startBatch(db, batch);
    for (Long uid : toindex) {
      changes.modifyURI(db, batch, DatabaseQuery.getURIById(db, uid), group);
    }
    changes.completeBatch(db, batch);

    // If converted all docs then set group property to stop converting if new documents added
    if (toindex.size() == uris.size() && !this.validateOnly) {
      // supportStandardFormat is turned off only when every URI in the group was committed as
      // converted. Any skipped, failed or non-.xml URI leaves it on, so the group can be converted
      // again.
      try {
        Properties currentProps = GroupProperties.getOverwritten(db, group);
        currentProps.put("supportStandardFormat", "false");

        // Force re-publish
        group.setFlags(Flags.add(group.getFlags(), 'v'));

        GroupProperties.set(db, group, currentProps);
        updateStatus(ProcessStage.Status.INPROGRESS, "Set group property supportStandardFormat=false");
      } catch (IOException e) {
        updateStatus(ProcessStage.Status.ERROR, "Unable to update supportStandardFormat group property");
        withErrors = true;
      }
    }

    // When cancelled here, the group property change in this transaction is aborted.
    if (wasCancelled()) {
      tr.abort();
      return new ConversionResult(toindex.size(), withErrors, true);
    }

    tr.commit();

    return new ConversionResult(toindex.size(), withErrors, false);
  }

  /**
   * Clear documents from cache.
   */
  private void clearDocumentCache(Database db, Group group, URI uri) throws QueryFailedException {
    // Clear XML documents from the XML cache
    String key = String.valueOf(group.getId()) + "-" + String.valueOf(uri.getId()) + "-";
    // Keys are "<groupId>-<uriId>-" for the current document, and the same key with a release
    // XLink ID appended, e.g. "12-345-" and "12-345-678".
    this.xmlCache.remove(key);
    Collection<XLink> versions = URIRule.getReleasesForURI(db, uri);
    for (XLink version : versions) {
      this.xmlCache.remove(key + String.valueOf(version.getId()));
    }
  }

  /**
   * Backup the PS standard document for a URI.
   *
   * @param db    The database.
   * @param group The group.
   * @param uri   The URI.
   *
   * @return The PS standard.
   *
   * @throws URIException             If File fails to read.
   * @throws FileNotFoundException    If file is not found.
   * @throws IOException              If file fails to write.
   */
  private String backupExisting(Database db, Group group, URI uri) throws URIException, FileNotFoundException, IOException {

    File backup = new File(getBackupPath(group, uri, false));

    // Read document
    URIFetcher fetcher = new InternalURIFetcher(URIRule.getURIString(uri), null);
    // The document is fetched through the internal URI fetcher, not read from disk. Any status
    // other than SUCCESS throws, and the caller skips the document.
    fetcher.getDocument();
    if (fetcher.getStatus() != URIFetcherStatus.SUCCESS)
      throw new URIException("URI Fetcher error: " + fetcher.getStatus() + " - " + fetcher.getStatusMessage());

    // Make sure there is a backup directory
    File backup_folder = backup.getParentFile();
    if (!backup_folder.exists()) {
      if (!backup_folder.mkdirs())
        throw new URIException("Unable to create directory: " + backup_folder.getCanonicalPath());
    }

    // Read the fetched content
    InputStream is = fetcher.getContent();
    String standard = null;
    try {
      // Read and written as UTF-8, so the backup file and the returned string hold the same text.
      standard = IOUtils.toString(is, StandardCharsets.UTF_8);
    } finally {
      is.close();
    }

    // Write to backup location
    OutputStream fout = new FileOutputStream(backup);
    try {
      IOUtils.write(standard, fout, StandardCharsets.UTF_8);
    } finally {
      fout.close();
    }

    return standard;
  }

  /**
   * Get the path on the server to backup a PS standard document.
   *
   * @param group The group that the document belongs to.
   * @param uri   The URI.
   * @param psml  If the path should have the PSML extension.
   *
   * @return The path on the server for the PS standard file.
   */
  private String getBackupPath(Group group, URI uri, boolean psml) {
    // This is the length of the group's URI path prefix: sitePrefix, one separator and the group
    // name. With sitePrefix "/ps" and group "acme-docs" that is 3 + 1 + 9 = 13, so
    // "/ps/acme/docs/a%20b.xml" leaves "/a%20b.xml".
    int group_path_length = TemplateConstants.get("sitePrefix").length() + group.getName().length() + 1;
    // The remainder is decoded and placed under ".backup" in the group's document folder, e.g.
    // "<documentPath>/acme/docs/.backup/a b.xml".
    String path = Settings.getDocumentPath() + "/" + group.getName().replace('-', '/') + "/.backup" + URLCoder.decode(uri.getPath().substring(group_path_length));
    // Replaces the last four characters, which are ".xml" for the paths handled here, e.g. "a
    // b.xml" becomes "a b.psml".
    if (psml)
      path = path.substring(0, path.length() - 4) + ".psml";
    return path;
  }

  /**
   * Get the path on the server to backup a PS standard document for logging.
   *
   * @param group The group that the document belongs to.
   * @param uri   The URI.
   * @param psml  If the path should have the PSML extension.
   *
   * @return The path on the server for the PS standard file for logging.
   */
  private String getLogBackupPath(Group group, URI uri, boolean psml) {
    // Same relative path as getBackupPath but without the server folder, so log messages show the
    // path inside the backup folder.
    int group_path_length = TemplateConstants.get("sitePrefix").length() + group.getName().length() + 1;
    String path = URLCoder.decode(uri.getPath().substring(group_path_length));
    if (psml)
      path = path.substring(0, path.length() - 4) + ".psml";
    return path;
  }

  /**
   * Validates a document with the schema and schematron.
   *
   * @param document The document to validate.
   * @param psml     If validating the PSML output.
   *
   * @return If the document is valid or not.
   */
  private boolean validateWithSchemaAndSchematron(String document, boolean psml) {

    boolean res = true;

    // Schema validation
    String schemaPath = "ps://com/obvavik/load/" + (psml ? "psml-portable" : "psstandard-to-psml") + ".xsd";
    // For the PS standard, findings are warnings and schematron still runs after schema errors.
    // For PSML they are errors, and schema errors return false at once. Failing to run either
    // validator always returns false.
    ProcessStage.Status logStatus = psml ? ProcessStage.Status.ERROR : ProcessStage.Status.WARNING;
    try {
      List<String> errors = XMLHelpers.validateXmlFileWithSchemaReturnErrors(document, schemaPath, null);
      if (!errors.isEmpty()) {
        for (String error : errors)
          updateStatus(logStatus, error);

        if (psml)
          return false;
        res = false;
      }
    } catch (SAXException | IOException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Unable to schema validate document: " + ex.getMessage());
      return false;
    }

    // Schematron validation
    String schematronPath = "/com/obvavik/load/" + (psml ? "psml-portable" : "psstandard-to-psml") + ".sch";
    InputStream schematronStream = ConvertToPSMLThread.class.getResourceAsStream(schematronPath);
    Validator validator;
    try {
      validator = loadSchematronValidator(schematronPath, schematronStream);
    } finally {
      IOUtils.closeQuietly(schematronStream);
    }
    if (validator == null)
      return false;

    try {
      // max-xrefs defaults to 3000 when maxForwardXRefs is not set.
      Map<String, Object> parameters = Collections.singletonMap("max-xrefs", (Object)GlobalSettings.get("maxForwardXRefs", 3000));

      SchematronResult result = validator.validate(new StreamSource(new StringReader(document)), parameters);
      if (result.hasAsserts()) {
        SchematronOutput output = result.toSchematronOutput();
        for (AssertOrReport assertOrReport : output.getFailedAsserts()) {
          updateStatus(logStatus, assertOrReport.toMessageString());
          res = false;
        }
      }
      return res;
    } catch (SchematronException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Unable to schematron validate document: " + ex.getMessage());
      return false;
    }
  }

  /**
   * Loads the schematron validator.
   *
   * @param key The path of the schematron schema on the server.
   * @param sch The schematron input stream.
   *
   * @return The validator, or null if could not load it.
   */
  private Validator loadSchematronValidator(String key, InputStream sch) {
    // Validators are cached per thread instance, keyed by the two schematron resource paths, so
    // each one compiles at most once per run when loading succeeds.
    Validator validator = this.validators.get(key);
    if (validator == null) {

      // Create the validator
      try {
        validator = Schematron.newValidator(new StreamSource(sch));
      } catch (SchematronException ex) {
        updateStatus(ProcessStage.Status.ERROR, "Failed to load schematron schema " + key + ": " + ex.getMessage());
        return null;
      }

      // Cache it
      this.validators.put(key, validator);
    }

    return validator;
  }

  /**
   * Gets the section formats from the current format file in the standard format.
   *
   * @param sfile The current format file in standard format.
   *
   * @return The section formats, or null if the file could not be parsed.
   */
  private Map<String, String> parseStandardFormat(File sfile) {
    StandardFormatHandler shandler = new StandardFormatHandler();
    List<String> errors = new ArrayList<String>();
    try {
      XMLHelpers.parse(new FileInputStream(sfile), shandler, errors, null);
    } catch (FileNotFoundException e) {
      updateStatus(ProcessStage.Status.ERROR, "Could not find PS standard file to parse " + sfile.getPath());
      return null;
    } catch (FoundationException e) {
      updateStatus(ProcessStage.Status.ERROR, "Exception parsing PS standard file: " + e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
      return null;
    }

    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors)
        err.append(e + "\n");
      updateStatus(ProcessStage.Status.ERROR, "Failed to parse PS standard file: " + err.toString());
      return null;
    }
    return shandler.getSectionFormats();
  }

  /**
   * Converts the PS standard to PSML using the transformation. The PSML text is then compared.
   *
   * @param standard The PS standard document.
   * @param group    The group that the document belongs to.
   * @param uri      The URI.
   *
   * @return If the PSML output is the same as the text in the PS standard.
   */
  private boolean convertToPSMLAndCompare(String standard, Group group, URI uri) {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // This transform has no host URL parameter. Its output is only validated and compared, and is
    // saved only as a copy when something fails.
    if (!transformStandardXMLToPSML(new ByteArrayInputStream(standard.getBytes(StandardCharsets.UTF_8)), out, null, null, null))
      return false;

    String psml = new String(out.toByteArray(), StandardCharsets.UTF_8);

    // Compare text of PSML to PS Standard
    CompareTextHandler chandler = new CompareTextHandler();
    List<String> errors = new ArrayList<String>();
    try {
      XMLHelpers.parse(new ByteArrayInputStream(standard.getBytes(StandardCharsets.UTF_8)), chandler, errors, null);
    } catch (FoundationException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Exception parsing PS standard document: " + ex.getMessage() + (ex.getCause() != null ? ": " + ex.getCause().getMessage() : ""));
      updateStatus(ProcessStage.Status.ERROR, "See invalid document: " + getLogBackupPath(group, uri, false) + " (URIID " + uri.getId() + ")");
      return false;
    }

    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors)
        err.append(e + "\n");
      updateStatus(ProcessStage.Status.ERROR, "Failed to parse PS standard document: " + err.toString());
      updateStatus(ProcessStage.Status.ERROR, "See invalid document: " + getLogBackupPath(group, uri, false) + " (URIID " + uri.getId() + ")");
      return false;
    }
    String backup_path = getBackupPath(group, uri, true);

    // Valid with schema and schematron
    boolean success = true;
    // A validation failure does not stop the comparison, so every error for the document is
    // reported together.
    if (!validateWithSchemaAndSchematron(psml, true)) {
      success = false;
    }

    chandler.setCompare();
    try {
      // The second pass reuses the errors list, which is empty here because the first pass
      // returned on any error.
      XMLHelpers.parse(new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8)), chandler, errors, null);
    } catch (FoundationException e) {
      updateStatus(ProcessStage.Status.ERROR, "Exception parsing PSML document: " + e.getMessage() + (e.getCause() != null ? ": " + e.getCause().getMessage() : ""));
      success = false;
    }

    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors)
        err.append(e + "\n");
      updateStatus(ProcessStage.Status.ERROR, "Failed to parse PSML document: " + err.toString());
      success = false;
    }

    String message = chandler.getMessage();
    if (message != null) {
      updateStatus(ProcessStage.Status.ERROR, message);
      success = false;
    }

    // Save PSML copy for comparison
    if (!success) {
      // The PSML copy is written beside the PS standard backup, with the .psml extension, only
      // when something failed.
      try {
        OutputStream fout = new FileOutputStream(new File(backup_path));
        try {
          IOUtils.write(psml, fout, StandardCharsets.UTF_8);
        } finally {
          fout.close();
        }
      } catch (Exception e) {
        updateStatus(ProcessStage.Status.ERROR, "Unable to save PSML document: " + e.getMessage());
        return false;
      }
      updateStatus(ProcessStage.Status.ERROR, "See document: " + getLogBackupPath(group, uri, true) + " (URIID " + uri.getId() + ")");
    }

    return success;
  }

  /**
   * Coverts PS standard XML to PSML using the standard xslt and saves to file to be converted.
   *
   * @param source      The source PS standard file.
   * @param destination The destination PSML to write to.
   * @param uri         The URI.
   *
   * @return The PSML created or null.
   */
  private String convertFile(File source, File destination, URI uri) {

    // Check doesn't already exist
    if (destination.exists()) {
      // An existing target file is never overwritten; the document is reported and skipped.
      updateStatus(ProcessStage.Status.ERROR, "File already exists for " + destination.getPath());
      return null;
    }

    // Create URL of server (for URIs)
    String psml = null;
    String host_url = uri.getScheme() + "://" + uri.getHost().getName();
    if (uri.getPort() != null && Rules.getDefaultPort(uri.getScheme()) != uri.getPort())
      host_url += (":" + uri.getPort());

    // Transform and write to file
    try {

      LOGGER.debug("Creating PSML document {}", destination.getCanonicalPath());

      // Transform the PS Standard XML into PSML
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Unlike the comparison transform, this one passes the host URL, built from the URI's
      // scheme, host and port.
      if (!transformStandardXMLToPSML(new FileInputStream(source), out, null, null, host_url))
        return null;

      psml = new String(out.toByteArray(), StandardCharsets.UTF_8);
      // A plain text check on the serialized output: PSML without any section element is rejected
      // before a file is written.
      if (psml.indexOf("<section") == -1) {
        updateStatus(ProcessStage.Status.ERROR, "PSML would have no <section> elements " + source.getPath());
        return null;
      }

      // Write PSML to file
      OutputStream fout = new FileOutputStream(destination);
      try {
        IOUtils.write(psml, fout, StandardCharsets.UTF_8);
      } finally {
        fout.close();
      }

    } catch (FileNotFoundException e) {
      updateStatus(ProcessStage.Status.ERROR, "Could not find PS standard file to convert " + source.getPath());
      return null;
    } catch (IOException e) {
      updateStatus(ProcessStage.Status.ERROR, "Could not get PSML path " + destination.getPath());
      return null;
    }

    return psml;
  }

  /**
   * Finds all edits for a URI, converts them to PSML and adds them as standard fragments to the structure xlink.
   *
   * @param db              The database.
   * @param uri             The URI.
   * @param screator        The structure handler.
   * @param section_formats The section formats e.g. <section format="psxreflist"...
   *
   * @return The date of the earliest edit, or null.
   *
   * @throws DatabaseException
   */
  private Date convertEdits(Database db, URI uri, Structure.StructureHandler screator, Map<String, String> section_formats) throws DatabaseException {
    // Ends as the earliest non-null XLink date among the converted edits, or null when none has a
    // date.
    Date first = null;

    int nb = 0;

    // Create URL of server (for URIs)
    String host_url = uri.getScheme() + "://" + uri.getHost().getName();
    if (uri.getPort() != null && Rules.getDefaultPort(uri.getScheme()) != uri.getPort())
      host_url += (":" + uri.getPort());

    // Find edits, convert them to PSML and add to the structure XLink
    Collection<Locator> locs = uri.getLocatorsCol();
    for (Locator locator : locs) {

      String fragment = locator.getFragment();
      // Null, "default" and discussion fragments are not converted and get no standard fragment in
      // the structure.
      if (fragment != null && !"default".equals(fragment) && !fragment.endsWith("//Discussion")) {

        // Add fragment
        screator.addStandardFragment(fragment);

        // Get edits
        Collection<LocatorForXLink> lfxs = locator.getXLinksForLocatorCol(Predicates.predicateLocatorForXLinkByContentrolesDescending(db, new String[] { "Documentation", "Documentation-Original" }));
        for (LocatorForXLink lfx : lfxs) {
          XLink xl = lfx.getXLink();
          Iterator<Content> conti = xl.getContents();
          // Only the first content of each XLink is converted.
          if (conti.hasNext()) {
            Content cont = conti.next();

            // ignore plain text edits / notes
            if ("text/plain".equals(cont.getType()))
              continue;

            // Any content type other than plain text or XML throws, and the caller's catch rolls
            // back the document.
            if (!"text/xml".equals(cont.getType()))
              throw new DatabaseException("Invalid edit content type " + cont.getType() + " on XLink " + xl.getId());

            // Convert to PSML and add to structure xlink
            String data = cont.getData();

            LOGGER.debug("Converting Edit ID {} with standard content: {}", xl.getId(), data);

            // When the content data is null, this empty fragment element replaces it, with the
            // fragment id escaped for use in an attribute.
            String new_data = "<fragment id=\"" + XML.escapeAttr(fragment) + "\" />";
            if (data != null) {

              // Transform the PS Standard XML into PSML
              InputStream in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              int i = fragment.indexOf('.');
              // The section id is the fragment up to its first dot, e.g. fragment "2.1" looks up
              // the format of section "2". With no dot, the whole fragment is used. An unknown
              // section gives a null format, so no sectionformat parameter is set.
              String section_id = i == -1 ? fragment : fragment.substring(0, i);
              if (!transformStandardXMLToPSML(in, out, fragment, section_formats.get(section_id), host_url))
                throw new DatabaseException("Unable to transform edits to PSML");
              StringBuffer psml = new StringBuffer(new String(out.toByteArray(), StandardCharsets.UTF_8));
              // The XML declaration is stripped so the result can be stored as fragment content.
              new_data = XMLUtils.removeXMLDeclaration(psml).toString();

              // Whitespace-only output throws, and the caller then rolls back the whole document.
              if (new_data.trim().length() == 0)
                throw new DatabaseException("PSML content would be empty for XLink:" + xl.getId());
            } else
              updateStatus(ProcessStage.Status.WARNING, "Edit content data is null on XLink:" + xl.getId());

            // Update content and xlink
            cont.setData(new_data);
            cont.setType("application/vnd.obvavik.psml+xml");

            // Track date of first edit
            if (first == null || (xl.getDate() != null && first.getTime() > xl.getDate().getTime()))
              first = xl.getDate();

            nb++;

            LOGGER.debug("Converted Edit ID {} to PSML content: {}", xl.getId(), new_data);
          }
        }
      }
    }

    updateStatus(ProcessStage.Status.INPROGRESS, "Converted " + nb + " edits to PSML");

    return first;
  }

  /**
   * Transforms PS Standard XML to PSML.
   *
   * @param standardXML The PS standard XML.
   * @param psml        The PSML (converted) content.
   * @param fragment    An optional fragment transform parameter.
   * @param format      An optional section format transform parameter.
   * @param hosturl     An optional host URL transform parameter.
   *
   * @return If the transformation succeeded.
   */
  private boolean transformStandardXMLToPSML(InputStream standardXML, OutputStream psml, String fragment, String format, String hosturl) {

    try {
      // Create the XSLT transformer
      Transformer t = createTemplates().newTransformer();
      // A new Transformer is made for each call because a Transformer is not safe to share,
      // whereas the compiled Templates can be shared.
      try {
        // Create a reference to the XML source (external entities are not resolved)
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Source source = new SAXSource(reader, new InputSource(standardXML));

        if (fragment != null)
          t.setParameter("fragment", fragment);

        if (format != null)
          t.setParameter("sectionformat", format);

        if (hosturl != null)
          t.setParameter("hosturl", hosturl);

        // Transform the source XML to the output stream.
        t.transform(source, new StreamResult(psml));

        return true;
      } finally {
        // Both streams are always closed here, so callers must not reuse them. Closing a
        // ByteArrayOutputStream has no effect, so callers can still read its bytes.
        psml.close();
        standardXML.close();
        t = null;
      }
    } catch (SAXException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Failed to create XML reader for XSLT transformation" + ex.getMessage());
    } catch (TransformerConfigurationException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Failed to create XSLT transformer" + ex.getMessage());
    } catch (TransformerException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Failed to transform PS Standard XML" + ex.getMessage());
    } catch (IOException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Failed to read PS Standard XML" + ex.getMessage());
    }

    return false;
  }

  /**
   * Add fragment to the structure xlink from the PSML document.
   *
   * @param screator     The structure handler.
   * @param xmlStructure The structure XML writer.
   * @param uri          The URI.
   * @param group        The group.
   * @param document     The PSML document.
   * @param database     The database.
   *
   * @throws FoundationException
   * @throws DatabaseException
   */
  private void addFragmentsToStructureXLink(Structure.StructureHandler screator, XMLStringWriter xmlStructure, URI uri, Group group, String document, Database database) throws FoundationException, DatabaseException {

    InputStream content = new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
    List<String> errors = new ArrayList<String>();
    // The PSML is parsed into the same structure handler that already holds the edit fragments, so
    // the structure XLink includes both.
    XMLHelpers.parse(content, screator, errors, null);
    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors)
        err.append(e + "\n");
      throw new FoundationException("Failed to create URI structure: " + err.toString());
    }

    // The structure XLink is authored by the member whose username started the thread, and dated
    // with the URI creation date set just before.
    Member author = DatabaseQuery.getMemberByUsername(database, getUsername());

    // Add to structure XLink
    XLinkRule.createStructureXLink(uri, group, database, xmlStructure.toString(), author, uri.getDateCreated(), null);
  }

  /**
   * @return The PS Standard XML to PSML XSLT templates, loading them if necessary.
   * @throws IOException If templates cannot be loaded
   */
  private static Templates createTemplates() throws IOException {
    // Compiled once and shared by all instances. A load failure is rethrown as an IOException, and
    // loading is retried on the next call.
    if (thePSXMLToPSMLTemplates == null) {
      try {
        thePSXMLToPSMLTemplates = TransformerFactory.newInstance().newTemplates(new StreamSource(ConvertToPSMLThread.class.getResourceAsStream("/com/obvavik/export/psstandard-to-psml.xsl")));
      } catch (TransformerConfigurationException e) {
        throw new IOException("Failed to load PSXML to PSML stylesheet: " + e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load PSXML to PSML stylesheet", e);
      }
    }
    return thePSXMLToPSMLTemplates;
  }

  /**
   * Write custom thread XML.
   *
   * e.g.
   * <progress total="7" current="3"/>
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    // total comes from setTotalDocuments. current counts every URI visited, including skipped
    // ones.
    out.startObject("progress");
    out.field("total", String.valueOf(this.total));
    out.field("current", this.current);
    out.endObject();
  }

  public static ConvertToPSMLThread newInstance(String username, Group group) {
    return new ConvertToPSMLThread(username, group);
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Extracts the section formats from a PS standard file.
   */
  public static class StandardFormatHandler extends DefaultHandler {

    /**
     * The document element.
     */
    private static final String DOCUMENT_ELEMENT = "root";

    /**
     * The section element.
     */
    private static final String SECTION_ELEMENT = "section";

    /**
     * The id attribute.
     */
    private static final String ID_ATTRIBUTE = "id";

    /**
     * The format attribute.
     */
    private static final String FORMAT_ATTRIBUTE = "format";

    /**
     * Current element position.
     */
    private Stack<String> elements = new Stack<String>();

    /**
     * The section formats.
     */
    private Map<String, String> sectionFormats = new HashMap<String, String>();

    /**
     * Default Constructor
     */
    public StandardFormatHandler() {
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {

      // The parent is the top of the stack of open element names. It is null for the document
      // element.
      String dad = this.elements.isEmpty() ? null : this.elements.peek();

      // Only section elements that are direct children of root count. Both id and format are
      // required, and a repeated id keeps the last format seen.
      boolean isSection = SECTION_ELEMENT.equals(lName) && DOCUMENT_ELEMENT.equals(dad);
      String id = atts.getValue(ID_ATTRIBUTE);
      String format = atts.getValue(FORMAT_ATTRIBUTE);

      if (isSection && id != null && format != null)
        this.sectionFormats.put(id, format);

      this.elements.push(lName);
    }

    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
      // Every start pushes exactly one name, so this pop keeps the stack in step with the nesting
      // depth.
      this.elements.pop();
    }

    /**
     * Returns the map itself. It is empty when no top-level section has both an id and a format.
     */
    public Map<String, String> getSectionFormats() {
      return this.sectionFormats;
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Compares the text in the PSML to the PS standard and stores an error message.
   */
  public static class CompareTextHandler extends DefaultHandler {

    /**
     * Element names.
     */
    private static final String TITLE_ELEMENT = "title";
    private static final String SECTION_ELEMENT = "section";
    private static final String PROPERTY_ELEMENT = "property";
    private static final String XREF_FRAGMENT_ELEMENT = "xref-fragment";
    private static final String XREF_ELEMENT = "xref";
    private static final String BLOCKXREF_ELEMENT = "blockxref";

    /**
     * Currently in section, title, xref fragment or xref.
     */
    private boolean inSection = false;
    private boolean inTitle = false;
    private boolean inXrefFragment = false;
    private boolean inXref = false;

    /**
     * The index of the next character to compare to PSML (-1 for not in compare mode).
     */
    private int compareIndex = -1;

    /**
     * The element text.
     */
    private StringBuilder text = new StringBuilder();

    /**
     * The error message.
     */
    private String compareMessage = null;

    /**
     * Sets that the next characters will be compared to those in the PSML.
     */
    public void setCompare() {
      // The handler is used twice. The first parse, over the PS standard, only collects text. This
      // call switches the second parse, over the PSML, to consume that text character by character
      // from index 0.
      this.compareIndex = 0;
    }

    /**
     * Gets the text.
     *
     * @return The text.
     */
    public String getText() {
      return this.text.toString();
    }

    /**
     * Get the error message.
     *
     * @return The error message or null.
     */
    public String getMessage() {
      // This check only applies after the PSML pass. Any unmatched PS standard text left over,
      // other than whitespace, space characters and commas, means the PSML dropped content. Before
      // setCompare the index is -1 and the check is skipped.
      if (this.compareMessage == null && this.compareIndex != -1) {
        // Check there is no remaining PS standard content at the end
        while (this.compareIndex < this.text.length() && (Character.isWhitespace(this.text.charAt(this.compareIndex)) || Character.isSpaceChar(this.text.charAt(this.compareIndex)) || this.text.charAt(this.compareIndex) == ','))
          ++this.compareIndex;

        if (this.compareIndex < this.text.length())
          return "PSML missing some PS Standard content at the end of the document (may need to remove extra text content)";
      }

      return this.compareMessage;
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
      // If the element matches check the characters
      if (SECTION_ELEMENT.equals(lName)) {
        this.inSection = true;

        // Text content of psxreflist sections is skipped
        if("psxreflist".equals(atts.getValue("format"))) {
          // A psxreflist section is treated like an xref-fragment. The flag is cleared again when
          // the section ends.
          this.inXrefFragment = true;
        }
      } else if (TITLE_ELEMENT.equals(lName)) {
        this.inTitle = true;
      } else if (XREF_FRAGMENT_ELEMENT.equals(lName)) {
        this.inXrefFragment = true;
      } else if (XREF_ELEMENT.equals(lName)) {
        this.inXref = true;
      } else if (BLOCKXREF_ELEMENT.equalsIgnoreCase(lName)) {
        // blockxref is matched ignoring case, unlike the other element names.
        this.inXref = true;
      } else if (PROPERTY_ELEMENT.equals(lName)) {
        // Check the title and value (if in section)
        if (this.inSection && this.compareMessage == null) {
          // A property inside a section has its title attribute, then its value attribute, matched
          // against the PS standard text as if they were element text.
          String title = atts.getValue("title");
          if (title != null) {
            for (int i = 0; i < title.length(); i++) {
              char c = title.charAt(i);
              if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == ',')
                continue;

              if (compareNextChar(c))
                continue;

              break;
            }
          }

          if (this.compareMessage == null) {
            String value = atts.getValue("value");
            if (value != null) {
              for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == ',')
                  continue;

                if (compareNextChar(c))
                  continue;

                break;
              }
            }
          }

        }
      }
    }

    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
      // If the element matches check the characters
      if (SECTION_ELEMENT.equals(lName)) {
        this.inSection = false;
        this.inXrefFragment = false;
      } else if (TITLE_ELEMENT.equals(lName)) {
        this.inTitle = false;
      } else if (XREF_FRAGMENT_ELEMENT.equals(lName)) {
        this.inXrefFragment = false;
      } else if (XREF_ELEMENT.equals(lName)) {
        this.inXref = false;
      } else if (BLOCKXREF_ELEMENT.equalsIgnoreCase(lName)) {
        this.inXref = false;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // If in a matching element check the characters
      if (this.inSection || this.inTitle) {
        // (need to skip text in xref-fragments except text in xrefs between the start and end tags)
        if (!this.inXrefFragment || this.inXref || this.inTitle) {
          if (this.compareIndex == -1)
            this.text.append(ch, start, length);
          else if (this.compareMessage == null) {
            // Comparison stops at the first mismatch. compareNextChar sets compareMessage, and
            // every later character is then ignored.
            for (int i = start; i < start + length; i++) {
              char c = ch[i];
              if (Character.isWhitespace(c) || Character.isSpaceChar(c) || c == ',')
                continue;

              if (compareNextChar(c))
                continue;

              break;
            }
          }
        }
      }
    }

    /**
     * Compares the next character with the PS Standard text (ignoring whitespace characters).
     *
     * @param c The next PSML character.
     *
     * @return If the character matches; otherwise the error message is set.
     */
    private boolean compareNextChar(char c) {

      // Skip whitespace and commas in the PS Standard text
      while (this.compareIndex < this.text.length() && (Character.isWhitespace(this.text.charAt(this.compareIndex)) || Character.isSpaceChar(this.text.charAt(this.compareIndex)) || this.text.charAt(this.compareIndex) == ','))
        ++this.compareIndex;

      // Check chars match
      if (this.compareIndex < this.text.length() && c == this.text.charAt(this.compareIndex)) {
        ++this.compareIndex;
        return true;
      }

      // This is reached when the PSML still has text after the PS standard text is used up. The
      // index is pulled back to the last standard character so the message and the substring stay
      // inside the text.
      if (this.compareIndex >= text.length())
        this.compareIndex = this.text.length() - 1;

      // The context is at most 80 characters of PS standard text before the mismatch, plus the
      // mismatched character. With compareIndex 100 it spans indexes 20 to 100, which is 81
      // characters. If the standard text is empty, the index was clamped to -1 and the context is
      // empty.
      String context = text.substring(compareIndex > 80 ? compareIndex - 80 : 0, this.compareIndex + 1);
      this.compareMessage = "PSML different to PS Standard content at text character " + compareIndex + " the last character of \"" + context + "\" (may need to remove extra text content)";

      return false;
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Conversion result object
   */
  private class ConversionResult {

    private final int totalDocuments;
    private final boolean errors;
    private final boolean aborted;

    /**
     * aborted means the run was cancelled; process stops on it without adding these counts.
     */
    public ConversionResult(int total, boolean withErrors, boolean abort) {
      this.totalDocuments = total;
      this.errors = withErrors;
      this.aborted = abort;
    }

    public int getTotalDocuments() {
      return this.totalDocuments;
    }

    public boolean getErrors() {
      return this.errors;
    }

    public boolean getAborted() {
      return this.aborted;
    }

  }
}
