/*
 * Builds a search security filter for a subject by asking the connector plugin behind each
 * configuration in a collection for its own filter, then combining the replies through
 * BaseSecurityEnforcer. buildSecurityFilter loads the collection's configurations from the
 * configuration service in redacted form, optionally narrows them to the given ids, and passes
 * them to buildSecurityFilters. buildSecurityFilters sends one request per configuration to the
 * plugin registered for that configuration's type. Configurations whose plugin returns an empty
 * filter are handed to the base class as having no security enabled; the others are handed over as
 * converted filters keyed by configuration id.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints.helpers;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.security.BaseSecurityEnforcer;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.configuration.CollectionIdPredicate;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.exception.GrpcServiceException;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.connector.ConnectorCommonProto;
import com.ixsadex.fusion.service.spi.ServiceContext;

import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorsV4SecurityEnforcer extends BaseSecurityEnforcer {
    private static final Logger logger = LogManager.getLogger(ConnectorsV4SecurityEnforcer.class);

    private final ConnectorConfigurationService configurationService;

    private ChannelFactory channelFactory;

    private final ConnectorServerStreamObserverRegistry activePlugins;

    /**
     * Create an instance of this SecurityEnforcer.
     *
     * @param serviceContext Service context.
     */
    @Inject
    public ConnectorsV4SecurityEnforcer(ServiceContext serviceContext,
            ConnectorServerStreamObserverRegistry activePlugins,
            ConnectorConfigurationService configurationService) {
        this.channelFactory = serviceContext.getChannelFactory();
        this.activePlugins = activePlugins;
        this.configurationService = configurationService;
    }

    /**
     * Convert a protobuf SecurityFilter response to a plugin API SecurityFilter.
     *
     * @param securityFilter The protobuf response.
     *
     * @return The plugin API equivalent.
     */
    public static SecurityFilter convert(ConnApiProto.SecurityFilter securityFilter) {
        // Copies the filter string and the nested-clause map into the plugin API type.
        String filter = securityFilter.getFilter();
        Map<String, String> nestedClausesMap = securityFilter.getNestedClausesMap();
        return new SecurityFilter(filter, nestedClausesMap);
    }

    /**
     * Configurations are always fetched redacted before they are sent to plugins.
     */
    public SecurityFilter buildSecurityFilter(ConnApiProto.Subject subject, String collection, List<String> configIds)
            throws Exception {

        List<ConnectorCommonProto.ConnectorConfig> collectionConfigurations = getConfigurationsByCollection(collection, true);
        logger.info("Retrieved [{}] configurations from collection: [{}]", collectionConfigurations.size(), collection);


        List<ConnectorCommonProto.ConnectorConfig> filteredConfigurations;

        // An empty id list means no narrowing. Otherwise only matching ids are kept, and ids not
        // found in the collection are ignored: ids [a] over configurations a and b keep only a.
        if (configIds.isEmpty()) {
            filteredConfigurations = collectionConfigurations;
        } else {
            filteredConfigurations = collectionConfigurations
                    .stream()
                    .filter(config -> configIds.contains(config.getId()))
                    .collect(Collectors.toList());
        }

        filteredConfigurations.forEach(
                config -> logger.info("Security filter will be generated for configuration: [{}, {}]", config.getId(),
                        config.getType()));

        SecurityFilter securityFilter = buildSecurityFilters(subject, filteredConfigurations);


        return securityFilter;
    }

    /**
     * One request id is shared by every plugin call made during this invocation. methodStart is
     * passed to the base class together with the collected results.
     */
    public SecurityFilter buildSecurityFilters(ConnApiProto.Subject subject, List<ConnectorCommonProto.ConnectorConfig> configs) {
        final long methodStart = System.currentTimeMillis();

        String requestId = UUID.randomUUID().toString();

        ImmutableList.Builder<String> noEnabledSecurity = ImmutableList.builder();
        // Guava's ImmutableMap.Builder fails at build() on duplicate keys, so two configurations
        // with the same id that both return filters make the method throw.
        ImmutableMap.Builder<String, SecurityFilter> filters = ImmutableMap.builder();

        configs.stream().forEach(config -> {

            String type = config.getType();

            ConnApiProto.ApiCall securityFilterRequest = ConnApiProto.ApiCall.newBuilder()
                    .setRequestId(requestId)
                    .setSecurityFilterReq(ConnApiProto.PluginSecurityFilterReq.newBuilder()
                            .setSecurityFilterReq(
                                    ConnApiProto.SecurityFilterReq.newBuilder().setSubject(subject).build())
                            .setConnectorConfig(config)
                            .build())
                    .build();

            // The request is routed by the configuration's type, one call at a time in list order.
            ConnApiProto.PluginCall securityFilterResponse = activePlugins.sendAndGetOne(type, securityFilterRequest);

            ConnApiProto.SecurityFilter securityFilter = securityFilterResponse.getSecurityFilterRes().getSecurityFilter();

            // A null or empty filter string means the plugin enforces no security for that
            // configuration.
            if (!Strings.isNullOrEmpty(securityFilter.getFilter())) {
                filters.put(config.getId(), convert(securityFilter));
                logger.info("Response from client: [{}]", securityFilterResponse.getSecurityFilterRes().getSecurityFilter());
            } else {
                noEnabledSecurity.add(config.getId());
            }
        });

        SecurityFilter securityFilter = super.buildSecurityFilter(methodStart, filters.build(), noEnabledSecurity.build());

        return securityFilter;
    }

    /**
     * With redaction on, each proto configuration is converted to the plugin API type, redacted by
     * the configuration service, and converted back to proto.
     */
    protected List<ConnectorCommonProto.ConnectorConfig> getConfigurationsByCollection(String collection, boolean redactConfiguration)
            throws Exception {
        try {
            List<ConnectorCommonProto.ConnectorConfig> configurationsList =
                    ConfigConverter.toProtoConnectorConfigs(configurationService
                            .getAll(new CollectionIdPredicate(collection)));

            if (!redactConfiguration) {
                return configurationsList;
            }

            List<ConnectorCommonProto.ConnectorConfig> redactedConfigurations = new ArrayList<>();

            configurationsList.stream()
                    .forEach(entry -> {
                        ConnectorConfig redactedEntry = null;
                        try {
                            redactedEntry = configurationService.redact(ConfigConverter.toConnectorConfig(entry));
                            redactedConfigurations.add(ConfigConverter.toProtoConnectorConfig(redactedEntry));
                        } catch (Exception e) {
                            String msg = String.format(
                                    "Unable to redact entry with id '%s' in collection name '%s' ",
                                    entry.getId(),
                                    entry.getCollectionId());
                            // A failure to redact any single entry is reported through
                            // GrpcServiceException with INVALID_ARGUMENT status, naming the entry
                            // id and collection.
                            GrpcServiceException.logAndthrowGrpcRuntimeException(logger, Status.INVALID_ARGUMENT, msg, e);
                        }
                    });
            return redactedConfigurations;

        } catch (Exception e) {
            // Every failure, including redaction failures, is logged here and rethrown unchanged.
            logger.error("Error while retrieving configurations", e);
            throw e;
        }
    }
}
