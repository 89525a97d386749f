package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A generator produces content for a request, usually XML written to the response.
 *
 * <p>Implementations must have a public no-argument constructor: one instance serves every request
 * (see {@link GeneratorFactory}), so they keep no per-request state.
 */
public interface Generator {

  /**
   * Processes the request and writes the result to the response.
   *
   * @param req The generator request
   * @param res The generator response
   *
   * @throws GeneratorException If the generator fails for a reason of its own
   * @throws DatabaseException  If a database call fails
   * @throws IOException        If writing the output fails
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException;

}
