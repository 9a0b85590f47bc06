package com.ixsadex.fusion.connector.plugin.ext.store;

import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This holder allows for safe datasource ItemCache management.
 * <p>
 * Clients can request a cache, use it, and then safely return it. When the holder needs to be closed,
 * it will wait for clients to finish working with the cache for a bit, and then close it.
 *
 * @param <T> type of cached items
 */
public class ItemCacheHolder<T> {
    private static final Logger logger = LoggerFactory.getLogger(ItemCacheHolder.class);

    private ItemCache<T> cache;
    private volatile boolean initialized = false;

    /**
     * The phaser starts with one party, the holder itself. Each doWithCache call adds a party, so
     * close can only advance the phase once every in-flight user has deregistered.
     */
    private Phaser completionPhaser = new Phaser(1);

    /**
     * Will create holder with underlying cache.
     *
     * @param cache cache to wrap
     */
    public ItemCacheHolder(ItemCache<T> cache) {
        this.cache = cache;
    }

    /**
     * Allows for usage of wrapped cache while tracking it as in use, so that close waits for it.
     *
     * @param function function to execute
     * @param <R>      return type of function
     * @return return value of function
     */
    public <R> R doWithCache(Function<ItemCache<T>, R> function) {
        // Registers before calling getCache, so close also waits while a lazy init is running.
        completionPhaser.register();
        try {
            return function.apply(getCache());
        } finally {
            completionPhaser.arriveAndDeregister();
        }
    }

    /**
     * Will close underlying cache once no other action is being performed on it, or after 10 seconds.
     */
    public synchronized void close() {
        try {
            // The holder's own arrival, plus a 10 second bound on the wait. After a timeout or an
            // interrupt, the cache is closed even if users are still in flight.
            completionPhaser.awaitAdvanceInterruptibly(completionPhaser.arrive(), 10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for datasource cache operations to complete.");
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            logger.warn("Timed out waiting for datasource cache operations to complete.");
        } finally {
            // The cache is closed on every path. Close failures are logged rather than thrown.
            try {
                cache.close();
            } catch (Exception e) {
                logger.error("Failed to close datasource cache.", e);
            }
        }
    }

    /**
     * Will initialize underlying cache to use.
     *
     * @throws ItemStoreException if the cache fails to initialize
     */
    public synchronized void init() throws ItemStoreException {
        try {
            // initialized is set only after init succeeds, so a failed init is retried on the next
            // call.
            if (!initialized) {
                cache.init();
                initialized = true;
            }
        } catch (Exception e) {
            throw new ItemStoreException("Failed to initialize cache.", e);
        }
    }

    private ItemCache<T> getCache() throws ItemStoreException {
        // This unsynchronized check reads the volatile flag. init checks the flag again under the
        // lock, so the cache is initialized only once.
        if (!initialized) {
            init();
        }
        return cache;
    }


}
