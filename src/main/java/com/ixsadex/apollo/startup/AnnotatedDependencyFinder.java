package com.ixsadex.apollo.startup;

import com.google.common.eventbus.EventBus;
import com.ixsadex.apollo.startup.events.DependenciesFoundEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans objects for public {@link WhenReady} methods (declared or inherited) and posts them as
 * dependency callbacks on the event bus, where the dependency manager picks them up.
 */
public class AnnotatedDependencyFinder {
  private static final Logger log = LoggerFactory.getLogger(AnnotatedDependencyFinder.class);

  private final EventBus eventBus;

  public AnnotatedDependencyFinder(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  public <I> void register(I object) {
    List<DependencyManager.DependencyCallback> callbacks = new ArrayList<>();
    for (Method method : object.getClass().getMethods()) {
      if (method.isAnnotationPresent(WhenReady.class) && !method.isBridge()) {
        log.debug("Found @WhenReady method {} on {}", method, object.getClass().getName());
        callbacks.add(new MethodCallback(object, method));
      }
    }
    eventBus.post(new DependenciesFoundEvent(object, Collections.unmodifiableList(callbacks)));
  }

  /**
   * Calls one WhenReady method with the ready instances of its parameter types.
   */
  static class MethodCallback implements DependencyManager.DependencyCallback {
    private final Object target;
    private final Method method;

    MethodCallback(Object target, Method method) {
      this.target = target;
      this.method = method;
      try {
        // Public methods of non-public classes need this to be called from here.
        method.setAccessible(true);
      } catch (RuntimeException e) {
        log.debug("Cannot make {} accessible: {}", method, e.toString());
      }
    }

    @Override
    public List<Class<?>> getDependencies() {
      return Arrays.asList(method.getParameterTypes());
    }

    @Override
    public void dependenciesSatisfied(Object[] dependencies) throws Exception {
      try {
        method.invoke(target, dependencies);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Exception) {
          throw (Exception) cause;
        }
        if (cause instanceof Error) {
          throw (Error) cause;
        }
        throw e;
      }
    }

    @Override
    public String toString() {
      return target.getClass().getName() + "." + method.getName();
    }
  }
}
