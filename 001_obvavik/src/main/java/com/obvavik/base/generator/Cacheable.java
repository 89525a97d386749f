package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A generator whose output can be cached under an entity tag.
 */
public interface Cacheable {

  /**
   * @param req The generator request
   *
   * @return the entity tag of the content the request would produce.
   *
   * @throws GeneratorException If the generator fails
   * @throws DatabaseException  If a database call fails
   * @throws IOException        If an I/O error occurs
   */
  String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException;

}
