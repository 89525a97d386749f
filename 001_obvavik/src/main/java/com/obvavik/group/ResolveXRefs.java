package com.obvavik.group;

import com.obvavik.PublicAPI;
import com.obvavik.thread.ResolveXRefsThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.thread.ProcessManager;

import java.io.IOException;

/**
 * Resolve the cross references for a set of URIs.
 *
 * This generator starts a thread process that will resolve the cross-references for
 * all URIs 'in' a group or all URIs 'in' a folder.
 *
 * <p>It takes the following optional parameter:<ul>
 *   <li><code>start-thread</code> Whether to start a process for the task or to only compute the
 *       total (<code>false</code> only computes the total number - default to <code>true</code>).
 * </ul>
 *
 */
@PublicAPI
@Requires(group = true, member = true, database = true)
public final class ResolveXRefs implements Generator, SingleCheck {

// Generator implementation  ==========================================================================

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {
    // return the URI path if the folder parameter exists
    URI u = req.getURI();
    // Only a folder URI narrows the scope; the trailing slash turns a path such as /docs/a into
    // /docs/a/. Any other URI, or none, leaves the scope as the whole group.
    String folder = (u != null && "folder".equals(u.getType())) ? u.getPath() + '/' : null;

    // start a thread for this task
    if (!"false".equals(req.getParameter("start-thread"))) {
      // The thread runs under the requesting member's username and is handed to the process
      // manager; the response carries its XML rather than waiting for the result.
      ResolveXRefsThread thread = ResolveXRefsThread.newInstance(req.getMember().getUsername(), req.getGroup());

      thread.setSubPath(folder);

      // start process
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      res.getPrinter().write(thread.toXML());
    } else {
      res.getPrinter().write("<total-uris>"+computeTotalURIs(req.getDatabase(), req.getGroup(), folder)+"</total-uris>");
    }

  }

  private Long computeTotalURIs(Database db, Group group, String folderpath) throws DatabaseException {
    // Get the default group URI for the group
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    // -1 signals that the group has no default group URI, so nothing can be counted.
    if (guri == null) return -1L;
    // Uses the thread's own format list so the total covers the same formats the thread would
    // process.
    return DatabaseQuery.getNumberURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, folderpath, ResolveXRefsThread.URI_FORMATS);
  }

}
