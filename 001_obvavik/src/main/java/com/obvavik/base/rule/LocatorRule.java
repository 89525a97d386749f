package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.Collection;

/**
 * Rules on locators: the places (fragments) of documents XLinks are attached to.
 */
public final class LocatorRule {

  private LocatorRule() {
  }

  /**
   * @param db An open database
   * @param xl An XLink
   * @return the first locator it is attached to (a reply: the one its thread is attached to),
   *         <code>null</code> if none.
   * @throws DatabaseException If its locators cannot be read
   */
  public static Locator getLocatorByXLink(Database db, XLink xl) throws DatabaseException {
    Collection<LocatorForXLink> links = xl.getLocatorsForXLinkCol();
    if (links.isEmpty()) links = XLinks.getThreadRoot(xl).getLocatorsForXLinkCol();
    return links.isEmpty() ? null : links.iterator().next().getLocator();
  }

  /**
   * @param db       An open database
   * @param uri      A document
   * @param fragment A fragment of the document ("default" for the whole document)
   * @return the locator of this fragment, <code>null</code> if none.
   * @throws DatabaseException If the locators cannot be read
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String fragment) throws DatabaseException {
    for (Locator loc : uri.getLocatorsCol()) {
      if (fragment.equals(loc.getFragment())) return loc;
    }
    return null;
  }

  /**
   * @param db       An open database
   * @param uri      A document
   * @param fragment A fragment of the document ("default" for the whole document)
   * @return the locator of this fragment, made if it has none yet.
   * @throws DatabaseException If the locators cannot be read or the new one cannot be stored
   */
  public static Locator getOrCreateLocator(Database db, URI uri, String fragment) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, fragment);
    if (loc != null) return loc;
    loc = Locator.create(db);
    loc.setFragment(fragment);
    loc = loc.insert(db);
    uri.addLocators(loc);
    return loc;
  }

  /**
   * Attaches an XLink to the locator of a fragment of a document.
   *
   * @param db       An open database
   * @param xl       The XLink
   * @param uri      The document
   * @param fragment The fragment
   * @throws DatabaseException If the document has no such locator or the link cannot be stored
   */
  public static void addXLinkToLocator(Database db, XLink xl, URI uri, String fragment) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, fragment);
    if (loc == null) throw new DatabaseException("No locator for fragment " + fragment + " of URI " + uri.getId());
    LocatorForXLink link = LocatorForXLink.create(db);
    link.setLocator(loc);
    link.setXlink(xl);
    link.insert(db);
  }

  /**
   * Attaches an XLink to the locator of a fragment of a document, as a link of a given role.
   *
   * @param db       An open database
   * @param xl       The XLink
   * @param uri      The document
   * @param fragment The fragment
   * @param role     The role of the link ("page-link"...)
   * @param kind     The kind of the linked content ("file-attachment"...); the link holds none
   * @param title    The title of the XLink, if it has none yet (may be <code>null</code>)
   * @throws DatabaseException If the document has no such locator or the link cannot be stored
   */
  public static void addXLinkToLocator(Database db, XLink xl, URI uri, String fragment, String role, String kind, String title)
      throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, fragment);
    if (loc == null) throw new DatabaseException("No locator for fragment " + fragment + " of URI " + uri.getId());
    LocatorForXLink link = LocatorForXLink.create(db);
    link.setLocator(loc);
    link.setXlink(xl);
    link.setRole(role);
    link.insert(db);
    if (xl.getContentTitle() == null && title != null) xl.setContentTitle(title);
  }

}
