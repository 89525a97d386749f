// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.servlet;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.LifecycleListener;

/**
 * Loads the global settings from the web application's <code>WEB-INF</code> and runs the
 * {@link LifecycleListener} named by the context parameter <code>berlioz.lifecycle</code>, if any.
 */
public final class InitListener implements ServletContextListener {

  /** The lifecycle listener, if any. */
  private LifecycleListener lifecycle;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    GlobalSettings.setRepository(new File(context.getRealPath("/WEB-INF")));
    String name = context.getInitParameter("berlioz.lifecycle");
    if (name != null && !name.trim().isEmpty()) {
      try {
        this.lifecycle = (LifecycleListener)Class.forName(name.trim()).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException ex) {
        throw new IllegalStateException("Unable to make lifecycle listener " + name, ex);
      }
      if (!this.lifecycle.start()) context.log("Lifecycle listener " + name + " failed to start");
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    if (this.lifecycle != null) this.lifecycle.stop();
  }

}
