package com.obvavik.publish.ant;

import com.obvavik.publish.exceptions.BuildCancelledException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Handles the publishing process using Ant.
 * 
 * <p>it holds all of the ant properties.
 */
public final class AntRunner {

  /**
   * Ant Runner.
   */
  private Project project;

  /**
   * Instantiate a new runner for Ant.
   */
  public AntRunner() {
    this.project = new Project();
  }

  /**
   * Adds a new listener.
   * 
   * @param listener The listener to add
   */
  public void addListener(BuildListener listener) {
    this.project.addBuildListener(listener);
  }

  /**
   * Prepares the publishing process using Ant.
   * 
   * @param buildFile The Ant file to load, or "build.xml".
   * @param baseDir   The working folder reference
   * @param inputs    The inputs for the Ant input handler
   * 
   * @throws BuildException If the build file isn't an existing file
   */
  public void init(String buildFile, String baseDir, Map<String, String> inputs)
      throws BuildException {
    // Installed before the script is configured, so any input task in it uses the supplied inputs
    // instead of the console.
    this.project.setInputHandler(new AntInputHandler(inputs));
    this.project.init();
    // A null build file means "build.xml", resolved against the JVM's current directory.
    File buildfile = new File(buildFile == null ? "build.xml" : buildFile);
    if (!buildfile.exists() || !buildfile.isFile())
      throw new BuildException("Configuration file " + buildfile + " is invalid.");

    // Base directory: set the one in the parameters, if none then set the one in the build.
    String dir = baseDir;
    if (dir == null) {
      try {
        // The canonical path is preferred; the absolute path is used if resolving it fails.
        dir = buildfile.getAbsoluteFile().getParentFile().getCanonicalPath();
      } catch (IOException e) {
        dir = buildfile.getAbsoluteFile().getParentFile().getAbsolutePath();
      }
    }
    try {
      // setBasedir rejects a missing path or a non-directory with a BuildException, which is
      // rewrapped with a clearer message.
      this.project.setBasedir(dir);
    } catch (BuildException e) {
      throw new BuildException("The given basedir doesn't exist, or isn't a directory.", e);
    }
    try {
      ProjectHelper.configureProject(this.project, buildfile);
    } catch (BuildException e) {
      throw new BuildException("Configuration file " + buildfile + " cannot be read: "
          + e.getMessage(), e);
    }
    // Ensure that an empty working folder exists
    String workingFolder = this.project.getProperty("ps-working");
    // Read after the script is configured, so a ps-working defined in the script is seen.
    if (workingFolder != null) {
      File working = new File(workingFolder);
      if (working.exists()) {
        try {
          // The folder is wiped so each run starts empty. A failed delete only logs a warning, and
          // the run continues with leftover files.
          FileUtils.deleteDirectory(working);
        } catch (IOException ex) {
          this.project.log("Failed to delete working folder: " + ex.getMessage(), Project.MSG_WARN);
        }
      }
      working.mkdirs();
      if (!working.exists())
        this.project.log("Failed to create working folder", Project.MSG_WARN);
    } else
      this.project.log("Working folder not found!", Project.MSG_WARN);
  }

  /**
   * Set properties in the Ant project.
   * 
   * <p>Only properties starting with "ps-" are set, "ps-param-" is replaced by "ps.param.".
   * 
   * @param properties  The properties to set as Ant's properties.
   * @param overridable Whether to set them as regular properties rather than user properties.
   */
  public void setProperties(Map<String, String> properties, boolean overridable) {
    if (properties == null)
      return;
    for (Iterator<String> iter = properties.keySet().iterator(); iter.hasNext();) {
      String propertyName = iter.next();
      String propertyValue = properties.get(propertyName);
      // Never handle non-publish params
      if (!propertyName.startsWith("ps-"))
        continue;
      // replaces the ps-param to the correct format required by Ant
      if (propertyName.startsWith("ps-param-")) {
        // Only the first occurrence changes, e.g. "ps-param-title" becomes "ps.param.title".
        propertyName = propertyName.replaceFirst("ps-param-", "ps.param.");
      }
      // Regular properties can still be replaced while the build runs. Ant user properties take
      // precedence over values defined in the script.
      if (overridable)
        this.project.setProperty(propertyName, propertyValue);
      else {
        this.project.setUserProperty(propertyName, propertyValue);
      }
    }
  }

  /**
   * Runs the target.
   * 
   * @param target The target name as set in the build.xml, or null for the default target
   */
  public void runTarget(String target) {
    // A cancelled build can show up as ThreadDeath itself, as a BuildException carrying its name,
    // or as the cause of another error. All three become BuildCancelledException.
    try {
      this.project.executeTarget(target == null ? this.project.getDefaultTarget() : target);
    } catch (ThreadDeath cancelled) {
      throw new BuildCancelledException();
    } catch (BuildCancelledException cancelled) {
      // Caught before the generic handlers so it passes through unchanged.
      throw cancelled;
    } catch (BuildException ex) {
      // A cancelled build can be reported as a build exception
      if ("java.lang.ThreadDeath".equals(ex.getMessage()))
        throw new BuildCancelledException();
      throw ex;
    } catch (Throwable ex) {
      if (ex.getCause() instanceof ThreadDeath)
        throw new BuildCancelledException();
      throw new BuildException("Unknown error", ex);
    }
  }

  /**
   * Halts the publishing process and releases all the resources.
   */
  public void destroy() {
    // The runner cannot be reused after this; any other method would dereference a null project.
    this.project = null;
  }

}
