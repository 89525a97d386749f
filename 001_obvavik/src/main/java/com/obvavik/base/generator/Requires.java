package com.obvavik.base.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares what a generator needs from its request; checked by {@link RequireErrorID#check}
 * before the generator runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /** @return whether the request must hold a database. */
  boolean database() default false;

  /** @return whether the request must hold a group. */
  boolean group() default false;

  /** @return whether the request must hold a member. */
  boolean member() default false;

  /** @return whether the request must hold a URI. */
  boolean uri() default false;

  /** @return the names of the parameters that must be present and not empty. */
  String[] parameters() default {};

}
