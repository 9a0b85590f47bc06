/*
 * Keeps connector configurations as JSON bytes under the /connectors/configs path in ZooKeeper,
 * using the ItemStore base class with the nested reader and writer to convert between bytes and
 * ConnectorConfig. Create and update both go through storeConnectorConfig, which checks that the
 * schema registry knows the type, stamps created and modified times, validates the data against
 * the schema and only then writes it. Reads, existence checks and deletes wrap ZooKeeper failures
 * as gRPC INTERNAL errors. The predicate-based getAll and delete load every item, filter in
 * memory, and accept only a CollectionIdPredicate with a non-empty collection id.
 */
package com.ixsadex.fusion.service.connector.configuration;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.SchemaValidator;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.client.connectors.TimeConverter;
import com.ixsadex.fusion.service.connector.SchemaRegistry;
import com.ixsadex.fusion.service.exception.GrpcServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConnectorConfigurationService ZK based implementation
 * <p>
 * Provides persistent storage for Configuartion items in Zookeeper
 *
 */
public class ZKConfigurationStore extends ItemStore<ConnectorConfig> implements ConnectorConfigurationServiceStore {

  private final static Logger logger = LogManager.getLogger(ZKConfigurationStore.class);
  /**
   * Used only by storeConnectorConfig, to check that a type is known and to fetch its schema for
   * validation.
   */
  private final SchemaRegistry schemaRegistry;

