package com.obvavik.load;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;
import com.obvavik.layout.core.UIResourceFinderFactory;
import com.obvavik.upload.URIGenerator;
import com.obvavik.upload.UploadResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * A process that loads the files of a member's loading zone into a folder of a group, after
 * running its actions (such as {@link Validate}) over them. A preview runs the actions only.
 */
public final class LoadingThread extends ProcessThread {

  /** What to do when a document exists at the destination. */
  public enum OverwriteBehavior {
    /** Replace the existing document. */
    OVERWRITE,
    /** Fail the load. */
    FAIL
  }

  /** The loading zone. */
  private final LoadingZone zone;

  /** The group ID. */
  private final Long groupID;

  /** The group name. */
  private final String groupName;

  /** Whether only the actions run. */
  private final boolean preview;

  /** The actions run before loading. */
  private final List<LoadingThreadAction> actions = new ArrayList<>();

  /** Whether to remove the zone once loaded. */
  private boolean removeLoadingZone = false;

  /** The owner directory (kit) of the group. */
  private String groupowner = null;

  /** The destination folder. */
  private URL destination = null;

  /** What to do with existing documents. */
  private OverwriteBehavior overwrite = OverwriteBehavior.FAIL;

  /** Whether the properties of existing documents are replaced. */
  private boolean overwriteProperties = false;

  /**
   * @param username  The member who loads
   * @param group     The group, may be <code>null</code> when its ID and name are given
   * @param groupID   The group ID
   * @param groupName The group name
   * @param zone      The loading zone
   * @param preview   Whether only the actions run
   */
  LoadingThread(String username, Group group, Long groupID, String groupName, LoadingZone zone, boolean preview) {
    super(username, (preview ? "Preview of loading into " : "Loading into ") + groupName, group);
    this.groupID = groupID;
    this.groupName = groupName;
    this.zone = zone;
    this.preview = preview;
  }

  /**
   * @param action An action to run before loading
   */
  void addAction(LoadingThreadAction action) {
    this.actions.add(action);
  }

  /**
   * @param remove Whether to remove the zone once loaded
   */
  public void setRemoveLoadingZone(boolean remove) {
    this.removeLoadingZone = remove;
  }

  /**
   * @param owner The owner directory (kit) of the group
   */
  public void setGroupowner(String owner) {
    this.groupowner = owner;
  }

  /**
   * @return the owner directory (kit) of the group.
   */
  public String getGroupOwner() {
    return this.groupowner;
  }

  /**
   * @param url The destination folder
   */
  public void setDestination(URL url) {
    this.destination = url;
  }

  /**
   * @param behavior What to do with existing documents
   */
  public void setOverwrite(OverwriteBehavior behavior) {
    this.overwrite = behavior;
  }

  /**
   * @param overwrite Whether the properties of existing documents are replaced (documents keep
   *                  their title and description otherwise)
   */
  public void setOverwriteExistingProperties(boolean overwrite) {
    this.overwriteProperties = overwrite;
  }

  /**
   * @param create Whether to write a manifest (no manifest is written by this loader)
   */
  public void setCreateManifest(boolean create) {
    // this loader writes no manifest
  }

  @Override
  public Long getGroupID() {
    return this.groupID;
  }

  @Override
  public String getGroup() {
    return this.groupName;
  }

  @Override
  public void fail(String message) {
    super.fail(message);
  }

