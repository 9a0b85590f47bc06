/*
 * Redacts a DataSource's properties by resolving the connector named on the entity, then that
 * connector's data source type for the entity's type, and passing the entity's properties with the
 * "properties" sub-schema of that type's schema to the inherited redacting processor. If the
 * connector or the type cannot be found, the method logs an error and throws IllegalStateException
 * instead of returning with the values unredacted.
 */
package com.ixsadex.connectors.resources.providers;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.providers.DefaultMessageBodyRedactor;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceMessageBodyRedactor extends DefaultMessageBodyRedactor<DataSource> {

  private static final Logger LOG = LoggerFactory.getLogger(DataSourceMessageBodyRedactor.class);

  private final ConnectorManagerController connectorManager;

  @Inject
  public DataSourceMessageBodyRedactor(ConnectorManagerController connectorManager) {
    super(DataSource.class);
    this.connectorManager = connectorManager;
  }

  @Override
  public void redactEntity(DataSource entity) {
    Connector connector = connectorManager.getConnector(entity.getConnector());
    if (connector == null) {
      LOG.error("Connector type '" + entity.getConnector() + "' not present. Cannot redact values");
      throw new IllegalStateException("Cannot redact data source values");
    }
    // The type is looked up by the entity's type key in the connector's map, so the redaction
    // rules come from the connector and not from the entity.
    DataSourceType dataSourceType = connector.getDataSourceTypes().get(entity.getType());
    if (dataSourceType == null) {
      LOG.error("Data source type '" + entity.getType() + "' not present. Cannot redact values");
      throw new IllegalStateException("Cannot redact data source values");
    }
    ObjectType dataSourceSchema = dataSourceType.getSchema();
    // The cast throws ClassCastException if the schema's "properties" entry is a non-object
    // schema.
    ObjectType propertiesSchema = (ObjectType) dataSourceSchema.getProperties().get("properties");

    getRedactingProcessor().acceptProperties(entity.getProperties(), propertiesSchema);
  }

}
