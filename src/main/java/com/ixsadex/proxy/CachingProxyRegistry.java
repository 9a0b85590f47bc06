package com.ixsadex.proxy;

import java.io.Closeable;
import java.util.stream.Stream;

/**
 * A registry that caches the proxy entries and provides a way to force refresh the cache
 */
public interface CachingProxyRegistry extends ProxyRegistry, Closeable {

    /**
     * When bypassCache is true, entries are reloaded from storage before being returned, rather
     * than served from the cache.
     */
    Stream<ProxyEntry> getAllProxyEntries(boolean bypassCache);
}
