package com.obvavik.groupfolder;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.flint.BatchIndexJob;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

@Deprecated
@Requires(group=true, database=true, parameters={"url"})
@Output(types={OutputType.JSON, OutputType.XML})
public final class CreateGroupFolderDeprecated implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Permission comes only from admin status, not from group membership or ownership.
    return new AdminSystemCheck();
  }

  /**
   * @see com.obvavik.base.generator.Generator#process(com.obvavik.base.generator.GeneratorRequest,
   *      com.obvavik.base.generator.GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException,
      IOException {
    // parameters
    String urlString = req.getParameter(StandardParameters.url).toLowerCase();
    // When the "editable" parameter is absent, the folder is linked as not editable.
    boolean editable = req.getParameter(StandardParameters.editable, false);
    if (urlString.endsWith("/")) {
      urlString = urlString + "*";
    } else if (!urlString.endsWith("/*")) {
      urlString = urlString + "/*";
    }
    // scheme/host/port/path
    URL url;
    try {
      // A malformed URL ends the request with BAD_REQUEST before any database work.
      url = RuleUtils.URLEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_URL, "Invalid URL "+urlString+": "+ex.getMessage());
      return;
    }
    // host
    Database db = req.getDatabase();
    // The host is looked up by its alias-resolved name, but the queries below pass url.getHost()
    // as it was given.
    Host host = DatabaseQuery.getHostByName(db, HostRule.resolveAlias(db, url.getHost()));
    if (host == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.UNKNOWN_HOST, "Invalid Host " + url.getHost());
      return;
    }
    String path = url.getFile().replaceFirst("/\\*$", "");
    // group folder can't be within a shared group folder
    GroupURI shared = GroupURIRule.getSharedAncestorOrDescendant(url.getProtocol(), url.getHost(), url.getPort(), path, false, db);
    if (shared != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.ANCESTOR_SHARED_GROUP_FOLDER,
          "Cannot create group folder path "+url.getFile()+" in shared ancestor "+shared.getPath());
      return;
    }
    // group folder can't contain a shared group folder
    shared = GroupURIRule.getSharedAncestorOrDescendant(url.getProtocol(), url.getHost(), url.getPort(), path, true, db);
    if (shared != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.DESCENDANT_SHARED_GROUP_FOLDER,
          "Cannot create group folder path "+url.getFile()+" with shared descendant "+shared.getPath());
      return;
    }
    // check exists
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
    Group group = req.getGroup();
    // An existing group URI already in this group is an error, while one held only by other groups
    // is reused and linked below.
    if (guri != null) {
      if (GroupURIRule.belongsToGroup(guri, req.getGroup().getName())) {
        res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_EXISTS,
            "Group folder "+urlString+" already exists in group ("+guri.getId()+")");
        return;
      }
    } else {
      // create a group folder
      guri = GroupURI.create(db);
      guri.setScheme(url.getProtocol());
      guri.setHost(host);
      guri.setPath(url.getFile());
      guri.setPort(url.getPort());
      GroupURIRule.updateURIs(db, guri);
      guri = guri.insert(db);
    }
    // Runs for both a reused and a newly inserted URI.
    GroupURIRule.addGroupURIToGroup(group, guri, editable, db);
    // return any merged folders
    Collection<URI> furis = GroupURIRule.checkForFolderURIs(guri, null, db);
    // commit before indexing
    req.getTransaction().commitAndStart();
    // start a job to (re)index affected folders and documents
    Collection<URI> uris = DatabaseQuery.getURIsByGroupURI(db, guri);
    BatchIndexJob batch = new BatchIndexJob("Adding Group Folder "+guri.getPath()+" to group "+group.getName());
    // always reindex documents in this group folder, even if nothing to index
    for (URI uri : uris) {
      // Documents directly under the folder are indexed with this group only.
      batch.index(db, uri, Collections.singleton(group).iterator());
    }
    // if group folder subsumed group folder(s) then reindex their documents
    for (URI uri : furis) {
      // Documents of absorbed folders are reindexed with every group their URI belongs to.
      batch.index(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()).iterator());
    }
    // Finishes the batch so that the queued documents are indexed.
    batch.complete(db);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolder-creation");
    // Writes the created or reused group folder inside a "groupfolder-creation" object.
    out.writeGroupFolder(guri, true, db);
    out.endObject();
    out.flush();
  }

}
