/*
 * Passes posts, registrations and removals to a Guava event bus. A subscriber that implements
 * BlobResourceMessageHandler is also registered through a private adapter. The adapter is kept in
 * a map keyed by the subscriber, so unregister can find and remove that same adapter.
 */
package com.ixsadex.apollo.message;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessage;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message bus over a Guava event bus; subscribers mark their handler methods with @Subscribe.
 * Blob resource handlers ({@link BlobResourceMessageHandler}) receive the blob messages through
 * their interface method.
 */
public class DefaultMessageBus implements MessageBus {
  private final EventBus eventBus;
  private final Map<Object, BlobHandlerSubscriber> blobHandlers = new ConcurrentHashMap<>();

  public DefaultMessageBus(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  @Override
  public void post(Object message) {
    eventBus.post(message);
  }

  @Override
  public void register(Object subscriber) {
    if (subscriber instanceof BlobResourceMessageHandler) {
      BlobHandlerSubscriber adapter = new BlobHandlerSubscriber((BlobResourceMessageHandler) subscriber);
      // putIfAbsent stops a second registration of one object from adding a second adapter, which
      // would deliver each blob message to the handler twice.
      if (blobHandlers.putIfAbsent(subscriber, adapter) == null) {
        eventBus.register(adapter);
      }
    }
    // The subscriber itself is registered too, so any @Subscribe methods it declares still receive
    // their messages.
    eventBus.register(subscriber);
  }

  @Override
  public void unregister(Object subscriber) {
    // The adapter goes first; for other subscribers the map has no entry, and only the subscriber
    // is unregistered.
    BlobHandlerSubscriber adapter = blobHandlers.remove(subscriber);
    if (adapter != null) {
      eventBus.unregister(adapter);
    }
    eventBus.unregister(subscriber);
  }

  /** Hands each blob message to the handler. */
  private static class BlobHandlerSubscriber {
    private final BlobResourceMessageHandler handler;

    BlobHandlerSubscriber(BlobResourceMessageHandler handler) {
      this.handler = handler;
    }

    @Subscribe
    public void onBlobResourceMessage(BlobResourceMessage message) {
      handler.handleBlobResourceEvent(message);
    }
  }
}
