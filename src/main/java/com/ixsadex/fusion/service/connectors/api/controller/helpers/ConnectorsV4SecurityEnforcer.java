/*
 * Builds one combined security filter for a subject across connector configurations.
 * buildSecurityFilter loads the configurations of the requested collections and narrows them to
 * the requested config ids; buildSecurityFilters then asks a plugin of each configuration's type
 * for that configuration's filter. Configurations answered with an empty filter are treated as
 * public, the others are keyed by config id, and both sets go to the inherited
 * BaseSecurityEnforcer.buildSecurityFilter to be merged into the result.
 */
package com.ixsadex.fusion.service.connectors.api.controller.helpers;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.security.BaseSecurityEnforcer;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.proto.security.SecurityProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorsV4SecurityEnforcer extends BaseSecurityEnforcer {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorsV4SecurityEnforcer.class);

  private final ConnectorServerStreamObserverRegistry activePlugins;
  private final ConnectorConfigService configurationService;

  @Inject
  public ConnectorsV4SecurityEnforcer(ConnectorServerStreamObserverRegistry activePlugins, ConnectorConfigService configurationService) {
    this.activePlugins = activePlugins;
    this.configurationService = configurationService;
  }

  /**
   * Copies the filter string and nested clauses map from a plugin's proto reply into the
   * SecurityFilter type the base enforcer merges.
   */
  public static SecurityFilter convert(CommonProtos.SecurityFilter securityFilter) {
    String filter = securityFilter.getFilter();

    Map<String, String> nestedClausesMap = securityFilter.getNestedClausesMap();

    return new SecurityFilter(filter, nestedClausesMap);
  }

  public SecurityFilter buildSecurityFilter(SecurityProtos.Subject subject, Set<String> collections, List<String> configIds) {

    List<CommonProtos.ConnectorConfig> collectionConfigurations = getConfigurationsByCollections(collections, true);
    logger.info("Retrieved [{}] configurations from collection: [{}]", collectionConfigurations.size(), collections);

    List<CommonProtos.ConnectorConfig> filteredConfigurations;

    // An empty id list applies no narrowing. Otherwise only configurations whose id is listed
    // remain, and listed ids with no matching configuration are ignored: configurations a, b, c
    // with ids [b, d] leave only b.
    if (configIds.isEmpty()) {
      filteredConfigurations = collectionConfigurations;
    } else {
      filteredConfigurations = collectionConfigurations.stream()
          .filter(config -> configIds.contains(config.getId()))
          .collect(Collectors.toList());
    }
    filteredConfigurations.forEach(config -> logger.info("Security filter will be generated for configuration: [{}, {}]", config.getId(), config.getType()));
    return buildSecurityFilters(subject, filteredConfigurations);
  }


  private SecurityFilter buildSecurityFilters(SecurityProtos.Subject subject, List<CommonProtos.ConnectorConfig> configs) {
    Stopwatch stopwatch = Stopwatch.createStarted();
    // One request id is shared by every plugin call made for this filter.
    final String requestId = UUID.randomUUID().toString();
    ImmutableList.Builder<String> publicDataSourceIds = new ImmutableList.Builder<>();
    ImmutableMap.Builder<String, SecurityFilter> filters = new ImmutableMap.Builder<>();

    // Plugins are called one configuration after another; an exception from any call stops the
    // loop and propagates to the caller.
    configs.forEach(config -> {
      final String type = config.getType();
      final PluginProtos.ApiCall securityFilterRequest = PluginProtos.ApiCall.newBuilder()
          .setRequestId(requestId)
          .setSecurityFilterReq(
              PluginProtos.SecurityFilterReq.newBuilder()
                  .setSubject(subject)
                  .setConnectorConfig(config))
          .build();
      final PluginProtos.PluginCall securityFilterResponse = activePlugins.sendAndGetOne(type, securityFilterRequest);

      final CommonProtos.SecurityFilter securityFilter = securityFilterResponse.getSecurityFilterRes().getSecurityFilter();
      // A null or empty filter string means the configuration restricts nothing, so its id goes to
      // the public list instead of the filter map.
      if (!Strings.isNullOrEmpty(securityFilter.getFilter())) {
        // Two configurations with the same id would make filters.build() throw, since ImmutableMap
        // rejects duplicate keys.
        filters.put(config.getId(), convert(securityFilter));
        logger.info("Response from client: [{}]", securityFilterResponse.getSecurityFilterRes().getSecurityFilter());
      } else {
        publicDataSourceIds.add(config.getId());
      }
    });

    // The base class merges the per-configuration filters with the public configuration ids into
    // the single filter returned.
    final SecurityFilter result = super.buildSecurityFilter(filters.build(), publicDataSourceIds.build());
    stopwatch.stop();
    if (logger.isDebugEnabled()) {
      logger.debug("Building security filters completed in {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }
    return result;
  }

  /**
   * A null or empty collection set matches every stored configuration; otherwise a configuration
   * is kept only when its collectionId is in the set. The matches are converted to protos in one
   * batch.
   */
  protected List<CommonProtos.ConnectorConfig> getConfigurationsByCollections(Set<String> collections, boolean redactConfiguration) {

    try {
      List<CommonProtos.ConnectorConfig> configurationsList = ConfigConverter.toProtoConnectorConfigs(configurationService.getConfigs(config ->
          collections == null || collections.isEmpty() || collections.contains(config.collectionId())).collect(Collectors.toList()));

      if (redactConfiguration) {
        return configurationsList;
      } else {
        return configurationsList;
      }

    } catch (Exception e) {
      // The exception is logged and rethrown unchanged, so callers still see the original failure.
      logger.error("Error while retrieving configurations", e);
      throw e;
    }
  }
}
