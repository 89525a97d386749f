// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.content;

/**
 * A content generator told when it is put in service and out of it.
 */
public interface Initializable {

  /** Called once before the first request. */
  void init();

  /** Called once when the servlet stops. */
  void destroy();

}
