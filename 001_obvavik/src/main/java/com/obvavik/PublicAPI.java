package com.obvavik;

/**
 * Annotation to indicate the public API.
 *
 * <p>The ANT and Layout APIs have separate attributes.
 *
 * <p>The value of the attributes is based on the enumeration {@link Support},
 * {@link Support#EXPERIMENTAL} being the default value if the attribute
 * is not configured explicitly.
 *
 */
public @interface PublicAPI {

  /**
   * The API support.
   */
  enum Support {

    /**
     * This element is not part of the public API and is not supported.
     * <p>Could be used to indicate that for instance it is called only internally.
     */
    UNSUPPORTED,

    /**
     * The element is experimental and may change or be deleted at any time.
     */
    EXPERIMENTAL,

    /**
     * The element is supported.
     */
    SUPPORTED,
   
    /**
     * The element is deprecated, and it should <b>not</b> be used in new projects, and any reference should be removed. 
     * It might be removed or changed in a future version.
     */
    DEPRECATED,
    
    /**
     * The element is no longer supported and it should be removed.
     */
    OBSOLETE,
      
  }
  
  /**
   * Indicates whether this element is part of the public ANT API.
   *
   * <p>Defaults to {@link Support#EXPERIMENTAL}.
   */
  Support ant() default Support.EXPERIMENTAL;

  /**
   * Indicates whether this element is part of the public Layout API.
   *
   * <p>Defaults to {@link Support#EXPERIMENTAL}.
   */
  Support layout() default Support.EXPERIMENTAL;

}
