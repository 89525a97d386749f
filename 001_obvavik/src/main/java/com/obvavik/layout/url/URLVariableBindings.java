package com.obvavik.layout.url;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.layout.resolver.ComponentPathResolver;
import com.obvavik.layout.resolver.DocFilterResolver;
import com.obvavik.layout.resolver.DocIDResolver;
import com.obvavik.layout.resolver.DocPathResolver;
import com.obvavik.layout.resolver.GroupNameResolver;
import com.obvavik.layout.resolver.GroupURIResolver;
import com.obvavik.layout.resolver.PublisherPathResolver;
import com.obvavik.layout.resolver.URIIDResolver;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.VariableBinder;
import org.obvavik.furi.VariableResolver;
import org.obvavik.furi.VariableResolverList;

/**
 * Binders for the URI parameter values.
 *
 */
public final class URLVariableBindings extends VariableBinder {

  /**
   * Value used when there is no group name.
   */
  public static final String NO_GROUP_NAME = "~";

  /**
   * Variable name for the composite type.
   */
  public static final String COMPOSITE_TYPE_VARIABLE = "ctype";

  /**
   * Variable name for the name of the group.
   */
  public static final String GROUP_NAME_VARIABLE = "gname";

  /**
   * Variable name for the path info.
   */
  public static final String PATH_INFO_VARIABLE = "pathinfo";

  /**
   * The VariableResolver for the composite type.
   */
  private static final VariableResolver COMPOSITE_TYPE_RESOLVER = new VariableResolverList("page", "fullpage", "block", "dialog");

  /**
   * The VariableResolver for the path info.
   */
  private static final VariableResolver PATH_INFO_RESOLVER = new ComponentPathResolver();

  /**
   * Instances come only from the factory methods below, each of which binds its own resolvers.
   */
  private URLVariableBindings() {
  }

  /**
   * Creates a new variable binder used for searching a group by name.
   *
   * @param db The database to run the query against.
   * @return The new binder.
   */
  public static URLVariableBindings newGroupSearch(Database db) {
    // Create a binder
    URLVariableBindings binder = new URLVariableBindings();
    // Variables here are bound by name; ctype is resolved against the fixed list page, fullpage,
    // block and dialog.
    binder.bindName(COMPOSITE_TYPE_VARIABLE, COMPOSITE_TYPE_RESOLVER);
    // A new resolver is built per call because it holds the given database; the ctype and pathinfo
    // resolvers are static and shared.
    binder.bindName(GROUP_NAME_VARIABLE, new GroupNameResolver(db));
    binder.bindName(PATH_INFO_VARIABLE, PATH_INFO_RESOLVER);
    return binder;
  }

  /**
   * Creates a new variable binder with a group for the specified request.
   *
   * @param db    The database to run the query against.
   * @param tr    The transaction.
   * @param req   The request to extract the parameters from.
   * @param group The group which the requested document belongs to.
   *
   * @return The new binder.
   */
  public static URLVariableBindings newDefault(Database db, Transaction tr, HttpServletRequest req, Group group) {
    // Create a binder
    URLVariableBindings binder = new URLVariableBindings();
    // A null group passes a null group name to every resolver below.
    String groupName = group != null? group.getName() : null;
    // These are bound by type rather than by name, so they apply to any variable declared with
    // that type.
    binder.bindType("uriid",        new URIIDResolver(db, req, groupName));
    binder.bindType("docid",        new DocIDResolver(db, req, groupName));
    // The boolean is the only difference between the "path" and "fullpath" bindings.
    binder.bindType("path",         new DocPathResolver(db, tr, req, groupName, false));
    binder.bindType("fullpath",     new DocPathResolver(db, tr, req, groupName, true));
    binder.bindType("filterpath",   new DocFilterResolver(db, tr, req, groupName));
    // This one takes neither the group name nor the transaction.
    binder.bindType("guriid",       new GroupURIResolver(db, req));
    binder.bindType("publisherpath", new PublisherPathResolver(db, req, groupName));
    return binder;
  }

}
