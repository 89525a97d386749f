package com.obvavik.common.io;

/**
 * A interface used by all zones.
 *
 *
 */
public interface KitZone {

  /**
   * @return the root folder for this zone.
   */
  String folder();

  /**
   * @return the actual folder for this zone for the kit.
   */
  String folder(Kit kit);

}
