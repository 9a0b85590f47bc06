/*
 * Wraps a consumer as a JCache update listener, passing each delivered batch of update events to
 * it unchanged.
 */
package com.ixsadex.fusion.connector.datastore.ignite;

import java.util.function.Consumer;

import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryUpdatedListener;

import org.apache.ignite.lang.IgniteAsyncCallback;

/**
 * Ignite runs this callback asynchronously in its callback pool, so the consumer runs off the
 * thread that delivers notifications.
 */
@IgniteAsyncCallback
public class CacheEntryListener<K, V> implements CacheEntryUpdatedListener<K, V> {
    private final Consumer<Iterable<CacheEntryEvent<? extends K, ? extends V>>> consumer;

    public CacheEntryListener(Consumer<Iterable<CacheEntryEvent<? extends K, ? extends V>>> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onUpdated(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) throws CacheEntryListenerException {
        consumer.accept(cacheEntryEvents);
    }
}
