package com.ixsadex.apollo.jobs;

import com.google.common.eventbus.EventBus;
import com.netflix.governator.annotations.AutoBindSingleton;

/**
 * A Guava Event Bus where various sorts of job events can be published.
 */
@AutoBindSingleton
public class JobEventBus {
  final static EventBus eventBus = new EventBus();

  public static synchronized void register(JobEventListener listener) {
    eventBus.register(listener);
  }

  public static synchronized void unregister(JobEventListener listener) {
    eventBus.unregister(listener);
  }

  /**
   * Handlers run on the posting thread while the class lock is held, so a slow handler delays
   * every other post and registration.
   */
  public static synchronized void post(JobEvent event) {
    eventBus.post(event);
  }
}
