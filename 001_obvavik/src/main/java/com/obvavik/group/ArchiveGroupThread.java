package com.obvavik.group;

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
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * A thread that archives a group: renames it and moves all its documents.
 */
public final class ArchiveGroupThread extends ProcessThread {

  /**
   * Filter for hidden files.
   */
  private static final FilenameFilter HIDDEN_FILES = new FilenameFilter() {
    @Override
    public boolean accept(File dad, String name) {
      // Any name starting with '.' counts as hidden.
      if (name != null && name.charAt(0) == '.')
        return true;
      return false;
    }
  };

  /** Max length of group name. */
  private static final int MAX_GROUP_LENGTH = 55;

  /** Max attempts to create a unique name for the group. */
  private static final int MAX_RENAME_ATTEMPTS = 10000;

  /**
   * Moving thread.
   */
  private MoveURIThread currentMovingThread = null;

  /**
   * Creates a new instance of this thread.
   *
   * @param username  The name of the user.
   * @param group      The group.
   */
  private ArchiveGroupThread(String username, Group group) {
    super(username, "Archiving group "+group.getName(), group);
  }

  public void run() {

    // open connection
    Database db = null;
    try {
      db = Database.open();
    } catch (DatabaseException e) {
      fail("Failed to open database: "+e.getMessage());
      complete("Fail");
      return;
    }

    String successMessage = null;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, this.getGroupID());

      //indicate that the group has been archived
      String flags = group.getFlags();
      // The 'd' flag marks an archived group; an already archived group fails before anything is
      // changed.
      if (flags != null && flags.indexOf("d") != -1) {
        fail("Group "+group.getName()+" already archived");
        tr.abort();
        return;
      }
      flags = RuleUtils.addFlag(flags, 'd');
      group.setFlags(flags);

      // Generate unique group name
      String originalGroupName = group.getName();
      // A name already starting with "archive-" is kept unchanged.
      if (!originalGroupName.startsWith("archive-")) {
        String group_name = validateGroupNameLength("archive-"+originalGroupName);
        Group match = null;
        // Tries "archive-<name>", then "archive-<name>_1" up to "_9999", each trimmed to 55
        // characters; if every candidate is taken, the thread fails.
        for (int j = 1; j < MAX_RENAME_ATTEMPTS; j++) {
          match = DatabaseQuery.getGroupByName(db, group_name);
          if (match == null)
            break;
          group_name = validateGroupNameLength("archive-"+originalGroupName+"_"+j);
        }
        if (match != null) match = DatabaseQuery.getGroupByName(db, group_name);

        // Fail if we still cannot find something
        if (match != null) {
          fail("Archive name already exists: "+group_name);
          tr.abort();
          return;
        }

        group.setName(group_name);
      }

      // create project if they don't exist
      String gname = group.getName();
      // Creates a group for each hyphen prefix except the full name; e.g. "archive-acme-docs"
      // ensures "archive" and "archive-acme" exist, and new ones get flags "df".
      if (gname.indexOf('-') != -1) {
        String[] projects = Strings.split(gname, '-');
        for (int i = 0; i < projects.length-1; i++) {
          StringBuilder pname = new StringBuilder();
          for (int j = 0; j <= i; j++) {
            pname.append(j == 0 ? "" : "-").append(projects[j]);
          }
          Group project = DatabaseQuery.getGroupByName(db, pname.toString());
          if (project == null) {
            project = Group.create(db);
            project.setName(pname.toString());
            project.setDescription("Archived Project");
            project.setFlags("df");
            project.insert(db);
          }
        }
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "Group has been renamed to "+group.getName());

