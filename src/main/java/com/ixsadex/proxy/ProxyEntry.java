package com.ixsadex.proxy;

import java.util.Map;
import java.util.Set;

/**
 * Object representing an entry in a ProxyRegistry. The interface is designed in order to allow
 * users to provide their own implementations
 */
public interface ProxyEntry {

    /**
     * @return identifier of the proxy, so that we can direct a request to a specific Proxy via Proxy ID
     */
    String getUuid();

    /**
     * @return if no other ProxyEntry is provided in the underlying implementation, this address should resolve to the
     * ProxyEntry
     */
    HttpAddress getExternalHttpAddress();

    /**
     * @return If routing should happen only to proxy instances that are available within a certain cluster
     * for example, this should be used.
     */
    HttpAddress getInternalHttpAddress();

    /**
     * @return which routing group this proxy is part of
     */
    Set<String> getRoutingGroups();

    /**
     * @return comment field, allows users to specify an arbitrary comment with this proxy
     */
    String getComment();

    /**
     * Sets an additional property, which will be saved as an additional property by Jackson
     *
     * @param propertyName
     * @param value
     */
    void setAdditionalProperties(String propertyName, Object value);

    /**
     * Holds properties that have no dedicated field. These are values set through
     * setAdditionalProperties.
     */
    Map<String, Object> getAdditionalProperties();

    /**
     * This is a way of checking if this ProxyEntry is part of a routing group.
     *
     * @param routingGroup
     * @return
     */
    boolean canRouteGroup(String routingGroup);

    /**
     * Host, port and scheme needed to reach one proxy instance.
     */
    interface HttpAddress {

        String getHostName();

        int getPort();

        /**
         * In some installations, the proxy has ssl enabled. If that's the case,
         * we will have to use HTTPS when routing requests
         *
         * @return
         */
        boolean isSslEnabled();

        default String getUrl() {
            return (isSslEnabled() ? "https" : "http") + "://" + getHostName() + ":" + getPort();
        }
    }
}
