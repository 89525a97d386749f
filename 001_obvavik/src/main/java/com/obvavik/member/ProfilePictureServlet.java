package com.obvavik.member;

import com.obvavik.common.properties.Settings;

import java.io.File;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The profile pictures of members, resized and kept in the cache folder
 * <code>WEB-INF/state/cache/profile</code>.
 */
public final class ProfilePictureServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ProfilePictureServlet.class);

  /**
   * Deletes every cached picture, so that each is made again from its source.
   */
  public static void clearCache() {
    if (Settings.getContextPath() == null) return;
    File[] cached = new File(Settings.getContextPath(), "WEB-INF/state/cache/profile").listFiles();
    for (int i = 0; cached != null && i < cached.length; i++) {
      if (cached[i].isFile() && !cached[i].delete()) LOGGER.warn("Unable to delete {}", cached[i]);
    }
  }

}
