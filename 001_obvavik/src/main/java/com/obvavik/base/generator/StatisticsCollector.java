package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs generators and logs how long each run took.
 */
public final class StatisticsCollector {

  private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsCollector.class);

  private StatisticsCollector() {
  }

  /**
   * Runs the generator on the request and response given.
   *
   * @param generator The generator to run
   * @param req       The request
   * @param res       The response
   *
   * @throws GeneratorException As thrown by the generator
   * @throws DatabaseException  As thrown by the generator
   * @throws IOException        As thrown by the generator
   */
  public static void process(Generator generator, GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    long start = System.nanoTime();
    boolean ok = false;
    try {
      generator.process(req, res);
      ok = true;
    } finally {
      LOGGER.info("{} {} in {} ms", generator.getClass().getName(), ok ? "ran" : "failed",
          (System.nanoTime() - start) / 1000000);
    }
  }

}
