package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.util.List;

/**
 * A generator protected by several permission checks, all of which must pass.
 */
public interface MultipleCheck {

  /**
   * @param req The generator request
   *
   * @return the permission checks the request must pass.
   *
   * @throws DatabaseException If a database call fails while building the checks
   */
  List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException;

}
