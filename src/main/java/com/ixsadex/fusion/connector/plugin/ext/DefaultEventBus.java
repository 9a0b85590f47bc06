/*
 * Adapts Guava's asynchronous event bus to the EventBus interface, forwarding posts and handler
 * registration unchanged; handlers are invoked through the executor given at construction.
 */
package com.ixsadex.fusion.connector.plugin.ext;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public class DefaultEventBus implements EventBus {
    private final com.google.common.eventbus.EventBus eventBus;

    public DefaultEventBus(Executor executor) {
        eventBus = new AsyncEventBus(executor);
    }

    public DefaultEventBus() {
        // With a direct executor, handlers run on the thread that calls post, before post returns.
        this(MoreExecutors.directExecutor());
    }

    public void post(Object object) {
        eventBus.post(object);
    }

    public void register(EventBus.Handler object) {
        eventBus.register(object);
    }

    public void unregister(EventBus.Handler object) {
        eventBus.unregister(object);
    }
}
