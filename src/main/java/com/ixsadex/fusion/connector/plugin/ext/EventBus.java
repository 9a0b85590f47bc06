/*
 * Contract for posting events to registered handlers.
 */
package com.ixsadex.fusion.connector.plugin.ext;

import com.google.common.eventbus.Subscribe;

public interface EventBus {
    void post(Object object);

    void register(EventBus.Handler object);

    void unregister(EventBus.Handler object);

    public interface Handler<T> {
        /**
         * Lets Guava's bus find handle when a handler is registered.
         */
        @Subscribe
        void handle(T event);
    }
}
