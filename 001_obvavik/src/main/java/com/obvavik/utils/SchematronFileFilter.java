package com.obvavik.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Only accepts files that can be read and that have the .sch extension. 
 */
public final class SchematronFileFilter implements FileFilter {
  
  /** Only instance of the filter. */
  private static final SchematronFileFilter SINGLETON = new SchematronFileFilter();
  
  /** private constructor. */
  private SchematronFileFilter() { 
  }
  
  /* (non-Javadoc)
   * @see java.io.FileFilter#accept(java.io.File)
   */
  @Override
  public boolean accept(File f) {
    // Excludes directories named like "x.sch" and hidden files, even readable ones.
    if (f.isDirectory() || f.isHidden())
      return false;
    // The suffix match is case-sensitive, so "rules.SCH" is rejected; the cheap name check runs
    // before touching the file system.
    return (f.getName().endsWith(".sch") && f.canRead());
  }
  
  /**
   * @return The default instance of this file filter.
   */
  public static SchematronFileFilter getInstance() {
    return SINGLETON;
  }

}
