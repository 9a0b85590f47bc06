package com.ixsadex.apollo.pipeline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a stage class for the classpath scan. The type is the name stage configs use to pick the
 * stage; factory names an assisted-inject factory interface when the stage needs its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoDiscover {
  String type();

  Class<?> factory() default StageAssistFactory.class;
}
