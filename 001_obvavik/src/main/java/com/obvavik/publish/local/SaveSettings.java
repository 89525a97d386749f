package com.obvavik.publish.local;

import org.obvavik.xmlwriter.XMLWriter;

import java.io.IOException;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * Meant to save the settings for the properties file.
 * 
 * NOT COMPLETE: only reads the content parameter for now.
 */
public final class SaveSettings implements ContentGenerator {

  /**
   * Takes no arguments and sets nothing, because the generator has no fields.
   */
  public SaveSettings() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    req.getParameter("content");
  }

}
