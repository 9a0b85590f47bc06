package com.ixsadex.apollo.startup.events;

import com.ixsadex.apollo.startup.DependencyManager;

import java.util.Collection;

/**
 * Posted for every injected object with the callbacks built from its WhenReady methods (none when
 * it has no such method). The dependency manager registers them.
 */
public class DependenciesFoundEvent {
  private final Object object;
  private final Collection<DependencyManager.DependencyCallback> callbacks;

  public DependenciesFoundEvent(Object object, Collection<DependencyManager.DependencyCallback> callbacks) {
    this.object = object;
    this.callbacks = callbacks;
  }

  public Object getObject() {
    return object;
  }

  public Collection<DependencyManager.DependencyCallback> getCallbacks() {
    return callbacks;
  }
}
