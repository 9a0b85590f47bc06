package com.ixsadex.apollo.supervisor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Supervisors can be discovered from agentspecs via annotation.
 * Just annotate the implementation.
 */
@Target(ElementType.TYPE) // classes that can have this annotation
@Retention(RetentionPolicy.RUNTIME) // annotation available at runtime
public @interface SupervisorType {
  /**
   * The name that config uses to select this supervisor, such as "standard" or "none". RUNTIME
   * retention lets the registry read it.
   */
  public String value();
}
