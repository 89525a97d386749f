/*
 * Resolves a numeric XLink ID to a VarXLink whose dates are shown in the requesting user's
 * timezone. The offset is read once from the request cookies at construction, so each resolver
 * instance is bound to one request. There is no name fallback here: every value is parsed as a
 * long.
 */
package com.obvavik.layout.resolver;

import com.obvavik.base.util.Cookies;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.XLink;
import com.obvavik.layout.env.VarXLink;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To resolve an XLink ID to the expected {@link VarXLink}.
 */
public final class XLinkIDResolver extends DBResolverBase<VarXLink> implements VariableResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkIDResolver.class);

  /**
   * This value is fixed for the life of the resolver and applied to every date of each XLink it
   * resolves.
   */
  private int _timezoneOffset;

  public XLinkIDResolver(Database db, HttpServletRequest req) {
    super(db);
    // The cookie array is passed unchanged to Cookies.getTimezone.
    _timezoneOffset = Cookies.getTimezone(req.getCookies());
  }

  /** {@inheritDoc} */
  @Override
  protected VarXLink get(Database db, String value) {
    if (value == null || value.length() < 1) return null;
    try {
      LOGGER.debug("Resolving XLink ID: {}", value);
      // A non-numeric value such as "abc" throws here, is logged at warn level and yields null.
      Long id = Long.parseLong(value);
      XLink xlink = DatabaseQuery.getXLinkById(db, id);
      // An unknown ID returns null without logging anything.
      if (xlink == null) return null;
      return new VarXLink(_timezoneOffset, xlink);
    } catch (NumberFormatException ex) {
      LOGGER.warn("The XLink ID was not a number: {}", value);
      return null;
    } catch (DatabaseException ex) {
      LOGGER.warn("Error while looking for XLink ID '{}' in database: {}", value, ex.getMessage());
    }
    return null;
  }

}
