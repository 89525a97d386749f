// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.content;

import javax.servlet.http.HttpSession;

/**
 * The request given to a content generator.
 */
public interface ContentRequest {

  /**
   * @param name The parameter name.
   * @return Its value, <code>null</code> if absent.
   */
  String getParameter(String name);

  /**
   * @param name The parameter name.
   * @param def  The value returned if the parameter is absent or empty.
   * @return Its value or the default.
   */
  String getParameter(String name, String def);

  /**
   * @param name The parameter name.
   * @return All its values, <code>null</code> if absent.
   */
  String[] getParameterValues(String name);

  /**
   * @return The session, made if there is none.
   */
  HttpSession getSession();

}
