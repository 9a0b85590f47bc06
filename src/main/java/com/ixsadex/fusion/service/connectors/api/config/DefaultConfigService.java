/*
 * Serves connector configurations from a ConfigStore and validates them through
 * ConnectorConfigValidator. Validation and update first merge the incoming config with any stored
 * config of the same id through ConfigUnRedactor, and reject a change of connector type. Create
 * refuses an id that already exists and stores the config as given. Update stores the merged
 * config. Store failures are rethrown as internal ServiceExceptions, and lookups of missing ids as
 * not-found.
 */
package com.ixsadex.fusion.service.connectors.api.config;

import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConfigService implements ConnectorConfigService {

  private static final Logger logger = LoggerFactory.getLogger(DefaultConfigService.class);

  private final ConfigStore store;
  private final ConnectorConfigValidator validator;
  private final ConfigUnRedactor unRedactor;

  @Inject
  public DefaultConfigService(final ConfigStore store,
                              final ConnectorConfigValidator validator,
                              final ConfigUnRedactor unRedactor) {
    this.store = store;
    this.validator = validator;
    this.unRedactor = unRedactor;
  }

  @Override
  public ConnectorConfigValidationResult validateCreateOrUpdate(CommonProtos.ConnectorConfig config) {
    // The proto is converted first, then merged with the stored copy, so the validator sees the
    // merged values.
    final ConnectorConfig connectorConfig = ConfigConverter.toConnectorConfig(config);
    logger.info("Validating configuration with id [{}]", connectorConfig.id());
    final ConnectorConfig unRedact = unRedact(connectorConfig);
    return validator.validateCreateOrUpdate(unRedact);
  }

  @Override
  public ConnectorConfigValidationResult validateRun(ConnectorConfig connectorConfig) {
    logger.info("Validating configuration with id [{}]", connectorConfig.id());
    final ConnectorConfig unRedact = unRedact(connectorConfig);
    return validator.validateRun(unRedact);
  }

  @Override
  public ConnectorConfig create(final ConnectorConfig config) {
    logger.info("Adding configuration with id [{}]", config.id());
    // Existence is checked before storing, and putItem is also called with the create flag set to
    // true.
    if (hasConfig(config.id())) {
      throw ServiceException.alreadyExists(String.format("Could not add configuration ['%s'], already exists.", config.id()));
    }
    // Create does not merge with a stored copy; the config is stored as given.
    return storeConfig(config, true);
  }

  @Override
  public ConnectorConfig update(final ConnectorConfig config) {
    logger.info("Updating configuration with id [{}]", config.id());
    // If no config with this id is stored, unRedact returns it unchanged and it is stored with the
    // create flag false.
    final ConnectorConfig unRedact = unRedact(config);
    return storeConfig(unRedact, false);
  }

  @Override
  public boolean delete(String id) {
    try {
      // Returns the store's own result; only ItemStoreException is wrapped.
      return store.deleteItem(id);
    } catch (ItemStoreException ex) {
      throw ServiceException.internal(String.format("Unable to delete configuration '%s'.", id), ex);
    }
  }

  @Override
  public ConnectorConfig get(String id) {
    try {
      // Not-found is raised in two cases: hasItem reports no item, or getItem returns an empty
      // item. A ServiceException thrown by hasConfig passes through this catch unchanged.
      if (!hasConfig(id)) {
        throw ServiceException.notFound(String.format("Configuration '%s' does not exist.", id));
      }
      final ItemReadStore.ItemAndVersion<ConnectorConfig> item = store.getItem(id);
      if (!item.toOptional().isPresent()) {
        throw ServiceException.notFound(String.format("Configuration '%s' does not exist.", id));
      }
      return item.get();
    } catch (ItemStoreException ex) {
      throw ServiceException.internal(String.format("Unable to get configuration '%s'.", id), ex);
    }
  }

  @Override
  public boolean hasConfig(final String id) {
    try {
      return store.hasItem(id);
    } catch (final Exception ex) {
      throw ServiceException.internal(String.format("Failed to check the configuration '%s'.", id), ex);
    }
  }

  @Override
  public Stream<ConnectorConfig> getConfigs(Predicate<ConnectorConfig> predicate) {
    try {
      // All items are loaded from the store and then filtered by the predicate in the returned
      // stream.
      return store.getItems().stream().filter(predicate);
    } catch (ItemStoreException ex) {
      throw ServiceException.internal("Unable to get configurations ", ex);
    }
  }

  @Override
  public List<String> delete(Predicate<ConnectorConfig> predicate) {
    try {
      // The stream is lazy, so deletions happen during collect. Each matching config is deleted on
      // its own; a failed or refused delete is logged and left out, so only the ids actually
      // deleted are returned.
      return getConfigs(predicate)
          .map(config -> {
            String id = config.id();
            try {
              if (store.deleteItem(id)) {
                return id;
              } else {
                logger.warn(String.format("Configuration '%s' was not deleted", id));
                return null;
              }
            } catch (ItemStoreException ex) {
              logger.warn(String.format("Unable to delete configuration '%s', {}", id), ex);
              return null;
            }
          })
          .filter(Objects::nonNull).collect(Collectors.toList());
    } catch (ItemStoreException ex) {
      throw ServiceException.internal("Unable to delete configurations ", ex);
    }
  }

  // Merges the incoming config with the stored one of the same id, if any; the connector type must not change.
  private ConnectorConfig unRedact(final ConnectorConfig config) {
    // With no stored config there is nothing to merge, so the incoming config is used as is.
    if (!hasConfig(config.id())) {
      return config;
    }
    final ConnectorConfig oldConfig = get(config.id());
    // Comparing from the stored config means a null incoming type counts as a mismatch and throws
    // invalid-argument.
    if (!oldConfig.type().equals(config.type())) {
      throw ServiceException.invalidArgument(String.format("Could not change type of the configuration ['%s']", config.id()),
                  String.format("Connector types ['%s'] and [%s], do not match", config.type(), oldConfig.type()));
    }
    return unRedactor.unRedact(oldConfig, config);
  }

  private ConnectorConfig storeConfig(final ConnectorConfig config, final boolean create) {
    try {
      // The create flag from create or update is passed through to putItem, and the same config
      // object is returned.
      store.putItem(config.id(), config, -1, create);
      logger.debug("{} configuration with id [{}]", create ? "Added" : "Updated", config.id());
      return config;
    } catch (ItemStoreException ex) {
      throw ServiceException.internal(String.format("Unable to store configuration '%s'.", config.id()), ex);
    }
  }
}
