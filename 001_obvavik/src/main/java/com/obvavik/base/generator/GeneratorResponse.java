package com.obvavik.base.generator;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.io.PrintWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The response a generator writes to, with its status and any error.
 */
public interface GeneratorResponse {

  /** @return the printer to write raw output to. */
  PrintWriter getPrinter();

  /** @return the XML writer over the printer. */
  XMLWriter getXMLWriter();

  /**
   * @return the universal printer over the printer.
   * @throws IOException If it cannot be made
   */
  UniversalPrinter getUniversalWriter() throws IOException;

  /** @return the status of the response (never <code>null</code>). */
  GeneratorStatus getStatus();

  /** @param status The status of the response */
  void setStatus(GeneratorStatus status);

  /**
   * @param status  The status of the response
   * @param message The error message
   */
  void setError(GeneratorStatus status, String message);

  /**
   * @param status The status of the response
   * @param id     The error identifier
   */
  void setError(GeneratorStatus status, ErrorID id);

  /**
   * @param status  The status of the response
   * @param id      The error identifier
   * @param message The error message
   */
  void setError(GeneratorStatus status, ErrorID id, String message);

}
