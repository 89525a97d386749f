package com.obvavik.flint;

import com.obvavik.utils.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * A generator that saves the synonyms of a template and lists them.
 */
@Requires(group=true, database=true)
public final class SaveSynonyms implements Generator, SingleCheck {


  /**
   * Only users who can configure the project are allowed to write synonyms
   * 
   * @param req The request for the generation.
   * 
   * @return A check for information.
   */
  @Override @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access requires the right to configure the group of the request.
    return new ConfigureProjectCheck(req.getGroup());
  }
  
  /**
   * Saves the synonyms if specified, then writes the synonyms of the template.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String template = req.getGroup().getOwnerDirectory();
    Database db = req.getDatabase();
    // The format is "word:synonyms" entries separated by '|'. Entries without a colon or with an
    // empty word are dropped, and only the text up to a second colon is kept.
    String synonyms = req.getParameter(StandardParameters.synonyms);
    if (synonyms != null) {
      Map<String, String> words = new HashMap<>();
      for (String synonym : synonyms.split("\\|")) {
        String[] parts = synonym.split(":");
        if (parts.length > 1 && !Strings.isEmpty(parts[0])) {
          // A repeated word keeps its last value.
          words.put(parts[0], parts[1]);
        }
      }
      // An empty parameter still saves an empty map and reloads the indexes.
      IndexAnalyzers.saveSynonyms(template, words);
      // Now reload index
      IndexMaster master = IndexMaster.getInstance();
      try {
        // Every non-archived group using this template shares the synonyms, so each of their
        // indexes is updated.
        Collection<Group> groups = DatabaseQuery.getGroupsByOwnerDirectoryNonArchivedCol(db, template);
        for (Group group : groups) {
          master.updateIndex(group, db);
        }
      } catch (DatabaseException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, 
            "Failed to load groups with template "+template+": "+ex.getMessage());
        // The synonyms are already saved when this error is returned, and no listing is written.
        return;
      }
    }
    // Now returns the synonyms found for this template
    File synonymsFile = IndexAnalyzers.getSynonymFile(template);
    // Without a synonym file an empty synonyms element is written; otherwise the file is copied
    // as-is.
    if (synonymsFile == null || !synonymsFile.exists() || !synonymsFile.isFile()) {
      res.getXMLWriter().emptyElement("synonyms");
    } else {
      try (FileInputStream in = new FileInputStream(synonymsFile)) {
        IOUtils.copy(in, res.getPrinter(), StandardCharsets.UTF_8);
      }
    }
  }
}
