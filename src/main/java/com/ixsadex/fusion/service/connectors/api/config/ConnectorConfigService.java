package com.ixsadex.fusion.service.connectors.api.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Service managing connector configurations.
 *
 */
public interface ConnectorConfigService {

  /**
   * Method used to validate a configuration creation or update request in
   * the modeling service.
   * @param config connector configuration
   * @return validation result
   */
  ConnectorConfigValidationResult validateCreateOrUpdate(CommonProtos.ConnectorConfig config);

  /**
   * Check that the configuration data can be used to run a job.
   * @param config connector configuration
   * @return validation result
   */
  ConnectorConfigValidationResult validateRun(com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig config);

  /**
   * Validate connector configuration then create it in the data store.
   * @param config connector configuration
   * @return configuration saved in the data store
   */
  ConnectorConfig create(ConnectorConfig config);

  /**
   * Validate connector configuration then update it in the data store.
   * @param config connector configuration
   * @return configuration saved in the data store
   */
  ConnectorConfig update(ConnectorConfig config);

  /**
   * Delete the connector configuration with given id.
   * @param id connector configuration identifier
   * @return true if the configuration was found and deleted, false otherwise
   */
  boolean delete(String id);

  /**
   * Get the connector configuration with given id.
   * @param id connector configuration identifier
   * @return the connector configuration requested or null
   */
  ConnectorConfig get(String id);

  /**
   * Test if a connector configuration exists with given id.
   * @param id connector configuration identifier
   * @return true if a configuration exists, false otherwise
   */
  boolean hasConfig(String id);

  /**
   * Retrieve a stream of connector configurations matching the provided filter.
   * @param filter filter condition to test
   * @return stream of connector configurations matching the provided filter
   */
  Stream<ConnectorConfig> getConfigs(Predicate<ConnectorConfig> filter);

  /**
   * Delete the connector configurations matching the provided filter.
   * @param filter filter condition to test
   * @return list of configuration identifiers deleted
   */
  List<String> delete(Predicate<ConnectorConfig> filter);

}
