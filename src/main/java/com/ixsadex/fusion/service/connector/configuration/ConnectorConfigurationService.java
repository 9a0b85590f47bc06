package com.ixsadex.fusion.service.connector.configuration;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.List;
import java.util.function.Predicate;

/**
 * This interfaces defines the set of operations that the jobs/plugins may use to work with connector configurations
 */
public interface ConnectorConfigurationService {

    /**
     * Add a Plugin configuration to the data Store
     *
     * @param connectorConfig the configuration to be added to the data  store
     * @return ConnectorConfig: config that was created as a result of adding the input config to the store.
     * The configuration may include the additional fields set by the service, e.g. date created etc)
     * @throws Exception thrown by the implementation of this interface in case of a configuration
     *                   access error
     */
    ConnectorConfig create(ConnectorConfig connectorConfig) throws Exception;

    /**
     * Add/Replace the given configuration (no checks)
     *
     * @param connectorConfig: the configuration to be added
     * @return: ConnectorConfig: config that was result of adding the input config to the store
     * @throws Exception: in case of configuration invalid or store error
     */
    ConnectorConfig update(ConnectorConfig connectorConfig) throws Exception;

    /**
     * Delete the configuration with the given Id
     *
     * @param id: ID of the Configuration to be deleted
     * @return: true : if configuration was deleted
     * false : if not exist or failed to delete
     * @throws Exception: in case of configuration error
     */
    boolean delete(String id) throws Exception;

    /**
     * Retrieve the configuration with the given Id.
     *
     * @param id: the ID of the configuration to be retrieved
     * @return: ConnectorConfig : the Plugin configuration found in the store  for the given id.
     * null if not found
     * @throws Exception: in case of store error
     */
    ConnectorConfig get(String id) throws Exception;

    /**
     * Check if configuration with the given id exist in the store
     *
     * @param id: the ID of the configuration
     * @return:  true: if configuration exist in the store
     * false : if configuration does NOT exist
     * @throws Exception: in case of store error
     */
    boolean configurationExists(String id) throws Exception;

    /**
     * Get a list of all the configuration that matches the given predicate.
     * <p>
     * The list may be empty if no matching configuration was found.
     *
     * @param configPredicate:predicate used to filter the configuration to be returned
     * @return: List of configuration found for the given predicate
     * @throws Exception: in case of store error
     */
    List<ConnectorConfig> getAll(Predicate<ConnectorConfig> configPredicate) throws Exception;

    /**
     * Return a list of all the configurations found in the store
     *
     * @return: List of all configuration in the store
     * @throws Exception: in case of store error
     */
    List<ConnectorConfig> getAll() throws Exception;

    /**
     * Delete all the configuration for the given predicate.
     * <p>
     * This may result in no configurations being deleted, if no matching configuration found.
     *
     * @param configPredicate: predicate used to filter matching configuration to be deleted
     * @return: list of all configuration deleted. THe list may be empty
     * @throws Exception in case of an error
     */
    List<String> delete(Predicate<ConnectorConfig> configPredicate) throws Exception;

    /**
     * This is for testing, DO NOT USE except for testing!!!
     * @return the list id of the deleted configuration items.
     */
    List<String> deleteAll() throws Exception;

    /**
     * Create a new instance of the configuration with the given Id and with passwords removed.
     * @param configId Configuration ID (must not be null or empty string)
     * @return Connector configuration object with redated passwords
     * @throws Exception in case of invalid configuration ID or plugin misbehavior
     */
    default ConnectorConfig redact(String configId) throws Exception { return null;}

    /**
     * Replace passwords in the given configuration  with empty string and return the modified configuration.
     *
     * @param configuration the configuration to be redacted
     * @return reference to the input configuration with passwords replaced with empty jstring, HOPEFULLY!
     * @throws Exception in case of invalid plugin/schema configuration or missing schema registry.
     *
     */
    default ConnectorConfig redact(ConnectorConfig configuration) throws Exception { return null; }

    /**
     * Find a connector configuration and decrypt any protected strings.
     * @param configId Configuration ID (must not be null or empty string)
     * @throws Exception If the configuration cannot be found or if there are problems decrypting the protected strings
     * @return ConnectorConfig object with the protected strings decrypted
     */
    default ConnectorConfig decrypt(String configId) throws Exception { return null; }

    /**
     *  Replace any plain text password in the input configuration with  encrypted ones.
     * @param configuration configuration to be encrypted
     * @return encrypted configuration
     * @throws Exception
     */
    default ConnectorConfig encrypt(ConnectorConfig configuration) throws Exception {return null;}

}
