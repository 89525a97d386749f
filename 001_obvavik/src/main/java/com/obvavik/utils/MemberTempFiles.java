package com.obvavik.utils;

import com.obvavik.common.properties.Settings;

import java.io.File;

/**
 * The temporary folders of members, one per member and group, under the web app's <code>WEB-INF/temp</code>.
 */
public final class MemberTempFiles {

  /**
   * Utility class.
   */
  private MemberTempFiles() {
  }

  /**
   * @param memberId  The member ID.
   * @param groupName The group name (e.g. <code>project-group</code>).
   * @return the member's temporary folder for the group, created if needed.
   */
  public static File getTempFolder(Long memberId, String groupName) {
    File folder = new File(Settings.getContextPath(), "WEB-INF/temp/member/" + memberId + "/" + groupName);
    folder.mkdirs();
    return folder;
  }

}
