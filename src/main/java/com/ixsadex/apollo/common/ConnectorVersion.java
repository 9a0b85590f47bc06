/*
 * Labels connector generations and decides which one applies to a data source. The choice can be
 * made locally, from a config's class, a version name or a connector-name prefix. It can also be
 * made remotely, by asking the V3 client first and the V4 client second for the data source id.
 * The remote path returns a wrapper that can also carry the data source as a map, and falls back
 * to a shared UNKNOWN wrapper when neither client finds it.
 */
package com.ixsadex.apollo.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.ixsadex.apollo.common.client.FusionResourceClientV3;
import com.ixsadex.apollo.common.client.FusionResourceClientV4;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.PluginConfiguration;

import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ConnectorVersion {
    V3, V4, All, UNKNOWN;
    private static final Logger logger = LoggerFactory.getLogger(ConnectorVersion.class);
    /**
     * One wrapper is shared by every unresolved lookup. Its dataSource is never set, so it stays
     * null.
     */
    private static final ConnectorVersionWrapper UNKNOWN_VERSION = new ConnectorVersionWrapper(UNKNOWN);

    public static class ConnectorVersionWrapper {
        private ConnectorVersion version;
        /**
         * Set only by isV3 or isV4, when includeDataSource is true and the lookup found the data
         * source; otherwise null.
         */
        private Map<String, Object> dataSource;

        public ConnectorVersionWrapper(ConnectorVersion version) {
            this.version = version;
        }

        public ConnectorVersion getVersion() {
            return version;
        }

        public Map<String, Object> getDataSource() {
            return dataSource;
        }

        /**
         * Returns the "connector" entry, or "" when that key is absent. It needs a wrapper whose
         * dataSource was filled in.
         */
        public String getConnector() {
            return (String) dataSource.getOrDefault("connector", "");
        }
    }

    /**
     * instanceof is false for null, so a null config yields V4, as does any PluginConfiguration
     * that is not a ConnectorConfig.
     */
    public static ConnectorVersion getVersion(PluginConfiguration config) {
        return (config instanceof ConnectorConfig) ? V3 : V4;
    }

    /**
     * valueOf is exact and case-sensitive: "V4" gives V4 and "UNKNOWN" gives UNKNOWN, but "v4", ""
     * or null throw and fall back to V3.
     */
    public static ConnectorVersion getVersion(String version) {
        try {
            return ConnectorVersion.valueOf(version);
        } catch (Exception ex) {
            return V3;
        }
    }

    public static ConnectorVersion getVersion(FusionResourceClientV3 v3Client, FusionResourceClientV4 v4Client,
                                              MultivaluedMap<String, String> parameters,
                                              String dsId) throws RESTError {
        // Runs the same lookup without fetching the data source and unwraps only the version.
        return getVersion(v3Client, v4Client, parameters, dsId, false).version;
    }

    public static ConnectorVersionWrapper getVersion(FusionResourceClientV3 v3Client, FusionResourceClientV4 v4Client,
                                              MultivaluedMap<String, String> parameters,
                                              String dsId, boolean includeDataSource) throws RESTError {
        // Any failure in the V3 lookup, not only absence, is logged and skipped, so the V4 client
        // still gets a chance.
        try {
            Optional<ConnectorVersionWrapper> wrapper = isV3(v3Client, parameters, dsId, includeDataSource);
            if (wrapper.isPresent()) {
                return wrapper.get();
            }
        } catch (Exception e) {
            logger.warn("DataSource {} not found in V3.", dsId);
        }

        // Errors from the V4 lookup are not caught here and reach the caller as RESTError.
        Optional<ConnectorVersionWrapper> wrapper = isV4(v4Client, parameters, dsId, includeDataSource);
        return wrapper.orElse(UNKNOWN_VERSION);
    }

    public static Optional<ConnectorVersionWrapper> isV3(FusionResourceClientV3 v3Client,
                                                         MultivaluedMap<String, String> parameters, String dsId,
                                                         boolean includeDataSource) throws Exception {
        try {
            Optional<DataSource> dataSource = v3Client.get(parameters,
                    connectorsClientResourceV3 -> connectorsClientResourceV3.getDataSource(dsId));
            if (dataSource.isPresent()) {
                ConnectorVersionWrapper wrapper = new ConnectorVersionWrapper(V3);

                // Jackson converts the DataSource bean into a Map, using a new ObjectMapper on
                // each call.
                if (includeDataSource) {
                    ObjectMapper mapper = new ObjectMapper();
                    wrapper.dataSource = mapper.convertValue(dataSource.get(), Map.class);
                }
                return Optional.of(wrapper);
            }
        } catch (RESTError ex) {
            // A RESTError from the V3 client counts as not found and yields Optional.empty(). Any
            // other exception is rethrown for getVersion to log.
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Data source id='%s' not found in v3 connectors.", dsId));
            }
        } catch (Exception ex) {
            throw ex;
        }
        return Optional.empty();
    }

    public static Optional<ConnectorVersionWrapper> isV4(FusionResourceClientV4 v4Client,
                                                         MultivaluedMap<String, String> parameters, String dsId,
                                                         boolean includeDataSource) throws RESTError {
        try {
            Optional<Response> response = v4Client.get(parameters,
                    connectorsClientResourceV4 -> connectorsClientResourceV4.getConnectorConfig(dsId));
            if (response.isPresent()) {
                ConnectorVersionWrapper wrapper = new ConnectorVersionWrapper(V4);
                if (includeDataSource) {
                    Map<String, Object>  dataSource = response.get().readEntity(Map.class);
                    wrapper.dataSource = V4Helper.v4ConnectorConfigToDataSource(dataSource);
                }
                return Optional.of(wrapper);
            }
        } catch (RuntimeException e) {
            // Since RESTError can be caught after RuntimeException, it is not a subclass of it.
            // Only unchecked failures land here, and they become a 500 RESTError tagged
            // JsonMapping.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
        } catch (RESTError e) {
            String errorMessage = String.format("Configuration '%s' does not exist.", dsId);
            // Only the exact not-found message, compared ignoring case, counts as absence. For
            // dsId "web" that message is "Configuration 'web' does not exist."; any other
            // RESTError is rethrown.
            if (!e.getMessage().equalsIgnoreCase(errorMessage)) {
                throw e;
            }
            logger.warn(e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * "lucid.x" maps to V3 and "ixsadex.x" to V4. Any other non-empty name also maps to V4. A
     * null or empty name gives All. Since "ixsadex." does not begin with "lucid.", the order of
     * the two checks does not matter.
     */
    public static ConnectorVersion checkVersion(String connectorName) {
        if (!Strings.isNullOrEmpty(connectorName)) {
            if (connectorName.startsWith("lucid.")) {
                return V3;
            }
            if (connectorName.startsWith("ixsadex.")) {
                return V4;
            }
            logger.debug(String.format("Not a ixsadex connector '%s', using the connectors-experimental", connectorName));
            return V4;
        }
        return All;
    }
}
