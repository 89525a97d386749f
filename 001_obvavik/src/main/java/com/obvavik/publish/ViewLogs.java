/*
 * Chooses the permission check for a deprecated generator: an admin system check when the
 * "allgroups" request parameter is exactly "true", otherwise a view check on the request's group.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

@Deprecated
public final class ViewLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Comparing from the literal side means a missing parameter, or any value other than "true",
    // falls through to the group check.
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck();
    // The group comes from the request itself, so the check covers only the group the request
    // addresses.
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {}

}