  @Override
  public void process() {
    this.zone.loadExistingFiles();
    Collection<IncomingFile> files = new ArrayList<>();
    for (IncomingFile f : this.zone.getIncomingFiles()) {
      if (f.isMetadataPSML()) continue;
      f.inspect(this.zone);
      files.add(f);
    }
    if (files.isEmpty()) {
      fail("No file to load in the loading zone");
      return;
    }
    for (LoadingThreadAction action : this.actions) {
      updateStatus(ProcessStage.Status.INPROGRESS, "Running " + action.name());
      action.run(files);
      if (hasFailed() || wasCancelled()) return;
    }
    if (this.preview) {
      complete(files.size() + " file(s) ready to load");
      return;
    }
    if (this.destination == null) {
      fail("No destination folder");
      return;
    }
    Database db = null;
    try {
      db = Database.open();
      Transaction tr = new Transaction(db);
      tr.begin();
      String scheme = this.destination.getProtocol();
      int port = this.destination.getPort() != -1 ? this.destination.getPort() : URIRule.getDefaultPort(scheme);
      UploadResult result = new UploadResult(null);
      if (this.overwrite == OverwriteBehavior.FAIL) {
        for (IncomingFile f : files) {
          URL url = new URL(this.destination, this.destination.getPath() + '/' + f.getPath());
          if (new File(URIRule.getRealPath(Settings.getContextPath(), url.getPath())).exists()) {
            tr.abort();
            fail("Document " + url.getPath() + " already exists");
            return;
          }
        }
      }
      List<String> existing = new ArrayList<>();
      for (IncomingFile f : files) {
        if (wasCancelled()) {
          tr.abort();
          return;
        }
        URL url = new URL(this.destination, this.destination.getPath() + '/' + f.getPath());
        File target = new File(URIRule.getRealPath(Settings.getContextPath(), url.getPath()));
        if (target.exists() && this.overwrite == OverwriteBehavior.FAIL) {
          tr.abort();
          fail("Document " + url.getPath() + " already exists");
          return;
        }
        if (URIRule.matchGroupURIs(db, scheme, url.getHost(), port, url.getPath()).isEmpty()) {
          tr.abort();
          fail("The destination " + url.getPath() + " is in no folder of group " + this.groupName);
          return;
        }
        if (URIRule.getURIByURL(db, url) != null) existing.add(f.getPath());
        FileUtils.copyFile(f.getFile(), target);
        result.addUnzippedFile(f.getPath(), f.getAttribute("title"), f.getAttribute("behavior"), f.getAttribute("docid"), null);
        // the media type of its PSML metadata; a file without one gets it from its name
        String key = result.getUnzippedKey(f.getPath());
        if (f.getAttribute("type") != null) result.setParameter("type-" + key.substring("file-".length()), f.getAttribute("type"));
      }
      // the documents: document IDs, format checks against the kit, xrefs, then indexed
      URIGenerator generator = new URIGenerator(result, this.groupID, scheme, this.destination.getHost(), port,
          this.destination.getPath());
      generator.enableCreateXRefs(DatabaseQuery.getMemberByUsername(db, getUsername()));
      UILayout layout = UILayoutFactory.newInstance().newLayout(this.groupowner == null ? "default" : this.groupowner);
      generator.enableFormatValidation(UIResourceFinderFactory.newInstance(new File(Settings.getContextPath())).newFinder(layout));
      Map<String, URI> uris = generator.generate(db, tr);
      for (IncomingFile f : files) {
        URI uri = uris.get(result.getUnzippedKey(f.getPath()));
        if (!existing.contains(f.getPath()) || this.overwriteProperties) {
          uri.setUserTitle(f.getAttribute("title"));
          uri.setDescription(f.getAttribute("description"));
        }
        f.setUriID(uri.getId());
        updateStatus(ProcessStage.Status.INPROGRESS, "Loaded " + uri.getPath());
      }
      List<String> errors = new ArrayList<>(generator.getDocIDErrors());
      errors.addAll(generator.getFormatErrors());
      errors.addAll(generator.getXrefsErrors());
      for (String error : errors) updateStatus(ProcessStage.Status.ERROR, error);
      tr.commit();
      if (this.removeLoadingZone) this.zone.remove();
      complete(files.size() + " file(s) loaded");
    } catch (DatabaseException | IOException ex) {
      fail("Failed to load the files: " + ex.getMessage());
    } finally {
      if (db != null) db.close();
    }
  }

  /**
   * @return <code>true</code> if the thread failed.
   */
  private boolean hasFailed() {
    return getCurrentStatus().getStatus() == ProcessStage.Status.FAILED;
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startCollection("files");
    for (IncomingFile f : this.zone.getIncomingFiles()) {
      out.startObject("file");
      out.field("path", f.getPath());
      if (f.getUriID() != null) out.field("uriid", f.getUriID());
      out.endObject();
    }
    out.endCollection();
  }

}
