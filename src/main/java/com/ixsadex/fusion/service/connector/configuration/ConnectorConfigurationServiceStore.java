package com.ixsadex.fusion.service.connector.configuration;

/**
 * A marker interface that all the store  implementation used by the ConnectorConfigurationService must
 * implement in additional to the {{ConnectorConfigurationService}} operations.
 * <p>
 * Additional operations may be defined, if required, but they must be used within the {{ConnectorConfigurationService}}
 * API
 *
 */
public interface ConnectorConfigurationServiceStore extends ConnectorConfigurationService{
}
