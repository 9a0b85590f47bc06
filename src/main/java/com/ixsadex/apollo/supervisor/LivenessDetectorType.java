package com.ixsadex.apollo.supervisor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Liveness detectors can be discovered from agentspecs via annotation.
 * Just annotate the implementation.
 */
@Target(ElementType.TYPE) // classes that can have this annotation
@Retention(RetentionPolicy.RUNTIME) // annotation available at runtime
public @interface LivenessDetectorType {

  /**
   * This is the detector's type name, such as "pid", "tcp" or "http". RUNTIME retention lets it be
   * read by reflection.
   */
  public String value();
}
