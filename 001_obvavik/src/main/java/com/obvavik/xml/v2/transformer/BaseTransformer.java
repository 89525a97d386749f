package com.obvavik.xml.v2.transformer;

import com.obvavik.xml.v2.Parameters;

import java.io.PrintStream;

/**
 * Base transformer.
 * 
 */
public interface BaseTransformer {

  /**
   * Keys for extra parameters stored through Parameters.addExtraParameters. The XLSX test passes
   * these flags as the string "true".
   */
  static final String EXTRA_PARAMETER_GROUP_URI_PATH      = "group-uri-path";
  static final String EXTRA_PARAMETER_CELL_EXPANDED       = "cell-expanded";
  static final String EXTRA_PARAMETER_RESULT_IS_TEMPLATE  = "result-is-template";
  static final String EXTRA_PARAMETER_PIVOT_TABLE         = "pivot-table";
  static final String EXTRA_PARAMETER_HIGH_LEVEL_SEPARATED= "high-level-separated";

  /**
   * @param parameters The parameters used by the transformation.
   */
  void setParameter(Parameters parameters);
  
  /**
   * Global logger. If set, and transformation or visiting fails, additional
   * information might be provided into this stream
   * 
   * @param out Where to record extra information about the transformation process.
   */
  void setLog(PrintStream out);

  

}
