package com.obvavik.action.legacy;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.MoveURIThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class to archive a bunch of document.
 */
public final class URIArchive implements Action<URI> {

  /**
   * Maximum number of filename guesses
   */
  private static final int MAX_COUNTER = 1_000_000_000;

  /**
   * Group or group id.
   */
  private String groupNameOrID = null;

  /**
   * The URI representing the archive root folder.
   */
  private String archiveRoot = null;

  /**
   * The URI representing the current folder.
   */
  private String archivePath = null;

  /**
   * Current author.
   */
  private Long authorID = null;

  /**
   * The move thread.
   */
  private MoveURIThread thread = null;

  /**
   * The default group URI that documents are archived to.
   */
  private GroupURI destination = null;

  /**
   * The list of destination names (in the current session).
   */
  private Collection<String> destinationNames = new ArrayList<>();

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new EditURICheck(uri);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.groupNameOrID = parent.getParameter("group");
    this.authorID = parent.getMemberID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    // if the thread has not been started yet
    if (this.thread == null) {
      // The thread is created on the first document, so the group, folders and author are resolved
      // once per batch, using that document's transaction.
      initMoveThread(db, tr);
    }

    // add to a queue
    try {
      // process action
      xml.openElement("action", true); //NOPSML
      xml.element("uri", String.valueOf(uri.getId())); //NOPSML
      try {
        // The archive root itself cannot be archived. This comparison ignores case.
        if (this.archiveRoot.equalsIgnoreCase(uri.getPath())) {
          ActionUtils.xmlError(xml, null, "The 'archive' folder for a group cannot be removed.");
          return;
        }

        // is already a children of the archive folder?
        if (uri.getPath().startsWith(this.archiveRoot + '/')) {
          // Anything under the root is already archived. The trailing slash stops a sibling such
          // as "archive2" from matching.
          ActionUtils.xmlError(xml, null, "The URI is already archived.");
          return;
        }

        // This only queues the document. Moves run when complete() starts the thread.
        this.thread.addURIToMove(uri.getId(), findArchiveName(db, uri));
        xml.element("status", "added"); //NOPSML
      } catch (QueryFailedException e) {
        ActionUtils.xmlError(xml, "Error while accessing the database", e);
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write XML response", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // If no document was processed, the thread was never created, so nothing is started or
    // written.
    if (this.thread == null) return;
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(this.thread);
    try {
      this.thread.toXML(xml);
    } catch (IOException e) {
      throw new ActionException("Failed to write thread as XML", e);
    }
  }

  /**
   * Finds a file name in the archive folder not used yet, and returns it without its extension.
   */
  private String findArchiveName(Database db, URI uri) throws QueryFailedException {
    String[] oldFilename = URIRule.getFilename(uri);
    boolean filter = URIs.isExternal(uri);
    String archiveFilename = oldFilename[0]+oldFilename[1];
    // Tries the plain name first, then inserts a counter: report.psml, report-1.psml,
    // report-2.psml. A name counts as taken if it was chosen earlier in this batch, exists on disk
    // (not checked for external URIs), or exists in the database.
    for (int i = 1; i < MAX_COUNTER; i++) {

      // Check filename does not already exist
      boolean exists = this.destinationNames.contains(archiveFilename);
      if (!exists && !filter) {
        String real_path = URIRule.getRealPath(Settings.getContextPath(), this.archivePath+'/'+archiveFilename);
        if (new File(real_path).exists()) {
           exists = true;
         }
       }

      if (!exists) {
        // return the URI with the actual path, and encode the path before searching for it
        URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, this.destination.getScheme(), this.destination.getHost().getName(), this.destination.getPort(), URLCoder.encode(this.archivePath+'/'+archiveFilename).replaceAll("%2F", "/"));
        if (turi != null) {
          exists = true;
        }
      }

      if (!exists)
        break;
      archiveFilename = oldFilename[0]+'-'+i+oldFilename[1];
    }
    // Recorded so that a later document with the same name in this batch gets a different suffix.
    this.destinationNames.add(archiveFilename);


    // Strips only the last extension: "a.b.psml" becomes "a.b", and "report" is unchanged.
    return archiveFilename.replaceAll("\\.[^\\.]*?$", ""); // NOPSML
  }

  /**
   * Initialise the move uri thread.
   */
  private void initMoveThread(Database db, Transaction tr) throws ActionException {
    // check if the move thread has already been created
    if (this.thread != null) return;

    // find the group
    Group group;
    try {
      group = GroupRule.getGroup(db, this.groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group "+this.groupNameOrID+": "+e.getMessage());
    }
    if (group == null)
      throw new ActionException("Invalid group "+this.groupNameOrID);

    // the archive folder for the group to add the URI
    GroupURI guri;
    try {
      guri = GroupURIRule.getDefaultGroupURI(group);
      if (guri == null) throw new ActionException("There is no default Group URI.");
    } catch (GetCollectionException e) {
      throw new ActionException("Failed to compute default Group URI: "+e.getMessage());
    }

    // {{sitePrefix}}/{{groupName}}/archive/{{year}}
    this.archiveRoot = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + "/archive"; // NOPSML
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    // Calendar months are zero-based, hence the +1.
    int month = now.get(Calendar.MONTH) + 1;
    this.archivePath = this.archiveRoot + "/" + now.get(Calendar.YEAR); // NOPSML
    // check that the folder path exists, if not create it
    getFolderForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);

    // {{sitePrefix}}/{{groupName}}/archive/{{year}}/{{month}}
    this.archivePath = this.archivePath + "/" + (month < 10 ? "0" : "") + month; // NOPSML
    // check that the folder path exists, if not create it
    getFolderForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);

    // get the author of this thread
    Member author;
    try {
      author = DatabaseQuery.getMemberById(db, this.authorID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load member "+this.authorID+": "+e.getMessage());
    }
    if (author == null) {
      throw new ActionException("Invalid author "+this.authorID);
    }

    // start the move thread
    this.thread = MoveURIThread.newInstance(true, author.getUsername(), group);
    // Documents move into the month folder on the default group URI's scheme, host and port.
    this.thread.setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), this.archivePath);
    this.destination = guri;
    this.thread.setCommentGroups(Collections.singletonList(group.getName()));
  }

  /**
   * Returns the URI for the specified scheme, host, port and path.
   *
   * @param scheme
   * @param host
   * @param port
   * @param path
   *
   * @return an URI.
   *
   * @throws ActionException if the URI could not be found or created.
   */
  private URI getFolderForSchemeHostPortPath(Database db, Transaction tr, String scheme, String host, Integer port, String path) throws ActionException {
    try {
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
      if (uri == null) {
        // Missing folders are created first in the database, then on disk. mkdir creates one level
        // only, so the parent directory must already exist.
        uri = URIRule.createURIForSchemeHostPortPathType(db, tr, scheme, host, port, path, "folder");
        if (uri == null)
          throw new ActionException("No group URI for: "+scheme+"://"+host+":"+path);

        // create the directory
        String real_path = URIRule.getRealPath(Settings.getContextPath(), path);
        if (!new File(real_path).mkdir())
          throw new ActionException("Unable to create directory for: "+scheme+"://"+host+":"+path);
      }
      return uri;
    } catch (DatabaseException ex) {
      throw new ActionException("Unable to get URI for: "+scheme+"://"+host+":"+path);
    }
  }

}
