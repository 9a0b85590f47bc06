/*
 * Fluent query builder for proxy entries: setters narrow the search, find runs it, and reset
 * clears the criteria.
 */
package com.ixsadex.proxy;

import java.util.stream.Stream;

public interface ProxyFinder {

    ProxyFinder setProxyUUID(String proxyUUID);

    ProxyFinder addRoutingGroup(String routingGroup);

    ProxyFinder setBypassCache(boolean bypassCache);

    Stream<ProxyEntry> find();

    void reset();

}
