// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz;

/**
 * Told when the web application starts and stops; the class is named by the context parameter
 * <code>berlioz.lifecycle</code> (see {@link org.weborganic.berlioz.servlet.InitListener}).
 */
public interface LifecycleListener {

  /**
   * Called once the global settings are loaded.
   *
   * @return <code>true</code> if the start went well.
   */
  boolean start();

  /**
   * Called when the web application stops.
   *
   * @return <code>true</code> if the stop went well.
   */
  boolean stop();

}
