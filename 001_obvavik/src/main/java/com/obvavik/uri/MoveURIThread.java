package com.obvavik.uri;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Moves (or archives) documents and folders of a group into a destination folder: the files on disk and the
 * URIs in the database, then attaches the comments of the moved documents to the comment groups.
 *
 * <p>The destination is a group folder ({@link #setDestinationGroupURIID(Long)}), a folder URI
 * ({@link #setDestinationURIID(Long)}) or a scheme, host, port and path ({@link #setDestinationDetails}).
 */
public final class MoveURIThread extends ProcessThread {

  /**
   * A URI to move: its ID, its new name without extension (<code>null</code> to keep the old name) and its sub-folder
   * in the destination.
   */
  private static final class Move {
    private final Long id;
    private final String name;
    private final String folder;
    Move(Long id, String name, String folder) {
      this.id = id;
      this.name = name;
      this.folder = folder;
    }
  }

  /**
   * The URIs to move.
   */
  private final List<Move> moves = new ArrayList<>();

  /**
   * The names of the groups the comments of the moved documents are attached to.
   */
  private List<String> commentGroups = new ArrayList<>();

  /**
   * The files moved on disk by this thread, as source and target pairs.
   */
  private final List<File[]> movedFiles = new ArrayList<>();

  private Long destinationGroupURIID;

  private Long destinationURIID;

  private String scheme;

  private String host;

  private Integer port;

  private String path;

  /**
   * @param archive  whether the move archives the documents
   * @param username the member who started it
   * @param group    the group of the documents
   */
  private MoveURIThread(boolean archive, String username, Group group) {
    super(username, (archive ? "Archiving" : "Moving") + " documents of group " + group.getName(), group);
  }

  /**
   * @param archive  whether the move archives the documents
   * @param username the member who started it
   * @param group    the group of the documents
   * @return a new thread, to start with the process manager.
   */
  public static MoveURIThread newInstance(boolean archive, String username, Group group) {
    return new MoveURIThread(archive, username, group);
  }

  /**
   * @param id the ID of the destination group folder.
   */
  public void setDestinationGroupURIID(Long id) {
    this.destinationGroupURIID = id;
  }

  /**
   * @param id the ID of the destination folder URI.
   */
  public void setDestinationURIID(Long id) {
    this.destinationURIID = id;
  }

  /**
   * @param s the destination scheme
   * @param h the destination host name
   * @param p the destination port
   * @param folder the destination folder path
   */
  public void setDestinationDetails(String s, String h, Integer p, String folder) {
    this.scheme = s;
    this.host = h;
    this.port = p;
    this.path = folder;
  }

  /**
   * @param groups the names of the groups the comments of the moved documents are attached to.
   */
  public void setCommentGroups(List<String> groups) {
    this.commentGroups = groups;
  }

  /**
   * @param id   the ID of the URI to move
   * @param name its new name without the extension, which the old name gives; <code>null</code> to keep the old name
   */
  public void addURIToMove(Long id, String name) {
    this.moves.add(new Move(id, name, null));
  }

  /**
   * @param id     the ID of the URI to move
   * @param name   its new name without the extension, which the old name gives; <code>null</code> to keep the old name
   * @param folder its sub-folder in the destination, <code>null</code> for none
   */
  public void addURIToMove(Long id, String name, String folder) {
    this.moves.add(new Move(id, name, folder));
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      return;
    }
    Transaction tr = new Transaction(db);
    List<String> locked = new ArrayList<>();
    try {
      tr.begin();
      if (!destination(db)) return;
      int moved = 0;
      for (Move m : this.moves) {
        if (wasCancelled()) {
          tr.abort();
          undoMoves();
          return;
        }
        if (move(db, m, locked)) moved++;
      }
      tr.commit();
      complete(moved + " of " + this.moves.size() + " document(s) moved");
    } catch (DatabaseException ex) {
      tr.abort();
      undoMoves();
      fail("Failed to communicate with database: " + ex.getMessage());
    } finally {
      for (String p : locked) URILocker.unlock(p);
      db.close();
    }
  }

  /**
   * Sets the destination details from the destination group folder or folder URI.
   *
   * @return <code>false</code> if the destination is not found or not set.
   */
  private boolean destination(Database db) throws DatabaseException {
    if (this.destinationGroupURIID != null) {
      GroupURI guri = DatabaseQuery.getGroupURIById(db, this.destinationGroupURIID);
      if (guri == null) {
        fail("Destination folder " + this.destinationGroupURIID + " not found");
        return false;
      }
      setDestinationDetails(guri.getScheme(), guri.getHost().getName(), guri.getPort(), GroupURIRule.getFolderPath(guri));
    } else if (this.destinationURIID != null) {
      URI folder = DatabaseQuery.getURIById(db, this.destinationURIID);
      if (folder == null || !"folder".equals(folder.getType())) {
        fail("Destination folder " + this.destinationURIID + " not found");
        return false;
      }
      setDestinationDetails(folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath());
    } else if (this.path == null) {
      fail("No destination");
      return false;
    }
    return true;
  }

  /**
   * Moves one URI: its file, its path and, for a folder, the paths of the URIs under it.
   *
   * @return <code>true</code> if it was moved.
   */
  private boolean move(Database db, Move m, List<String> locked) throws DatabaseException {
    URI uri = DatabaseQuery.getURIById(db, m.id);
    if (uri == null) {
      updateStatus(ProcessStage.Status.ERROR, "Document " + m.id + " not found");
      return false;
    }
    String oldPath = uri.getPath();
    String oldName = oldPath.replaceAll("/$", "").replaceAll(".*/", "");
    int dot = oldName.lastIndexOf('.');
    String name = m.name == null ? oldName : dot < 0 ? m.name : m.name + oldName.substring(dot);
    String folder = this.path.replaceAll("/$", "") + (m.folder != null ? '/' + m.folder.replaceAll("^/|/$", "") : "");
    String newPath = folder + '/' + name;
    File source = new File(Settings.getContextPath(), uri.getDecodedPath());
    File target = new File(Settings.getContextPath(), URLDecoder.decode(newPath.replace("+", "%2B"), StandardCharsets.UTF_8));
    try {
      String key = source.getCanonicalPath();
      synchronized (URILocker.class) {
        if (URILocker.getLocker(key) != null) {
          updateStatus(ProcessStage.Status.ERROR, "Document " + oldPath + " is locked by another process");
          return false;
        }
        if (target.exists()) {
          updateStatus(ProcessStage.Status.ERROR, "Destination " + newPath + " already exists");
          return false;
        }
        URILocker.lock(key, getThreadID());
      }
      locked.add(key);
      if (source.exists()) {
        target.getParentFile().mkdirs();
        Files.move(source.toPath(), target.toPath());
        this.movedFiles.add(new File[] { source, target });
      }
    } catch (IOException ex) {
      updateStatus(ProcessStage.Status.ERROR, "Failed to move " + oldPath + ": " + ex.getMessage());
      return false;
    }
    // The URIs under a folder move with it on disk, so their paths follow its path
    String under = oldPath.replaceAll("/$", "") + '/';
    Collection<URI> children = "folder".equals(uri.getType())
        ? DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), under)
        : Collections.<URI>emptyList();
    if (!this.host.equals(uri.getHost().getName())) {
      Host h = DatabaseQuery.getHostByName(db, this.host);
      if (h != null) uri.setHost(h);
    }
    uri.setScheme(this.scheme);
    uri.setPort(this.port);
    uri.setPath(newPath);
    attachComments(db, uri);
    for (URI u : children) {
      if (u.getId().equals(uri.getId())) continue;
      u.setHost(uri.getHost());
      u.setScheme(this.scheme);
      u.setPort(this.port);
      u.setPath(newPath + '/' + u.getPath().substring(under.length()));
      attachComments(db, u);
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Moved " + oldPath + " to " + newPath);
    return true;
  }

  /**
   * Moves the files moved by this thread back to where they were, last first.
   */
  private void undoMoves() {
    for (int i = this.movedFiles.size() - 1; i >= 0; i--) {
      File[] f = this.movedFiles.get(i);
      try {
        Files.move(f[1].toPath(), f[0].toPath());
      } catch (IOException ex) {
        updateStatus(ProcessStage.Status.ERROR, "Failed to restore " + f[0].getPath() + ": " + ex.getMessage());
      }
    }
    this.movedFiles.clear();
  }

  /**
   * Attaches the comments of a document to the comment groups they are not in yet.
   */
  private void attachComments(Database db, URI uri) throws DatabaseException {
    if (this.commentGroups == null || this.commentGroups.isEmpty()) return;
    for (Locator loc : uri.getLocatorsCol()) {
      for (LocatorForXLink lfx : loc.getXLinksForLocatorCol(null)) {
        XLink xl = lfx.getXLink();
        List<Long> in = new ArrayList<>();
        for (Iterator<GroupForXLink> i = xl.getGroupsForXLink(); i.hasNext();) {
          in.add(i.next().getGroup().getId());
        }
        for (String name : this.commentGroups) {
          Group g = DatabaseQuery.getGroupByName(db, name.trim());
          if (g != null && !in.contains(g.getId())) {
            GroupForXLink gfx = GroupForXLink.create(db);
            gfx.setGroup(g);
            gfx.setXlink(xl);
            gfx.insert(db);
            in.add(g.getId());
          }
        }
      }
    }
  }

}
