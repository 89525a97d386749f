package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * A generator protected by one permission check.
 */
public interface SingleCheck {

  /**
   * @param req The generator request
   *
   * @return the permission check the request must pass.
   *
   * @throws DatabaseException If a database call fails while building the check
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
