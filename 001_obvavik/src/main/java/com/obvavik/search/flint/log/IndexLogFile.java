/*
 * Chooses the permission check for a request. A numeric index parameter means edit rights on the
 * group with that id are needed. Otherwise admin-system rights are required, and any lookup
 * failure denies access.
 */
package com.obvavik.search.flint.log;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;

@Deprecated
public final class IndexLogFile implements Generator, SingleCheck{

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String groupid = req.getParameter(StandardParameters.index);
    // An admin value of exactly "true" skips the group path even when an index is given, so
    // admin-system rights are then required.
    if (groupid != null && !"true".equals(req.getParameter(StandardParameters.admin))) {
      try {
        return new EditURICheck(DatabaseQuery.getGroupById(req.getDatabase(), Long.parseLong(groupid)));
      } catch (QueryFailedException ex) {
        req.getLogger(this).error("Failed to load group {}", groupid, ex);
        // A failed group lookup is logged and denied rather than falling back to the admin check.
        return new ForbiddenCheck();
      } catch (NumberFormatException ex) {
        // A non-numeric id such as "abc" denies access outright.
        return new ForbiddenCheck();
      }
    }
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
  }

}
