package com.ixsadex.fusion.service.connector.configuration;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.List;

/**
 * The goal of the class is to eliminate duplication of code in the service implementations in terms of
 * applying parameters to support use cases in the plugins, which are dependent on the ConfiguartionService to perform
 * proper operations or to get to the config information of a connector.
 * <p>
 * The idea is to let the service implementation pass the request parameters and also some required operation - from the ConnectorConfigurationService
 * the the methods here. The method shall simply use the passed param to invoke the required ConnectorConfigurationService and determined the
 * appropriate return value.
 *
 */
public class ServiceMethodHelpers {
  public static ConnectorConfig getConnectorConfig(ConnectorConfigurationService configurationService,
                                                   String id) throws Exception {
    // With the service implementation, an unknown id raises NOT_FOUND rather than returning null.
    return configurationService.get(id);
  }

  public static List<ConnectorConfig> getConnectorConfigsForCollection(ConnectorConfigurationService configurationService,
                                                                       String collection) throws Exception {
    // Null or empty means every collection. This branch is needed because the ZooKeeper store
    // rejects a blank collection id in getAll(predicate) with INVALID_ARGUMENT.
    if (Strings.isNullOrEmpty(collection)) {
      return configurationService.getAll();
    }
    CollectionIdPredicate idPredicate = new CollectionIdPredicate(collection);
    return configurationService.getAll(idPredicate);
  }

  public static List<ConnectorConfig> getConnectorConfigs(ConnectorConfigurationService configurationService) throws Exception{
    // Passing null selects the unfiltered getAll() branch above.
    return getConnectorConfigsForCollection(configurationService, null);
  }
}
