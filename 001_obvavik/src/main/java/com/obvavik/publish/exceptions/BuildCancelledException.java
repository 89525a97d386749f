package com.obvavik.publish.exceptions;

import org.apache.tools.ant.BuildException;

/**
 * This Exception is thrown to cancel the build. 
 *
 */
public final class BuildCancelledException extends BuildException {

  private static final long serialVersionUID = 2230177006814128982L;

}
