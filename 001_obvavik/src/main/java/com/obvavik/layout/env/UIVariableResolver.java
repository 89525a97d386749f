package com.obvavik.layout.env;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.layout.resolver.DocFilterResolver;
import com.obvavik.layout.resolver.DocIDResolver;
import com.obvavik.layout.resolver.DocPathResolver;
import com.obvavik.layout.resolver.GroupURIResolver;
import com.obvavik.layout.resolver.PublisherPathResolver;
import com.obvavik.layout.resolver.URIIDResolver;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.VariableResolver;
import org.slf4j.LoggerFactory;

/**
 * This abstraction allows to hide the implementations for resolvers.
 * 
 *
 */
public final class UIVariableResolver {

  /**
   * The database to access model objects.
   */
  private final Database _db;

  /**
   * The transaction to access model objects.
   */
  private final Transaction _tr;

  /**
   * The HTTP request.
   */
  private final HttpServletRequest _req;

  /**
   * The source group.
   */
  private final Group _group;


  // constructor ------------------------------------------------------------

  public UIVariableResolver(Database db, Transaction tr, HttpServletRequest req, Group group) {
    // The group must be non-null for every type except "guriid", whose resolver is the only one
    // not given the group name.
    this._db = db;
    this._tr = tr;
    this._req = req;
    this._group = group;
  }

  // methods ----------------------------------------------------------------

  /**
   * Delegates to the appropriate resolver for the specified type.
   * 
   * @param type The type of resolver to use.
   * @param name The value of the variable.
   * @return The object corresponding to value or <code>null</code>.
   */
  public Object resolve(String type, String name) {
    // An unknown type, including null, is logged and gives null; a new resolver is created on
    // every call.
    VariableResolver resolver = getResolver(type);
    if (resolver == null) {
      LoggerFactory.getLogger(UIVariableResolver.class).warn("Unrecognised variable type in the config {}", type);
      return null;
    }
    return resolver.resolve(name);
  }

  /**
   * @param type The name of the type for the resolver.
   * @return The resolver corresponding to the type or <code>null</code>.
   */
  private VariableResolver getResolver(String type) {
    // Type names are matched exactly and case-sensitively; "path" and "fullpath" differ only in
    // the boolean passed to DocPathResolver.
    if ("uriid".equals(type)) {
      return new URIIDResolver(this._db, this._req, this._group.getName());
    } else if ("docid".equals(type)) {
      return new DocIDResolver(this._db, this._req, this._group.getName());
    } else if ("path".equals(type)) {
      return new DocPathResolver(this._db, this._tr, this._req, this._group.getName(), false);
    } else if ("fullpath".equals(type)) {
      return new DocPathResolver(this._db, this._tr, this._req, this._group.getName(), true);
    } else if ("filterpath".equals(type)) {
      return new DocFilterResolver(this._db, this._tr, this._req, this._group.getName());
    } else if ("guriid".equals(type)) {
      return new GroupURIResolver(this._db, this._req);
    } else if ("publisherpath".equals(type)) {
      return new PublisherPathResolver(this._db, this._req, this._group.getName());
    }

    // Not found
    return null;
  }
}