  @Inject
  public ZKConfigurationStore(CuratorFramework curator, MetricRegistry metrics, SchemaRegistry schemaRegistry) {
    // The reader and writer passed here do all byte conversion for this path; both use the
    // platform default charset, so data round-trips when written and read under the same charset.
    super(curator, metrics, "/connectors/configs", new ConfigfurationItemReader(), new ConfigfurationItemWriter());
    this.schemaRegistry = schemaRegistry;
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public ConnectorConfig create(ConnectorConfig connectorConfig) throws Exception {
    logger.info("Adding configuration with id [{}]", connectorConfig.getId());
    // true marks a create, which stamps both created and modified and passes isCreate on to
    // putItem.
    return storeConnectorConfig(connectorConfig, true);
  }


  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public ConnectorConfig update(ConnectorConfig connectorConfig) throws Exception {

    logger.info("updating configuration with id [{}]", connectorConfig.getId());
    // false keeps whatever created value the incoming config carries and only refreshes modified.
    return storeConnectorConfig(connectorConfig, false);
  }

  /**
   * @see `ConnectorConfigrationService` for details
   */
  @Override
  public boolean delete(String id) throws Exception {
    try {
      boolean isDeleted = deleteItem(id);
      // A false result is not an error: it is logged as NOT deleted and returned, while exceptions
      // from deleteItem become INTERNAL.
      logger.info("Configuration with id [{}] {} deleted", id, isDeleted ? "": "NOT");
      return isDeleted;
    } catch (Exception e) {
      String errorMsg = String.format("unable to delete configuration with ID '%s' Please check availability of ZooKeeper!", id);
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
    }
    return false; // should not be here - because previous step will throw exception
  }
  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public ConnectorConfig get(String id) throws Exception {
    ItemReadStore.ItemAndVersion<ConnectorConfig> item = getItem(id);
    // An absent item yields null at the end rather than an error; the service layer's get checks
    // existence first and reports NOT_FOUND instead.
    if(item.toOptional().isPresent()) {
      try {
        logger.debug("Retrieved Configuration with id [{}]", id);
        return item.get();
      } catch (Exception e) {
        String errorMsg = String.format("unable to get configuration with ID '%s' Please check availability of ZooKeeper!", id);
        GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
      }
    }
    return null; // not found, or the previous step would have thrown an exception
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public boolean configurationExists(String id) throws Exception {

    try {
      // A failure from hasItem, such as an unreachable ZooKeeper, is raised as INTERNAL rather
      // than read as a missing id.
      boolean exist = hasItem(id);
      logger.debug("Configuration with id [{}] {} exist", id, exist ? "does" : "does NOT");
      return exist;

    } catch (Exception e) {
      String errorMsg = String.format("Failed to verify existence of configuration with ID '%s' Please check availability of ZooKeeper!", id);
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
    }
    return false; //should not be here
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public List<ConnectorConfig> getAll(Predicate<ConnectorConfig> configPredicate) throws Exception {
    // The cast means the predicate must be a CollectionIdPredicate; any other Predicate fails with
    // ClassCastException. A null or empty collection id is rejected as INVALID_ARGUMENT, which
    // also keeps test() from calling equals on a null id. ServiceMethodHelpers sends null or empty
    // collections to getAll() instead, so only callers that bypass it reach this check.
    if (StringUtils.isEmpty(((CollectionIdPredicate) configPredicate).getCollectionId())) {
      String errorMsg = "getConfigurations: Collection name value is required - can not be null or empty string!";
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INVALID_ARGUMENT, errorMsg);
    }

    // Starts empty so the variable is assigned on every path the compiler sees after the catch.
    List<ConnectorConfig> allConfiguration = new ArrayList<>(0); // init to empty
    try {
      allConfiguration = this.getItems();
    } catch (Exception e) {
      String errorMsg = String.format("Unable to get the configurations information in collection name %s. Check the availability of ZooKeeper!", ((CollectionIdPredicate) configPredicate).getCollectionId());
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
    }
    // Filtering happens in memory over every stored item; for example, three configs in
    // collections a, a and b with a predicate for a give two results.
    List<ConnectorConfig> filteredConfigs = allConfiguration.stream().filter(configPredicate).collect(Collectors.toList());
    logger.debug("Filtered configuration with collectionId [{}] return {} items", ((CollectionIdPredicate) configPredicate).getCollectionId(), filteredConfigs.size());
    return filteredConfigs;
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public List<ConnectorConfig> getAll()  {
    // This overload declares no checked exception, so it throws the exception built by
    // logAndCreateException itself, which also ends the method without a fallback return.
    try {
      List<ConnectorConfig> allConfiguration = this.getItems();
      logger.debug("There are {} configuration items in the store", allConfiguration.size());
      return allConfiguration;
    } catch (Exception e) {
      String errorMsg = "Unable to get any configuration information from the store. Check availability of ZooKeeper!";
      throw GrpcServiceException.logAndCreateException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
    }
  }

  /**
   * see {{ConnectorConfigrationService}} for details
   */
  @Override
  public List<String> delete(Predicate<ConnectorConfig> configPredicate) throws Exception {
    // Same CollectionIdPredicate cast and non-empty collection rule as getAll(predicate), applied
    // before anything is read.
    if (StringUtils.isEmpty(((CollectionIdPredicate) configPredicate).getCollectionId())) {
      String errorMsg = "removeConfigurations: Collection name value is required - can not be null or empty string!";
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INVALID_ARGUMENT, errorMsg);
    }
    List<ConnectorConfig> allConfiguration = new ArrayList<>(0);
    try {
      allConfiguration = this.getItems();

    } catch (Exception e) {
      String errorMsg = String.format("unable to get the configuration information (for deletion) in collection name %s. Please check availability of ZooKeeper!", ((CollectionIdPredicate) configPredicate).getCollectionId());
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
    }
    List<ConnectorConfig> filteredConfigs = allConfiguration.stream().filter(configPredicate).collect(Collectors.toList());
    logger.info("Filtered configuration with collectionId [{}] to be deleted return {} items", ((CollectionIdPredicate) configPredicate).getCollectionId(), filteredConfigs.size());
    // Only the filtered configs are deleted; no match gives an empty list without any deleteItem
    // call.
    return doDelete(filteredConfigs);
  }

  /**
   * Deletes every configuration in the store; intended for testing.
   *
   * @return the ids of the deleted configurations
   */
  @Override
  public List<String> deleteAll() throws Exception {
    List<ConnectorConfig> allConfiguration = new ArrayList<>(0);
    try {
      allConfiguration = this.getItems();
    } catch (Exception e) {
      String errorMsg = String.format("unable to get all configuration in the data store. Please check availability of ZooKeeper!");
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
    }
    logger.info("{} configuration items to be deleted found in the store", allConfiguration.size());

    // Unlike delete(predicate) no filter is applied, so every item read is passed on for deletion.
    return doDelete(allConfiguration);
  }

  /**
   * Deletes one item at a time in list order. The first failure raises INTERNAL and ends the loop,
   * and items already removed stay removed. An id joins the result once deleteItem returns without
   * throwing, whatever boolean it returns; for example, with ids x, y, z and a failure on y, x is
   * gone, z is untouched and no list is returned.
   */
  private List<String> doDelete(List<ConnectorConfig> configurationCollection) {
    List<String> deletedConfiguration = new ArrayList<>();
    configurationCollection.stream().forEach(entry -> {
      String id = entry.getId(); // To be returned later in the deleted configuration's list
      try {
        deleteItem(entry.getId());
      } catch (Exception e) {
        String errorMsg = String.format("unable to delete configuration '%s' in the collection(s) in the data store (Aborting deletion) Please check availability of ZooKeeper!", entry.getId());
        GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
      }

      deletedConfiguration.add(id);
    });
    logger.info("{} configuration items were deleted.", deletedConfiguration.size());
    return deletedConfiguration;
  }

  /**
   * Configuration Item Writer
   */
  private static class ConfigfurationItemWriter implements ItemWriter<ConnectorConfig> {

    @Override
    public byte[] write(ConnectorConfig item) throws IOException {
      try {
        // The JSON text from ConfigConverter is stored as bytes in the platform default charset,
        // matching the decoding in the reader.
        return ConfigConverter.toJsonString(item).getBytes();
      } catch (Exception e) {
        String errorMsg = String.format(" Failed to configurations to bytes for collection id - '%s'", item.getId());
        GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
      }
      return new byte[0];// should never get here
    }
  }

  /**
   * Configuration Item Reader
   */
  private static class ConfigfurationItemReader implements ItemReader<ConnectorConfig> {

    @Override
    public ConnectorConfig read(byte[] bytes) {

      ConnectorConfig connectorConfig = null;
      try {
        // Decodes with the platform default charset to match the writer; a parse failure is raised
        // as INTERNAL instead of handing null back to the store.
        connectorConfig = ConfigConverter.toConnectorConfig(new String(bytes));
      } catch (Exception e) {
        String errorMsg = "Unable to convert Configuration bytes to connectorConfig";
        GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
      }
      return connectorConfig;
    }
  }

  /**
   * Validates a plugin configuration against its schema and stores it in Zookeeper.
   * When isCreate is true, storing fails if a configuration already exists for the given Id.
   *
   * @param connectorConfig the configuration to store
   * @param isCreate        true to create a new item, false to update an existing one
   * @return the stored configuration, or throws exception otherwise
   */
  private ConnectorConfig storeConnectorConfig(ConnectorConfig connectorConfig, boolean isCreate) {

    // Checked before updateDates and validation so getSchema below is only reached for a
    // registered type; a missing type is INTERNAL with a hint to restart the plugin.
    if (!schemaRegistry.hasType(connectorConfig.getType())) {
      String errorMsg = String.format("schema for '%s' type is not available! Please restart the connector Plugin ", connectorConfig.getType());
      logger.error(io.grpc.Status.INTERNAL + " : " + errorMsg);
      GrpcServiceException.throwGrpcRuntimeException(io.grpc.Status.INTERNAL, errorMsg);
    }


    // From here on the stamped copy is validated, written and returned, while the key still comes
    // from the incoming config's id; callers therefore get back the created and modified values.
    ConnectorConfig config = updateDates(connectorConfig, isCreate);

    // validate the configuration, before storing it in ZooKeeper
    ObjectType schema = schemaRegistry.getSchema(config.getType());
    SchemaValidator validator = new SchemaValidator(schema, config._data());
    // All schema errors are collected, logged under the prefix and sent as INVALID_ARGUMENT with
    // each error as a separate detail string, so nothing is written for an invalid config.
    validator.validate();

    if (!validator.isValid()) {
      List<ValidationError> errors = validator.getValidationErrors();
      List<String> errorsDesc = errors.stream()
              .map(error -> error.toString())
              .collect(Collectors.toList());
      StringBuilder builder = new StringBuilder();
      String errorMsgPrefix = "validation errors found in configuration with id: " + connectorConfig.getId();
      builder.append(errorMsgPrefix);
      errorsDesc.stream().forEach(error -> builder.append(error).append("\n"));
      logger.error(builder.toString());
      GrpcServiceException.throwGrpcRuntimeException(io.grpc.Status.INVALID_ARGUMENT, errorMsgPrefix, errorsDesc.toArray(new String[errorsDesc.size()]));
    }

    try {
      // Written only after the type and schema checks pass; a ZooKeeper failure here is raised as
      // INTERNAL.
      putItem(connectorConfig.getId(), config, -1, isCreate);
      logger.info("{} configuration with id [{}]", isCreate ? "Added" : "Updated",  connectorConfig.getId());
    } catch (Exception e) {
      String errorMsg = String.format("unable to store configuration with ID '%s' Please check availability of ZooKeeper!", connectorConfig.getId());
      logger.error(io.grpc.Status.INTERNAL + " : " + errorMsg + "\n" + e.getMessage());
      GrpcServiceException.logAndthrowGrpcRuntimeException(logger, io.grpc.Status.INTERNAL, errorMsg, e);
    }
    return config;
  }

  /**
   * update the Create date and Modified dates.
   * The create date is set a part of initial registration
   * Modified date is set when the configuration is updated to
   * reflect the latest time
   *
   * @param connectorConfig: the configuration to be updated
   * @param create           true if timestamps is to be created
   *                         or false if only modification timestamp is to be updated
   */
  private ConnectorConfig updateDates(ConnectorConfig connectorConfig, boolean create) {

    // Works on the map form from ConfigConverter and rebuilds a config from it. Both stamps use
    // the same now value: a create at time T sets created and modified to T, while a later update
    // at time U keeps whatever created value the incoming config carries and sets modified to U.
    Map<String, Object> configMap = ConfigConverter.toMap(connectorConfig);

    String now = TimeConverter.nowToString();

    if (create) {
      configMap.put("created", now);
    }

    configMap.put("modified", now);

    return ConfigConverter.toConnectorConfig(configMap);
  }
}
