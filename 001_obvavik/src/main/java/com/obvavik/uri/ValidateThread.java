package com.obvavik.uri;

import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.xml.Schematron;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.svrl.AssertOrReport;

/**
 * Validates documents of a group in the background with a schematron of the group's template
 * (found by {@link Validators#findSchema(Group, URI, String)}); each failed assert is a warning.
 */
public final class ValidateThread extends ProcessThread {

  private final Group group;

  private final String schematron;

  private final List<Long> ids = new ArrayList<>();

  private ValidateThread(String username, Group group, String schematron) {
    super(username, "Validating documents of group " + group.getName() + " with " + schematron, group);
    this.group = group;
    this.schematron = schematron;
  }

  /**
   * @param username   the member who started it
   * @param group      the group of the documents
   * @param schematron the name of the schematron file
   * @return a new thread, to start with the process manager.
   */
  public static ValidateThread newInstance(String username, Group group, String schematron) {
    return new ValidateThread(username, group, schematron);
  }

  /**
   * @param id the ID of a document to validate
   */
  public void addURIToValidate(Long id) {
    this.ids.add(id);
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
    int valid = 0;
    try {
      for (Long id : this.ids) {
        if (wasCancelled()) return;
        URI uri = DatabaseQuery.getURIById(db, id);
        File schema = uri == null ? null : Validators.findSchema(this.group, uri, this.schematron);
        if (schema == null) {
          updateStatus(ProcessStage.Status.ERROR, "No schematron " + this.schematron + " for document " + id);
          continue;
        }
        Validator validator = Schematron.newValidator(new StreamSource(schema));
        SchematronResult result = validator.validate(new StreamSource(PSMLFiles.toFile(uri)), Collections.emptyMap());
        if (!result.hasAsserts()) valid++;
        else for (AssertOrReport a : result.toSchematronOutput().getFailedAsserts())
          updateStatus(ProcessStage.Status.WARNING, uri.getDecodedPath() + ": " + a.toMessageString());
      }
      complete(valid + " of " + this.ids.size() + " document(s) valid");
    } catch (DatabaseException | SchematronException ex) {
      fail("Failed to validate: " + ex.getMessage());
    } finally {
      db.close();
    }
  }

}
