package com.ixsadex.apollo.jobs;

import com.google.common.eventbus.Subscribe;

/**
 * An interface for components interested in job events.
 * <p>
 * Components wanting to subscribe to {@link JobEvent}'s can implement
 * this interface and subscribe:
 * <p>
 * Example:
 * <pre>    void someMethodCalledWhenSettingComponentUp() {
 *       JobEventBus.register(this);
 *    }
 *
 *    {@literal @}Subscribe
 *    public void handle(JobEvent event) {
 *       // do something with the event
 *    }
 * </pre>
 *
 */
public interface JobEventListener {
  /**
   * Guava scans supertypes for this annotation, so implementers receive JobEvent posts without
   * repeating it on their override.
   */
  @Subscribe
  void handle(final JobEvent event);
}
