/*
 * Finder that keeps its criteria as mutable state and, on find, pulls a new stream from the
 * supplied function and narrows it by proxy id and routing groups. Setters return this so calls
 * can be chained, and criteria persist across find calls until reset.
 */
package com.ixsadex.proxy.impl;

import com.ixsadex.proxy.ProxyEntry;
import com.ixsadex.proxy.ProxyFinder;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public class DefaultProxyFinder implements ProxyFinder {

    /**
     * Fetches the underlying stream below, we don't take in a Stream directly because
     * a Stream can only be consumed once
     */
    private final Function<Boolean, Stream<ProxyEntry>> getProxyStreamFunction;

    private String proxyUUID = null;

    private Set<String> routingGroups = new HashSet<>();

    private boolean bypassCache = false;

    public DefaultProxyFinder(Function<Boolean, Stream<ProxyEntry>> getProxyStreamFunction) {
        this.getProxyStreamFunction = getProxyStreamFunction;
    }

    @Override
    public ProxyFinder setProxyUUID(String proxyUUID) {
        this.proxyUUID = proxyUUID;
        return this;
    }

    @Override
    public ProxyFinder addRoutingGroup(String routingGroup) {
        // Stored in lower case, so adding API and then api leaves one group in the set.
        routingGroups.add(routingGroup.toLowerCase());
        return this;
    }

    @Override
    public ProxyFinder setBypassCache(boolean bypassCache) {
        this.bypassCache = bypassCache;
        return this;
    }

    @Override
    public Stream<ProxyEntry> find(){
        // The bypass flag is passed to the source on each call, so every find gets a new,
        // unconsumed stream.
        Stream<ProxyEntry> proxyEntryStream = getProxyStreamFunction.apply(bypassCache);
        if(proxyUUID != null) {
            proxyEntryStream = proxyEntryStream
                    .filter(proxyEntry -> proxyEntry.getUuid().equals(proxyUUID));
        }

        // An entry must be able to route every added group: with api and admin added, an entry in
        // only api is dropped, while an entry in all passes.
        if (!routingGroups.isEmpty()) {
            proxyEntryStream = proxyEntryStream
                    .filter(proxyEntry -> routingGroups.stream()
                            .allMatch(proxyEntry::canRouteGroup)
                    );
        }
        return proxyEntryStream;
    }

    @Override
    public void reset() {
        this.proxyUUID = null;
        this.routingGroups.clear();
        this.bypassCache = false;
    }
}
