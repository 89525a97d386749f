package com.obvavik.layout;

import com.obvavik.common.xml.XMLUtils;
import com.obvavik.layout.core.UILink;
import com.obvavik.layout.core.UIMenu;
import com.obvavik.layout.core.UIScope;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A navigation for the webapp, made up of navigation menus.
 */
public final class UINavigation<T extends XMLPrintable> implements XMLPrintable {

  /**
   * The navigation items.
   */
  private final List<T> _items = new ArrayList<>();

  public boolean isEmpty() {
    return _items.isEmpty();
  }

  public void add(T item) {
    this._items.add(item);
  }

  public List<T> items() {
    // This is a read-only view, so items added later still show through it.
    return Collections.unmodifiableList(this._items);
  }

  @Override
  public void toXML(PrintWriter printer) {
    printer.println("<navigation>");
    // Items are printed in the order they were added.
    for (XMLPrintable i : this._items) {
      i.toXML(printer);
    }
    printer.println("</navigation>");
  }

  /**
   * The navigation menu typically contains the content of a &lt;menu&gt; element.
   */
  public final static class Menu implements XMLPrintable {

    /**
     * The underlying UI menu object.
     */
    private final UIMenu _menu;

    /**
     * The menu title.
     */
    private final String _title;

    /**
     * The links in this menu.
     */
    private final List<Link> _links = new ArrayList<>();

    /**
     * @param menu  The menu to display to select the navigation sub-menus from.
     * @param title The title for this menu.
     */
    public Menu(UIMenu menu, String title) {
      this._menu = menu;
      this._title = title;
    }

    public UIMenu menu() {
      return this._menu;
    }

    /**
     * @return The title for this menu.
     */
    public String title() {
      return this._title;
    }

    /**
     * @return Return the sub-menu matching the default link, or first non-optional menu item, or the first item
     */
    public Link defaultLink() {
      // The default link is matched by identity against the link objects wrapped in this menu.
      UILink link = this._menu.getDefaultLink();
      for (Link sub : this._links) {
        if (sub._link == link) return sub;
      }
      for (Link sub : this._links) {
        if (!sub._link.isOptional()) return sub;
      }
      // Throws when the menu has no links; only non-empty menus are added to a navigation.
      return this._links.get(0);
    }

    public boolean isEmpty() {
      return this._links.isEmpty();
    }

    protected void add(Link link) {
      this._links.add(link);
    }

    public List<Link> subs() {
      return Collections.unmodifiableList(this._links);
    }

    @Override
    public void toXML(PrintWriter printer) {
      UIMenu menu = this._menu;
      printer.print("<menu name=\"" + menu.name() + "\" title=\"" + XMLUtils.escapeAttValue(this._title) + '"');
      // This relies on defaultLink(), so the menu must hold at least one link before it is
      // printed.
      Link def = defaultLink();
      printer.print(" href=\"" + XMLUtils.escapeAttValue(def.url()) + '"');
      if (menu.permission() != null) {
        printer.print(" permission=\"" + menu.permission() + '"');
      }
      if (menu.role() != null) {
        printer.print(" role=\"" + menu.role() + '"');
      }
      printer.println(">");
      for (Link link : this._links) {
        link.toXML(printer);
      }
      printer.println("</menu>");
    }

  }

  /**
   * A link in a navigation menu.
   */
  public final static class Link implements XMLPrintable {

    /**
     * The underlying UI link object.
     */
    private final UILink _link;

    /**
     * The link title.
     */
    private final String _title;

    /**
     * The link URL.
     */
    private final String _url;

    /**
     * Indicates if this link matches the current page.
     */
    private final boolean _current;

    /**
     * Create a new link.
     *
     * @param link    The link
     * @param title   The link title
     * @param url     The link URL
     * @param current Indicates if this link matches the current page
     */
    public Link(UILink link, String title, String url, boolean current) {
      this._link = link;
      this._title = title;
      this._url = url;
      this._current = current;
    }

    /**
     * @return The UI link object.
     */
    public UILink link() {
      return this._link;
    }

    /**
     * @return the link URL.
     */
    public String url() {
      return this._url;
    }

    /**
     * @return <code>true</code> if this link matches the current page;
     * <code>false</code> otherwise.
     */
    public boolean isCurrent() {
      return this._current;
    }

    @Override
    public void toXML(PrintWriter printer) {
      UILink link = this._link;
      printer.print("<link name=\"" + link.name() + "\" title=\"" + XMLUtils.escapeAttValue(this._title) + '"');
      if (link.getPageIdRef() != null) {
        printer.print(" id=\"" + link.getPageIdRef() + '"');
      }
      printer.print(" href=\"" + XMLUtils.escapeAttValue(this._url) + '"');
      // The current, optional and default attributes are only written when true; an absent
      // attribute means false.
      if (isCurrent()) {
        printer.print(" current=\"true\"");
      }
      // standard attributes
      printer.print(" scope=\"" + UIScope.toString(link.scopes()) + '"');
      if (link.permission() != null) {
        printer.print(" permission=\"" + link.permission() + '"');
      }
      if (link.role() != null) {
        printer.print(" role=\"" + link.role() + '"');
      }
      if (link.isOptional()) {
        printer.print(" optional=\"true\"");
      }
      if (link.isDefault()) {
        printer.print(" default=\"true\"");
      }
      printer.println(" />");
    }

  }

}