      // modify Group URIs
      String siteprefix = TemplateConstants.get("sitePrefix");
      String defaultPath = siteprefix+'/'+originalGroupName.replace('-', '/')+"/*";
      Iterator<GroupURI> gurii = group.getGroupURIs();
      while (gurii.hasNext()) {

        GroupURI guri = gurii.next();
        String originalGuriPath = GroupURIRule.truncatePath(guri.getPath());

        // update path of default
        if (defaultPath.equals(guri.getPath()) && !URIRule.isExternal(guri)) {

          updateStatus(ProcessStage.Status.INPROGRESS, "Moving documents from "+originalGuriPath);

          // new path
          guri.setPath(siteprefix+'/'+gname.replace('-', '/')+"/*");

          // create destination if needed
          File dest = new File(URIRule.getRealPath(Settings.getContextPath(), siteprefix+'/'+gname.replace('-', '/')));
          if (!dest.exists()) {
            dest.mkdirs();
            if (!dest.exists()) {
              fail("Failed to create destination folder for group "+gname+": "+dest.getAbsolutePath());
              tr.abort();
              return;
            }
          }

          // try to move folder
          URI defaultURI = DatabaseQuery.getURIBySchemeHostPortPath(db,
                            guri.getScheme(), guri.getHost().getName(), guri.getPort(), originalGuriPath);
          // The folder URI is updated both without and with a trailing slash, whichever exists.
          if (defaultURI != null)
            defaultURI.setPath(siteprefix+'/'+gname.replace('-', '/'));

          // try to move file
          URI defaultURI_legacy = DatabaseQuery.getURIBySchemeHostPortPath(db,
              guri.getScheme(), guri.getHost().getName(), guri.getPort(), originalGuriPath+'/');
          if (defaultURI_legacy != null)
            defaultURI_legacy.setPath(siteprefix+'/'+gname.replace('-', '/')+'/');

          // move all documents of this folder
          Collection<URI> uris = DatabaseQuery.getURIsByGroupURIInFolder(db, guri, originalGuriPath, false);
          if (!uris.isEmpty()) {
            // The move runs inline on the same database and transaction, so a move failure rolls
            // back the rename as well. It is held in a field so cancel() and addThreadElements can
            // reach it.
            this.currentMovingThread = MoveURIThread.newInstance(false, this.getUsername(), group);
            this.currentMovingThread.setIDAndLogger(this.getThreadID(), this.getLogger());
            this.currentMovingThread.setDestinationGroupURIID(guri.getId());
            for (URI u : uris) {
              this.currentMovingThread.addURIToMove(u.getId(), null, null);
            }

            boolean success = this.currentMovingThread.run(db, tr);
            if (!success || this.currentMovingThread.hasError()) {
              ProcessStage finalStatus = this.currentMovingThread.getCurrentStatus();
              if (finalStatus.getStatus() == ProcessStage.Status.FAILED)
                fail(finalStatus.getMessage());
              else
                updateStatus(finalStatus.getStatus(), finalStatus.getMessage());
              tr.abort();
              return;
            }
            this.currentMovingThread = null;
          }

          // clean up
          cleanUp(new File(URIRule.getRealPath(Settings.getContextPath(),siteprefix+"/"+originalGroupName.replace('-', '/'))));

        } else if (guri.getPath().endsWith("%")) {
          // update path of prefixed
          File dir = new File(URIRule.getRealPath(Settings.getContextPath(), originalGuriPath));
          // A prefixed group URI's folder is deleted only if empty, and the group URI is dropped
          // from the group.
          if (dir.isDirectory() && dir.list().length == 0)
            dir.delete();
          group.removeGroupURIs(guri);
        }

        //we've had an error or were cancelled - abort
        if (hasError() || wasCancelled()) {
          tr.abort();
          return;
        }

      }

      // Set just before commit; on every other path it stays null when the finally block calls
      // complete.
      successMessage = "Successfully archived group "+originalGroupName;
      setSessionStale();
      tr.commit();
      return;

    } catch (DatabaseException e) {
      fail("Failed to query database: "+e.getMessage());
      tr.abort();
      return;
    } finally {
      db.close();
      complete(successMessage); // make sure it is either failed or complete
    }

  }

  /**
   * Clean up the folder.
   * @param dir the folder to clean up
   */
  private void cleanUp(File dir) {
    if (dir.exists() && dir.isDirectory()) {
      // delete hidden files
      File[] hidden = dir.listFiles(HIDDEN_FILES);
      for (File f : hidden) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Cleaning up folder: removing "+f.getName());
        delete(f);
      }
      // delete folder if empty
      if (dir.list().length == 0) {
        dir.delete();
      }
    }
  }

  /**
   * Delete a file or a folder (and all its content)
   *
   * @param f the file or folder to delete
   */
  private static void delete(File f) {
    if (!f.exists()) {
      return;
    }

    // Children are deleted first, because File.delete does not remove a non-empty directory.
    if (f.isDirectory()) {
      for (File child : f.listFiles()) {
        delete(child);
      }
    }

    f.delete();
  }

  @Override
  public void cancel() {
    MoveURIThread moving = this.currentMovingThread;
    if (moving != null)
      moving.cancel();
    super.cancel();
  }

  public void addThreadElements(XMLWriter xml) throws IOException {
    if (this.currentMovingThread != null) {
      this.currentMovingThread.addThreadElements(xml);
    }
  }

  /**
   * Creates a new archive thread.
   *
   * @param username  The name of the user.
   * @param group The group
   *
   * @return the corresponding instance.
   */
  public static ArchiveGroupThread newInstance(String username, Group group) {
    return new ArchiveGroupThread(username, group);
  }

  /**
   * Ensure group name is not greater than max group length.
   *
   * @param name original group name
   *
   * @return the name cut down to 55 characters if it is longer
   */
  private String validateGroupNameLength(String name) {
    if (name == null) return null;
    // Trims from before the last '_' so the suffix survives; e.g. 60 characters with '_' at index
    // 57 keeps the first 52 characters plus "_12", giving 55.
    if (name.length() > MAX_GROUP_LENGTH) {
      int lastUnderscore = name.lastIndexOf('_');
      // we don't have the '_' number, cut
      if (lastUnderscore == -1) {
        return name.substring(0, MAX_GROUP_LENGTH);
      // we have the '_' number, try to nicely cut
      } else {
        return name.substring(0, lastUnderscore - (name.length() - MAX_GROUP_LENGTH))
                + name.substring(lastUnderscore);
      }
    } else {
      return name;
    }
  }

}
