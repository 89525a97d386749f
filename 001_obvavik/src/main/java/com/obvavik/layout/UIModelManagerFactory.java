package com.obvavik.layout;

import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UIResourceGetter;
import com.obvavik.layout.url.URLManagerFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to hold the model managers for each layout.
 */
public final class UIModelManagerFactory {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIModelManagerFactory.class);

  /**
   * The webapp directory.
   */
  private final File _webapp;

  /**
   * Map of model managers for each layout ID
   */
  private final Map<String, UIModelManager> managers = new Hashtable<>();

  /**
   * The URL manager factory associated to this model manager factory.
   */
  private final URLManagerFactory _factory;

  /**
   * Create a new manager.
   *
   * @param webapp The webapp directory.
   */
  private UIModelManagerFactory(File webapp) {
    this._webapp = webapp;
    this._factory = URLManagerFactory.newInstance();
  }

  /**
   * Retrieves the model manager for the specified layout.
   *
   * @param layout The layout to retrieve the model manager for.
   *
   * @return the corresponding model manager.
   */
  public UIModelManager getManager(UILayout layout) {
    // Managers are shared per layout key, so parents reached from several layouts are built and
    // loaded once.
    UIModelManager manager = this.managers.get(layout.getKey());
    if (manager == null) {
      LOGGER.debug("Creating new component manager for {}", layout);
      UIResourceGetter finder = new UIResourceGetter(layout, this._webapp);
      manager = new UIModelManager(layout, finder.getLayoutDirectory(), this._factory.getManager(layout));
      // The manager itself must be first in its chain because UIModelManager treats entry 0 as its
      // own layout.
      manager.addToChain(manager); // add itself to the chain of component managers
      for (UILayout lc : layout.getChain()) {
        // The chain returned by the layout may contain the layout itself; it is matched by
        // reference and skipped because it was already added.
        if (lc != layout) {
          // Parent managers are created and registered recursively before this one is stored.
          manager.addToChain(getManager(lc));
        }
      }
      this.managers.put(layout.getKey(), manager);
    }
    return manager;
  }

  protected void clear() {
    // Only forgets the managers; instances already handed out keep their models and chains.
    this.managers.clear();
  }

  /**
   * Creates a new UI Model manager factory loading content from the specified webapp.
   *
   * @param webapp The webapp directory.
   *
   * @return A new UI model manager factory.
   */
  public static UIModelManagerFactory newInstance(File webapp) {
    return new UIModelManagerFactory(webapp);
  }
}
