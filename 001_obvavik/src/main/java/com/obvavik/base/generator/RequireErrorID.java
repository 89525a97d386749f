package com.obvavik.base.generator;

/**
 * The errors reported when a request does not meet the {@link Requires} annotation of its generator.
 */
public enum RequireErrorID implements ErrorID {

  /** The database is required. */
  DATABASE_REQUIRED(11, "A database is required."),

  /** The group is required. */
  GROUP_REQUIRED(12, "A group is required."),

  /** The member is required. */
  MEMBER_REQUIRED(13, "A logged in member is required."),

  /** The URI is required. */
  URI_REQUIRED(14, "A URI is required."),

  /** A parameter is required. */
  PARAMETER_REQUIRED(15, "A required parameter is missing.");

  /** The short textual description of the error. */
  private final String _message;

  /** The numeric error identifier. */
  private final int _id;

  RequireErrorID(int id, String message) {
    if (id < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

  /**
   * Checks the request against the {@link Requires} annotation of the generator.
   *
   * @param generator The generator
   * @param req       The request
   *
   * @return the error found first, or <code>null</code> when the request has all it needs
   *         (always when the generator has no annotation).
   */
  public static ErrorID check(Generator generator, GeneratorRequest req) {
    Requires requires = generator.getClass().getAnnotation(Requires.class);
    if (requires == null) return null;
    if (requires.database() && req.getDatabase() == null) return DATABASE_REQUIRED;
    if (requires.group() && req.getGroup() == null) return GROUP_REQUIRED;
    if (requires.member() && req.getMember() == null) return MEMBER_REQUIRED;
    if (requires.uri() && req.getURI() == null) return URI_REQUIRED;
    for (String name : requires.parameters()) {
      String value = req.getParameter(name);
      if (value == null || value.isEmpty()) return PARAMETER_REQUIRED;
    }
    return null;
  }

}
