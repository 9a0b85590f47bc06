package com.ixsadex.apollo.startup;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Tracks which objects are ready and runs the callbacks of dependant objects once every type that
 * a callback needs has a ready instance.
 */
public interface DependencyManager {

  /**
   * Work that waits for ready instances of the given types; it receives them in the same order.
   */
  interface DependencyCallback {
    List<Class<?>> getDependencies();

    void dependenciesSatisfied(Object[] dependencies) throws Exception;
  }

  /**
   * Registers the callbacks of an object. The object becomes ready when all of them have run; with
   * no callbacks it is ready at once.
   */
  void registerDependencies(Object dependentObject, Collection<DependencyCallback> dependencies);

  /**
   * Marks an object ready: it then satisfies dependencies on its class and on all its supertypes.
   */
  void isReady(Object readyObject);

  /**
   * Dependant class to the dependency classes it still waits for.
   */
  Map<Class<?>, Collection<Class<?>>> getUnsatisfiedDependencyMap();

  /**
   * True while no registered callback waits or runs.
   */
  boolean dependenciesSatisfied();

  /**
   * True once all the dependencies registered at startup have been satisfied at least once.
   */
  boolean dependenciesSatisfiedOnStartup();
}
