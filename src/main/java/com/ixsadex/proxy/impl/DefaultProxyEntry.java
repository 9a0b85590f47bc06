/*
 * Proxy entry that Jackson builds from JSON through annotated constructor parameters and writes
 * back through annotated getters, with a nested host, port and SSL address type. JSON properties
 * that have no named mapping are gathered by the any-setter into a side map and written back by
 * the any-getter, so they survive a read and write round trip. Routing checks ignore case and
 * treat the special all group as matching any group. Equality and hashing cover every stored
 * field, the extra properties included.
 */
package com.ixsadex.proxy.impl;

import com.ixsadex.proxy.ProxyEntry;
import com.ixsadex.proxy.RoutingGroups;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class DefaultProxyEntry implements ProxyEntry {

    private final String uuid;

    private final ProxyEntry.HttpAddress externalHttpAddress;

    private final ProxyEntry.HttpAddress internalHttpAddress;

    private final Set<String> routingGroups;

    private final String comment;

    /**
     * Filled by the any-setter with JSON properties that have no named mapping; it starts empty
     * for entries built in code.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Jackson uses this constructor when deserializing, matching each parameter to the JSON
     * property named in its annotation.
     */
    @JsonCreator
    public DefaultProxyEntry(@JsonProperty("uuid") String uuid,
                             @JsonProperty("externalHttpAddress") DefaultHttpAddress externalHttpAddress,
                             @JsonProperty("internalHttpAddress") DefaultHttpAddress internalHttpAddress,
                             @JsonProperty("routingGroups") Set<String> routingGroups,
                             @JsonProperty("comment") String comment) {
        this.uuid = uuid;
        this.externalHttpAddress = externalHttpAddress;
        this.internalHttpAddress = internalHttpAddress;
        // A missing routingGroups property becomes an empty set rather than null, so canRouteGroup
        // can stream it without a null check and then matches nothing. Otherwise the caller's set
        // is copied, so later changes to it do not reach this entry.
        if (routingGroups == null) {
            this.routingGroups = Collections.emptySet();
        } else {
            this.routingGroups = new HashSet<>(routingGroups);
        }
        this.comment = comment;
    }

    @Override
    @JsonProperty("uuid")
    public String getUuid() {
        return uuid;
    }

    @Override
    @JsonProperty("externalHttpAddress")
    public ProxyEntry.HttpAddress getExternalHttpAddress() {
        return externalHttpAddress;
    }

    @Override
    @JsonProperty("internalHttpAddress")
    public ProxyEntry.HttpAddress getInternalHttpAddress() {
        return internalHttpAddress;
    }

    @Override
    @JsonProperty("routingGroups")
    public Set<String> getRoutingGroups() {
        // Returns the stored set itself, not a copy, unlike getAdditionalProperties.
        return routingGroups;
    }

    @Override
    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }

    @Override
    @JsonAnySetter
    public void setAdditionalProperties(String key, Object value) {
        additionalProperties.put(key, value);
    }

    @Override
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns a copy, so callers cannot change the stored properties through it; only the
        // setter adds to them.
        return new HashMap<>(additionalProperties);
    }

    @Override
    @JsonIgnore
    public boolean canRouteGroup(String routingGroup) {
        // True if any group of this entry equals the requested name ignoring case, or is the all
        // group. Example: groups {API} match api but not admin, groups {all} match both, and an
        // empty set matches nothing.
        return getRoutingGroups().stream()
                .anyMatch(next ->
                        next.equalsIgnoreCase(routingGroup) || next.equalsIgnoreCase(RoutingGroups.ALL));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultProxyEntry)) return false;

        DefaultProxyEntry that = (DefaultProxyEntry) o;
        // Null-tolerant comparison field by field; two entries that differ only in their extra
        // properties are not equal.
        if (getUuid() != null ? !getUuid().equals(that.getUuid()) : that.getUuid() != null)
            return false;
        if (getExternalHttpAddress() != null ? !getExternalHttpAddress().equals(that.getExternalHttpAddress()) : that.getExternalHttpAddress() != null)
            return false;
        if (getInternalHttpAddress() != null ? !getInternalHttpAddress().equals(that.getInternalHttpAddress()) : that.getInternalHttpAddress() != null)
            return false;
        if (getRoutingGroups() != null ? !getRoutingGroups().equals(that.getRoutingGroups()) : that.getRoutingGroups() != null)
            return false;
        if (getComment() != null ? !getComment().equals(that.getComment()) : that.getComment() != null)
            return false;
        return getAdditionalProperties() != null ? getAdditionalProperties().equals(that.getAdditionalProperties()) : that.getAdditionalProperties() == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 scheme, using 0 for a
        // null field, so equal entries hash alike.
        int result = getUuid() != null ? getUuid().hashCode() : 0;
        result = 31 * result + (getExternalHttpAddress() != null ? getExternalHttpAddress().hashCode() : 0);
        result = 31 * result + (getInternalHttpAddress() != null ? getInternalHttpAddress().hashCode() : 0);
        result = 31 * result + (getRoutingGroups() != null ? getRoutingGroups().hashCode() : 0);
        result = 31 * result + (getComment() != null ? getComment().hashCode() : 0);
        result = 31 * result + (getAdditionalProperties() != null ? getAdditionalProperties().hashCode() : 0);
        return result;
    }

    public static class DefaultHttpAddress implements ProxyEntry.HttpAddress {

        private final String hostname;

        private final int port;

        private final boolean sslEnabled;

        /**
         * The JSON property is named hostname while the interface getter is getHostName; the
         * JsonProperty annotations keep reading and writing on the lower-case name.
         */
        @JsonCreator
        public DefaultHttpAddress(@JsonProperty("hostname") String hostname,
                                  @JsonProperty("port") int port,
                                  @JsonProperty("sslEnabled") boolean sslEnabled) {
            this.hostname = hostname;
            this.port = port;
            this.sslEnabled = sslEnabled;
        }

        @JsonProperty("hostname")
        @Override
        public String getHostName() {
            return hostname;
        }

        @JsonProperty("port")
        @Override
        public int getPort() {
            return port;
        }

        @JsonProperty("sslEnabled")
        @Override
        public boolean isSslEnabled() {
            return sslEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DefaultHttpAddress)) return false;

            DefaultHttpAddress that = (DefaultHttpAddress) o;
            if (getPort() != that.getPort())
                return false;
            if (isSslEnabled() != that.isSslEnabled())
                return false;
            // Port and SSL flag are compared before the hostname string.
            return hostname.equals(that.hostname);
        }

        @Override
        public int hashCode() {
            // Mixes hostname, port and the SSL flag as 1 or 0, the same fields equals compares.
            int result = hostname.hashCode();
            result = 31 * result + getPort();
            result = 31 * result + (isSslEnabled() ? 1 : 0);
            return result;
        }

    }
}
