package com.ixsadex.proxy;

import java.io.IOException;
import java.util.stream.Stream;

/**
 * Interface that represents a registry containing existing Proxy entries. Methods defined in this
 * interface should make the registry be as decoupled as possible to the Proxy instance it is
 * being used in. Additionally, the idea would be that ProxyEntries can be found via this registry.
 * What concrete meaning such lookups have is up to other classes
 */
public interface ProxyRegistry {

    /**
     * Register the presence of another Proxy Entry in this registry
     * @param proxyEntry
     * @throws IOException If there is an error communicating with the underlying storage mechanism
     */
    void register(ProxyEntry proxyEntry) throws IOException;

    /**
     * Removes/unregisters the proxy entry from registry
     * @param proxyEntry
     * @throws IOException
     */
    default void unregister(ProxyEntry proxyEntry) throws IOException {
        // Removal is keyed by UUID alone, so other fields of the given entry are never compared.
        unregister(proxyEntry.getUuid());
    }

    /**
     * Removes/unregisters a Proxy Entry from a registry
     * @param uuid
     */
    void unregister(String uuid) throws IOException;

    /**
     * Fetches all of the Proxy entries in this registry
     *
     * The implementation should make their best effort to return
     * entries up to date with the current state of the storage layer, but this is
     * not required. Returned entries may be cached.
     * @return Stream if all entries in the registry
     */
    Stream<ProxyEntry> getAllProxyEntries();

    /**
     * Finders carry mutable criteria, so use one per query or reset it between uses.
     */
    ProxyFinder newFinder();
}
