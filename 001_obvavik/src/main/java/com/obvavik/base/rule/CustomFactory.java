package com.obvavik.base.rule;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.customizable.XLinkChanges;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates the customizable objects: the class named by a global setting if there is one (it must
 * extend the default class), else the default class.
 *
 * <ul>
 *   <li><code>customPermissions</code>: the permissions (default {@link Permissions});</li>
 *   <li><code>customXLinkChanges</code>: the handler of XLink changes (default
 *   {@link XLinkChanges}), built with <code>(URI, HttpServletRequest)</code>.</li>
 * </ul>
 */
public final class CustomFactory {

  private CustomFactory() {
  }

  /**
   * @return new permissions, granting nothing.
   * @throws FactoryException If the custom class cannot be created
   */
  public static Permissions getPermissions() throws FactoryException {
    Class<? extends Permissions> c = custom("customPermissions", Permissions.class);
    try {
      return c.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | RuntimeException ex) {
      throw new FactoryException("Unable to create permissions " + c.getName(), ex);
    }
  }

  /**
   * @param uri The document whose XLinks change
   * @param req The request making the changes
   * @return a new handler of XLink changes.
   * @throws FactoryException If the custom class cannot be created
   */
  public static XLinkChanges getXLinkChanges(URI uri, HttpServletRequest req) throws FactoryException {
    Class<? extends XLinkChanges> c = custom("customXLinkChanges", XLinkChanges.class);
    try {
      return c.getDeclaredConstructor(URI.class, HttpServletRequest.class).newInstance(uri, req);
    } catch (ReflectiveOperationException | RuntimeException ex) {
      throw new FactoryException("Unable to create XLink changes " + c.getName(), ex);
    }
  }

  /**
   * @return the class named by the setting, or the default class.
   */
  private static <T> Class<? extends T> custom(String setting, Class<T> dflt) throws FactoryException {
    String name = GlobalSettings.get(setting);
    if (name == null || name.trim().isEmpty()) return dflt;
    try {
      return Class.forName(name.trim()).asSubclass(dflt);
    } catch (ClassNotFoundException | ClassCastException ex) {
      throw new FactoryException("Invalid " + setting + ": " + name, ex);
    }
  }

}
