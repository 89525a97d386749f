package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the output types a generator can produce.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Output {

  /** @return the output types supported. */
  OutputType[] types();

}
