package com.obvavik.uri;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.schematron.ant.SchematronResult;
import com.schematron.ant.Validator;
import com.schematron.ant.ValidatorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

/**
 * The thread that validates documents with a Schematron of the group's kit (<code>/Common/&lt;name&gt;.sch</code>)
 * or, if the kit has none, of <code>/com/obvavik/load/&lt;name&gt;.sch</code> on the class path. Each document that
 * fails is an error of the thread, with the Schematron's message.
 */
public final class ValidateThread extends ProcessThread {

  private final String schematron;

  private final String owner;

  private final List<Long> uris = new ArrayList<Long>();

  private ValidateThread(String username, Group group, String schematron) {
    super(username, "Validating documents with " + schematron, group);
    this.schematron = schematron;
    this.owner = group.getOwnerDirectory();
  }

  /**
   * @param username   The member who started it
   * @param group      The group
   * @param schematron The name of the Schematron (without ".sch")
   * @return a new thread (not started).
   */
  public static ValidateThread newInstance(String username, Group group, String schematron) {
    return new ValidateThread(username, group, schematron);
  }

  /** @param id A document to validate when the thread runs */
  public void addURIToValidate(Long id) {
    this.uris.add(id);
  }

  @Override
  public void process() {
    Validator validator;
    try {
      KitResources kit = new KitResources(KitFactory.getKit(this.owner == null ? "default" : this.owner),
          new File(Settings.getContextPath()));
      File file = kit.findFile("/Common/" + this.schematron + ".sch");
      java.net.URL resource = ValidateThread.class.getResource("/com/obvavik/load/" + this.schematron + ".sch");
      if (file == null && resource == null) {
        fail("Could not find schematron " + this.schematron);
        return;
      }
      validator = new ValidatorFactory().newValidator(file != null ? new StreamSource(file) : new StreamSource(resource.toString()));
    } catch (Exception ex) {
      fail("Unable to load schematron " + this.schematron + ": " + ex.getMessage());
      return;
    }
    int invalid = 0;
    Database db = null;
    try {
      db = Database.open();
      for (Long id : this.uris) {
        if (wasCancelled()) return;
        URI uri = DatabaseQuery.getURIById(db, id);
        if (uri == null) continue;
        File doc = new File(URIRule.getRealPath(Settings.getContextPath(), uri.getPath()));
        try {
          SchematronResult result = validator.validate(new StreamSource(doc));
          if (!result.isValid()) {
            invalid++;
            updateStatus(ProcessStage.Status.ERROR, uri.getDecodedPath() + " is invalid: " + result.getFailedMessage());
          }
        } catch (Exception ex) {
          invalid++;
          updateStatus(ProcessStage.Status.ERROR, "Unable to validate " + uri.getDecodedPath() + ": " + ex.getMessage());
        }
      }
      complete(this.uris.size() + " document(s) validated, " + invalid + " invalid");
    } catch (DatabaseException ex) {
      fail("Failed to communicate with database: " + ex.getMessage());
    } finally {
      if (db != null) db.close();
    }
  }

}
