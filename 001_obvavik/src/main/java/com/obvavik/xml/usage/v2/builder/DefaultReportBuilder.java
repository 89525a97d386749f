/*
 * Builds usage reports through DefaultBuilder with the given report handler and transformers,
 * logging to standard error. It writes the handler's report as XML into "usage_report.xml", placed
 * in the directory of the outcome file it is given.
 */
package com.obvavik.xml.usage.v2.builder;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.v2.handler.ReportHandler;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.usage.v2.transformer.DataToXMLTransformer;
import com.obvavik.xml.v2.DefaultBuilder;
import com.obvavik.xml.v2.transformer.BaseTransformer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Default implementation of a report builder.
 */
public class DefaultReportBuilder extends DefaultBuilder {

  public DefaultReportBuilder(ReportHandler<? extends ReportDataModel> handler, List<? extends BaseTransformer> transformers) {
    super(handler, transformers);
    // Every builder made here logs to standard error, not to the default set by DefaultBuilder.
    setLog(System.err);
  }

  @Override
  @SuppressWarnings("resource")
  protected File generateXMLDataFile(File outcome) throws XMLStreamException, IOException {
    // When the outcome has no parent directory, getParentFile gives null and the data file
    // resolves against the working directory.
    File xmlData = new File(outcome.getParentFile(), "usage_report.xml");
    // An existing data file is reused, and only a missing one has to be created.
    if (!xmlData.exists()) {
      if (!xmlData.createNewFile()) throw new XMLToolsException("Could not create the XMl data file.");
    }
    DataToXMLTransformer xmlToXMLTransformer = new DataToXMLTransformer();
    // Serialises the report held by the handler into the data file, which is returned for the
    // later transform steps.
    xmlToXMLTransformer.transform(getHandler().getReport(), xmlData);
    return xmlData;
  }

}
