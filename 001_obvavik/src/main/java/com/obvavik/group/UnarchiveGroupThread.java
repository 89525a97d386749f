package com.obvavik.group;

import com.obvavik.PublicAPI;
import com.obvavik.uri.MoveURIThread;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * A <code>Thread</code> utility used to unarchive a ObvaVik Group.
 */
@Requires(group=true, database=true) @PublicAPI
public final class UnarchiveGroupThread extends ProcessThread {

  /**
   * A thread currently running to move URIs.
   */
  private MoveURIThread currentMovingThread = null;

  /**
   * Constructs a new unarchive group process.
   *
   * <p>To obtain an instance call {@link #newInstance(String, Group)}.
   *
   * @param username The name of the user initiating the process.
   * @param group  The group to unarchive.
   */
  private UnarchiveGroupThread(String username, Group group) {
    // Only the group name is read here, so a null group fails in this constructor.
    super(username, "Unarchiving group "+group.getName(), group);
  }

  public void run() {
    // Open Database
    Database db = null;
    try {
      // If the database cannot be opened, the thread is completed here as failed, because the
      // finally block below is not reached from this point.
      db = Database.open();
    } catch (DatabaseException e) {
      fail("Failed to open database: "+e.getMessage());
      complete("Fail");
      return;
    }
    // This stays null on every path that returns early, so the finally block completes the thread
    // with a null message after a failure or cancellation.
    String successMessage = null;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Group group = DatabaseQuery.getGroupByName(db, getGroup());
      String flags = group.getFlags();
      // The 'd' flag is what marks a group as archived; a null flags string counts as not
      // archived.
      if (flags == null || flags.indexOf('d') == -1) {
        // Group is not flagged as archived so fail now
        fail("Group not archived");
        tr.abort();
        return;
      }

      // check for potential clashes
      GroupURI defaultGURI = GroupURIRule.getDefaultGroupURI(group);
      if (defaultGURI != null) {
        // Check if a project group folder already exists
        String path = GroupURIRule.truncatePath(defaultGURI.getPath().substring(TemplateConstants.get("sitePrefix").length()+1));
        File folder = new File(URIRule.getRealPath(Settings.getContextPath(), path));
        if (folder.exists()) {
          fail("File system folder already exists: "+path);
          tr.abort();
          return;
        }
      }

      // Archived groups may have been renamed with an "archive-" prefix; if the original
      // name is already taken, the group cannot be unarchived.
      String orig_group_name = group.getName();
      if (orig_group_name.startsWith("archive-")) {
        String group_name = orig_group_name.substring("archive-".length());

        Group match = DatabaseQuery.getGroupByName(db, group_name);
        if (match != null) {
          fail("Unarchived group name already exists: "+group_name);
          tr.abort();
          return;
        }

        // From here on, getName() returns the unprefixed name. The parent check and the new paths
        // below use that name.
        group.setName(group_name);
      }

      // check if parent project groups exist
      String gname = group.getName();
      // For "a-b-c", the loop checks that groups "a" and "a-b" exist; the last segment is the
      // group itself and is not checked.
      if (gname.indexOf('-') != -1) {
        String[] projects = Strings.split(gname, '-');
        for (int i = 0; i < projects.length-1; i++) {
          StringBuilder pname = new StringBuilder();
          for(int j = 0; j <= i; j++) {
            pname.append((j == 0 ? "" : "-") + projects[j]);
          }
          Group project = DatabaseQuery.getGroupByName(db, pname.toString());
          if (project == null) {
            fail("Missing parent project: "+pname.toString());
            tr.abort();
            return;
          }
        }
      }

      flags = RuleUtils.removeFlag(flags, 'd');
      group.setFlags(flags);

      // update default GroupURI if it exists
      if (defaultGURI != null) {
        String siteprefix = TemplateConstants.get("sitePrefix");
        String newDefPath = siteprefix+"/"+gname.replace('-', '/')+"/*";

        GroupURI existing = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, defaultGURI.getScheme(), defaultGURI.getHost().getName(), defaultGURI.getPort(), newDefPath);
        if (existing != null) {
          fail("Unarchived default group URI already exists: "+newDefPath);
          tr.abort();
          return;
        }

        // check for potential clash of a default GroupURI belonging to another project group; for example
        // if project-group-xxx/* default GroupURI already exists then any project-group/* default GroupURI
        // wouldn't be set, as they're determined by shortest path.
        String otherPath = newDefPath.replaceAll("/[^/]*?/\\*$", "");
        while (!otherPath.isEmpty()) {
          existing = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, defaultGURI.getScheme(), defaultGURI.getHost().getName(), defaultGURI.getPort(), otherPath+"/*");
          if (existing != null) {
            fail("Default group URI belongs to another Group URI: "+otherPath+"/*");
            tr.abort();
            return;
          }
          otherPath = otherPath.replaceAll("/[^/]*?$", "");
        }

