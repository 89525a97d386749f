package com.obvavik.load;

import java.io.IOException;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An action that a loading thread runs over the files of its loading zone before loading them.
 */
public interface LoadingThreadAction {

  /**
   * @return the name of the action.
   */
  String name();

  /**
   * Writes the progress of this action as XML.
   *
   * @param xml The XML writer
   * @throws IOException If it cannot be written
   */
  void toXML(XMLWriter xml) throws IOException;

  /**
   * Stops the action as soon as possible.
   */
  void cancel();

  /**
   * Runs the action; a failure is reported through the loading thread.
   *
   * @param files The files of the loading zone
   */
  void run(Collection<IncomingFile> files);

}
