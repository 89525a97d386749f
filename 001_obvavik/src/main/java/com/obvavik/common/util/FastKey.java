package com.obvavik.common.util;

/**
 * Marks a key made of values, for use in a hash map.
 */
public interface FastKey {
}
