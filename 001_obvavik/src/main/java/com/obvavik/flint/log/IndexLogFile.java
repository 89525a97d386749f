/*
 * Acts as a deprecated log-file service whose only behaviour is its permission check, because
 * process writes nothing. Requests without an index parameter, or with admin set to "true", need
 * system admin rights. A numeric index is looked up as a group ID and needs edit rights on that
 * group. Any other value, or a failed lookup, is refused outright.
 */
package com.obvavik.flint.log;

import com.obvavik.utils.StandardParameters;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

/**
 * This service is called to retrieve information about an index log file.
 */
@Deprecated
public final class IndexLogFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String groupid = req.getParameter(StandardParameters.index);
    // Example: index=12 with no admin flag checks edit rights on group 12, while index=abc is
    // refused in the catch below.
    if (groupid == null || "true".equals(req.getParameter(StandardParameters.admin))) return new AdminSystemCheck();
    try {
      // The index parameter must be a numeric group ID. A non-numeric value throws
      // NumberFormatException, which denies access.
      return new EditURICheck(DatabaseQuery.getGroupById(req.getDatabase(), Long.valueOf(Long.parseLong(groupid))));
    } catch (NumberFormatException ex) {
      return new ForbiddenCheck();
    } catch (QueryFailedException ex) {
      // A query failure is logged and the request is denied rather than letting the exception
      // escape.
      req.getLogger(this).error("Failed to load group {}", groupid, ex);
      return new ForbiddenCheck();
    }
  }

  /**
   * Empty body: a request that passes the permission check gets an empty response.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
  }

}