        // Create project group folder
        File dest = new File(URIRule.getRealPath(Settings.getContextPath(), siteprefix+'/'+gname.replace('-', '/')));
        // The folder is created before the URIs are moved and before the commit. Aborting the
        // transaction later does not delete it.
        if (!dest.exists()) {
          dest.mkdirs();
          if (!dest.exists()) {
            fail("Failed to create destination folder for group "+gname+": "+dest.getAbsolutePath());
            tr.abort();
            return;
          }
        }

        // update the path of the existing URI for the original default folder
        String originalGuriPath = GroupURIRule.truncatePath(defaultGURI.getPath());
        URI defaultURI = DatabaseQuery.getURIBySchemeHostPortPath(db, defaultGURI.getScheme(), defaultGURI.getHost().getName(), defaultGURI.getPort(), originalGuriPath);
        if (defaultURI != null) {
          defaultURI.setPath(siteprefix+'/'+gname.replace('-', '/'));
        }

        // same for a legacy URI with a trailing slash
        URI defaultURI_legacy = DatabaseQuery.getURIBySchemeHostPortPath(db, defaultGURI.getScheme(), defaultGURI.getHost().getName(), defaultGURI.getPort(), originalGuriPath+'/');
        if (defaultURI_legacy != null) {
          defaultURI_legacy.setPath(siteprefix+'/'+gname.replace('-', '/')+'/');
        }

        // Move URIs from original default Group URI to new default group URI
        Collection<URI> uris = DatabaseQuery.getURIsByGroupURIInFolder(db, defaultGURI, originalGuriPath, false);
        defaultGURI.setPath(newDefPath);

        if (!uris.isEmpty()) {
          // The field is set while the move runs so that cancel() and addThreadElements() can
          // reach the moving thread.
          currentMovingThread = MoveURIThread.newInstance(false, getUsername(), group);
          currentMovingThread.setIDAndLogger(getThreadID(), getLogger());
          currentMovingThread.setDestinationGroupURIID(defaultGURI.getId());
          for (URI u : uris) {
            currentMovingThread.addURIToMove(u.getId(), null, null);
          }
          // The move runs on the same connection and transaction, so an abort here also discards
          // the moves already made.
          boolean success = currentMovingThread.run(db, tr);
          if (!success || currentMovingThread.hasError()) {
            ProcessStage finalStatus = currentMovingThread.getCurrentStatus();
            // A FAILED stage is reported as a failure. Any other stage, such as a cancellation,
            // keeps its own status.
            if (finalStatus.getStatus() == ProcessStage.Status.FAILED) {
              fail(finalStatus.getMessage());
            } else {
              updateStatus(finalStatus.getStatus(), finalStatus.getMessage());
            }
            tr.abort();
            return;
          }
          // Cleared after a successful move, so later calls to cancel() and addThreadElements() no
          // longer forward to the finished thread.
          currentMovingThread = null;
        }

        // check if process has been cancelled
        if (hasError() || wasCancelled()) {
          tr.abort();
          return;
        }

      }   // if defaultGURI != null

      successMessage = "Successfully unarchived group "+group.getName();

      // reset caches
      setSessionStale();

      tr.commit();

    } catch (DatabaseException e) {
      fail("Failed to query database: "+e.getMessage());
      tr.abort();
      return;
    } finally {
      db.close();
      // mark as finished
      complete(successMessage);
    }
  }

  @Override
  public void cancel() {
    // Forwarding the cancel lets a URI move that is in progress stop, before this thread's own
    // cancelled state is set.
    MoveURIThread moving = this.currentMovingThread;
    if (moving != null) {
      moving.cancel();
    }
    super.cancel();
  }

  public void addThreadElements(XMLWriter xml) throws IOException {
    if (this.currentMovingThread != null) {
      this.currentMovingThread.addThreadElements(xml);
    }
  }

  /**
   * Creates a new instance of this thread to unarchive the specified group.
   * @param username The name of the ObvaVik user unarchiving the group.
   * @param group    The group.
   */
  public static UnarchiveGroupThread newInstance(String username, Group group) {
    return new UnarchiveGroupThread(username, group);
  }
}
