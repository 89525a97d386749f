package com.obvavik.publish.utils;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitZone;

/**
 * Declares the folders used for a Kit.
 */
public enum DeveloperZone implements KitZone {

  /**
   * Location inside the Kit for the export zip files.
   */
  EXPORT,

  /**
   * Location inside the Kit for the dropbox.
   */
  DROPBOX;

  /**
   * Always throws, this zone does not have a static folder.
   */
  @Override
  public String folder() throws UnsupportedOperationException {
    // Callers must use folder(Kit) for these zones.
    throw new UnsupportedOperationException("This zone does not have a static folder");
  }

  /**
   * Returns the path of the folder of this Zone within the specified kit.
   */
  @Override
  public String folder(Kit kit) {
    // The zone name is lowercased and prefixed with a dot under the kit's template folder. For a
    // template folder "T", this gives "T/.export" or "T/.dropbox".
    return KitResources.Zone.TEMPLATE.folder(kit) + "/." + this.name().toLowerCase();
  }
}
