// Stand-in for the URI pattern library's exception of the same name (package org.obvavik.furi),
// which cannot be had; own code written from the callers.
package org.obvavik.furi;

/**
 * Thrown when a URI pattern is not a valid template.
 *
 * <p>Unchecked, as patterns are built in static initialisers without a handler.
 */
public class URITemplateSyntaxException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  /**
   * @param template The template that could not be parsed.
   * @param reason   Why it could not be parsed.
   */
  public URITemplateSyntaxException(String template, String reason) {
    super("Invalid URI template '" + template + "': " + reason);
  }

}
