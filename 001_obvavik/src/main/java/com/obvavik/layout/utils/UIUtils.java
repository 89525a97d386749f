package com.obvavik.layout.utils;

import com.obvavik.base.util.Cookies;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper for user interface tasks.
 *
 */
public final class UIUtils {

  /**
   * This class cannot be instantiated.
   */
  private UIUtils() {
  }

  /**
   * Checks whether the given block is set to open.
   *
   * @param req The HTTP Request (to retrieve the cookie)
   * @param id The ID of the block
   * @return <code>true</code> if open; <code>false</code> otherwise.
   */
  public static boolean isBlockOpen(HttpServletRequest req, String id) {
    String biscuit = Cookies.getCookieSubValue(req, "ps-blocks-cookie", id);
    // Only the exact value "1" means open; an absent cookie or sub-value counts as closed.
    return "1".equals(biscuit);
  }

}
