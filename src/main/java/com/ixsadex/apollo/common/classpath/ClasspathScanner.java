package com.ixsadex.apollo.common.classpath;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Set;

/**
 * Finds classes on the classpath by their annotations.
 */
public interface ClasspathScanner {

  /** Classes carrying any of the annotations. */
  Set<Class<?>> getClassesWithAnnotation(Collection<Class<? extends Annotation>> annotations);

  /** Classes assignable to iface that carry any of the annotations. */
  <T> Set<Class<? extends T>> getImplementingClassesWithAnnotation(Class<T> iface, Collection<Class<? extends Annotation>> annotations);
}
