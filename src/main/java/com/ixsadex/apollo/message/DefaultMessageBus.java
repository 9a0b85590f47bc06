package com.ixsadex.apollo.message;

import com.google.common.eventbus.EventBus;

/**
 * Message bus over a Guava event bus; subscribers mark their handler methods with @Subscribe.
 */
public class DefaultMessageBus implements MessageBus {
  private final EventBus eventBus;

  public DefaultMessageBus(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  @Override
  public void post(Object message) {
    eventBus.post(message);
  }

  @Override
  public void register(Object subscriber) {
    eventBus.register(subscriber);
  }

  @Override
  public void unregister(Object subscriber) {
    eventBus.unregister(subscriber);
  }
}
