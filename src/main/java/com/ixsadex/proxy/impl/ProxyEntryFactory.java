/*
 * Builds the proxy entry describing this process from JVM system properties, falling back to
 * defaults for any that are unset.
 */
package com.ixsadex.proxy.impl;

import com.google.common.base.Strings;
import com.ixsadex.proxy.ProxyEntry;
import com.ixsadex.proxy.RoutingGroups;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProxyEntryFactory {

    /**
     * Generated once when the class loads, so every call in the same JVM without an explicit id
     * property returns the same id.
     */
    private static final String PROXY_UUID = UUID.randomUUID().toString();

    public static ProxyEntry fromSystemProperties() {
        String uuid = System.getProperty("com.ixsadex.proxy.uuid", PROXY_UUID);

        String intHostname = System.getProperty("com.ixsadex.apollo.app.hostname", "localhost");
        // Defaults to port 8764 on localhost; a non-numeric port property makes parseInt throw
        // NumberFormatException. A missing SSL property parses as false.
        Integer intPort = Integer.parseInt(System.getProperty("com.ixsadex.apollo.app.port", "8764"));
        Boolean intSslEnabled = Boolean.parseBoolean(System.getProperty("com.ixsadex.apollo.app.ssl"));

        // The external address always copies the internal host, port and SSL flag here.
        String extHostname = intHostname;
        Integer extPort = intPort;
        Boolean extSslEnabled = intSslEnabled;

        String comment = System.getProperty("com.ixsadex.proxy.comment");
        // comma delimited string that contains groups
        String routingGroups = System.getProperty("com.ixsadex.proxy.routing.groups", RoutingGroups.ALL);
        // Example: " api, ,admin " splits into three pieces, which trim to api, an empty string
        // and admin, and the result is {api, admin}; an unset property yields {all}.
        String[] groupArray = routingGroups.split(",");
        Set<String> groups = Stream.of(groupArray)
                .map(String::trim)
                .filter(s -> !Strings.isNullOrEmpty(s))
                .collect(Collectors.toSet());

        return new DefaultProxyEntry(uuid,
                new DefaultProxyEntry.DefaultHttpAddress(extHostname, extPort, extSslEnabled),
                new DefaultProxyEntry.DefaultHttpAddress(intHostname, intPort, intSslEnabled),
                groups,
                comment);
    }

}
