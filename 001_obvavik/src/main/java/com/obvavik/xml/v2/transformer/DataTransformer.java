package com.obvavik.xml.v2.transformer;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.v2.model.ReportDataModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Data transformer.
 * 
 */
public interface DataTransformer<T extends ReportDataModel> extends BaseTransformer {
  
  /**
   * Transform from data model object to result file. 
   * 
   * @param data The data model.
   * @param outcome Destination file.
   * @throws FileNotFoundException
   * @throws XMLStreamException
   * @throws IOException
   * @throws XMLToolsException
   */
  void transform(T data, File outcome) throws FileNotFoundException, XMLStreamException, IOException, XMLToolsException;

}
