/*
 * Sits between callers and a ConnectorConfigurationServiceStore, adding id checks, existence rules
 * and protected-string handling before delegating. Create and update run the config through
 * ProtectedStringsVisitors.encrypt, using the schema that activePlugins reports for the config's
 * type. Redact and decrypt first load the config through get, then rewrite its protected strings
 * against that same schema. The remaining reads and deletes pass straight to the store. Every
 * schema lookup calls Optional.get(), so a type with no registered schema ends in
 * NoSuchElementException before any store or crypto work.
 */
package com.ixsadex.fusion.service.connector.configuration;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.ProtectedStringsVisitors;
import com.ixsadex.fusion.service.exception.GrpcServiceException;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorConfigurationServiceImpl implements ConnectorConfigurationService {
  private final static Logger logger = LogManager.getLogger(ConnectorConfigurationServiceImpl.class);
  private final ConnectorConfigurationServiceStore connectorConfigurationServiceStore;
  private final StringDecryptor decryptor;
  private final StringEncryptor encryptor;
  /**
   * Supplies, by config type, the schema handed to ProtectedStringsVisitors in create, redact,
   * decrypt and encrypt.
   */
  private final ConnectorServerStreamObserverRegistry activePlugins;


  /**
   * Guice supplies all four collaborators through this constructor; none of them is checked for
   * null here.
   */
  @Inject
  public ConnectorConfigurationServiceImpl(final ConnectorConfigurationServiceStore connectorConfigurationServiceStore,
                                           final StringDecryptor decryptor,
                                           final StringEncryptor encryptor,
                                           final ConnectorServerStreamObserverRegistry activePlugins) {
    this.connectorConfigurationServiceStore = connectorConfigurationServiceStore;
    this.decryptor = decryptor;
    this.encryptor = encryptor;
    this.activePlugins = activePlugins;
  }


  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public ConnectorConfig create(ConnectorConfig connectorConfig) throws Exception {
    // Asks the store directly, skipping the null and empty id checks in configurationExists, and
    // stops with ALREADY_EXISTS when the id is taken, so an existing id is rejected before
    // encryption and storage.
    checkConfigurationExistance(connectorConfig.getId()); // may fail - will throw exception
    return connectorConfigurationServiceStore.create(ProtectedStringsVisitors.encrypt(
            encryptor,
            connectorConfig,
            activePlugins.getSchema(connectorConfig.getType()).get()));
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public ConnectorConfig update(ConnectorConfig connectorConfig) throws Exception {
    // Update works as an upsert: a new id is routed through create, which adds the ALREADY_EXISTS
    // guard, while an existing id goes through encrypt and replaces the stored item.
    // configurationExists also rejects a null or empty id before either branch.
    if (!configurationExists(connectorConfig.getId())) {
      return create(connectorConfig);
    }
    return connectorConfigurationServiceStore.update(encrypt(connectorConfig));
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public boolean delete(String id) throws Exception {
    return connectorConfigurationServiceStore.delete(id);
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public ConnectorConfig get(String id) throws Exception {
    // Turns a missing id into a gRPC NOT_FOUND error, so callers of this layer do not get the
    // store's null for unknown ids.
    if (!configurationExists(id)) {
      String msg = String.format("Configuration with id - '%s' does not exist", id);
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.NOT_FOUND, msg);
    }
    return connectorConfigurationServiceStore.get(id);
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public boolean configurationExists(String id) throws Exception {
    // check validity of the input Id
    Preconditions.checkNotNull(id);  // NullPointerException if id is null
    // Null was already caught above, so this only rejects the empty string; a blank id such as
    // three spaces passes and reaches the store.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "Configuration ID can't be blank"); // IllegalArgumentException if id is empty string

    return connectorConfigurationServiceStore.configurationExists(id);
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public List<ConnectorConfig> getAll(Predicate<ConnectorConfig> configPredicate) throws Exception {

    return connectorConfigurationServiceStore.getAll(configPredicate);
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public List<ConnectorConfig> getAll() throws Exception {
    return connectorConfigurationServiceStore.getAll();
  }


  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public List<String> delete(Predicate<ConnectorConfig> configPredicate) throws Exception {
    return connectorConfigurationServiceStore.delete(configPredicate);
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public List<String> deleteAll() throws Exception {
    return connectorConfigurationServiceStore.deleteAll();
  }
  /**
   * check if a configuration with the given id already exist in the store.
   *
   * @param id configuration id
   * @return false if no configuration exists; throws an exception if it does
   * @throws Exception If configuration API was unable to connect to the configuration data store
   */
  private boolean checkConfigurationExistance(String id) throws Exception {
    // Validate if a Connector with the given id already exists
    if (connectorConfigurationServiceStore.configurationExists(id)) {
      String msg = String.format("Configuration with id - '%s' already exists", id);
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.ALREADY_EXISTS, msg);
    }
    // Reached only when the id is free; create does not read the value.
    return false;
  }

  @Override
  public ConnectorConfig redact(final String id) throws Exception {
    // get applies the id checks and NOT_FOUND handling before any schema lookup.
    ConnectorConfig configuration = get(id);
    return redact(configuration);
  }

  @Override
  public ConnectorConfig redact(final ConnectorConfig configuration) throws Exception {
    // Returns the very instance it was given; any change is whatever the visitor made to it.
    ProtectedStringsVisitors.redact(configuration, activePlugins.getSchema(configuration.getType()).get());
    return configuration;
  }

  @Override
  public ConnectorConfig decrypt(final String id) throws Exception {
    ConnectorConfig configuration = get(id);
    Optional<ObjectType> schemaOpt = activePlugins.getSchema(configuration.getType());
    ProtectedStringsVisitors.decrypt(
            decryptor,
            configuration,
            schemaOpt.get());

    return configuration;
  }

  @Override
  public ConnectorConfig encrypt(final ConnectorConfig configuration) throws Exception {
    // The visitor's return value is ignored and the input reference is returned, whereas create
    // stores what the visitor returns.
    ProtectedStringsVisitors.encrypt(encryptor, configuration, activePlugins.getSchema(configuration.getType()).get());
    return configuration;
  }
}
