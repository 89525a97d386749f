/*
 * Maps XLink batch action names to action objects and loads each target XLink by ID. isAction lets
 * a caller test a name before building a processor; createAction returns a new action for the
 * name, and loadObject fetches each XLink the action processes.
 */
package com.obvavik.action.legacy;

import com.obvavik.action.XLinkAddLabel;
import com.obvavik.action.XLinkRemoveLabel;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.XLink;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes actions for a XLink batch request.
 */
public final class XLinkActionProcessor extends ActionProcessor<XLink> {

  /**
   * Constant names double as the request's action names, so they must keep this exact lower-case
   * spelling.
   */
  private enum XLinkActionName {
    addlabel,
    removelabel
  }

  public XLinkActionProcessor(HttpServletRequest req, HttpServletResponse res, String name) throws ActionException {
    super(req, res, name);
  }

  /**
   * @param name the name of the action.
   *
   * @return <code>true</code> if this processor can handle such an action.
   */
  public static boolean isAction(String name) {
    for (XLinkActionName n : XLinkActionName.values()) {
      // Exact, case-sensitive match; a null name returns false.
      if (n.name().equals(name)) return true;
    }
    return false;
  }

  @Override
  public Action<XLink> createAction(String name) {
    // valueOf throws IllegalArgumentException for unknown names before the switch is reached, so
    // callers should check isAction first.
    switch(XLinkActionName.valueOf(name)) {
      case addlabel :    return new XLinkAddLabel();
      case removelabel : return new XLinkRemoveLabel();
    }
    throw new IllegalArgumentException("'"+name+" is not a valid batch action for a URI.");
  }

  @Override
  public XLink loadObject(Database database, Long id) throws ActionException {
    try {
      return DatabaseQuery.getXLinkById(database, id);
    } catch (QueryFailedException ex) {
      // Query failures become ActionExceptions carrying the ID that failed.
      throw new ActionException("Failed to load XLink with ID "+id, ex);
    }
  }
}
