/*
 * Persists data sources under "/connectors/datasources" through ItemStore, serializing them with
 * Jackson and encrypting or decrypting their properties according to the schema of the data
 * source's connector type. Writes go through DataSourceItemWriter and direct reads through
 * DataSourceItemReader, which ZkDataSourceCache also uses, so both read paths decode the same way.
 * getItems prefers the cache and falls back to reading the store itself, and refreshCache rebuilds
 * that cache.
 */
package com.ixsadex.connectors.datasource;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.schema.CryptoSchemaVisitors;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkDataSourceStore extends ItemStore<DataSource> implements DataSourceStore {
  private static final Logger LOG = LoggerFactory.getLogger(ZkDataSourceStore.class);
  private ZkDataSourceCache zkDataSourceCache;

  @Inject
  public ZkDataSourceStore(CuratorComponent curator,
                           MetricRegistry metrics,
                           ObjectMapper mapper,
                           StringEncryptor encryptor,
                           StringDecryptor decryptor,
                           ConnectorManagerController connectorManagerController,
                           ZkDataSourceCache zkDataSourceCache) {
    // This path must match the one ZkDataSourceCache uses, or the cache would serve a different
    // set of items than the store writes.
    super(curator, metrics, "/connectors/datasources",
            new DataSourceItemReader(mapper, decryptor, connectorManagerController),
            new DataSourceItemWriter(mapper, encryptor, connectorManagerController));
    this.zkDataSourceCache = zkDataSourceCache;
  }

  private static class DataSourceItemWriter implements ItemWriter<DataSource> {
    private final ObjectMapper mapper;
    private final StringEncryptor encryptor;
    private final ConnectorManagerController connectorManagerController;

    public DataSourceItemWriter(ObjectMapper mapper, StringEncryptor encryptor, ConnectorManagerController connectorManagerController) {
      this.mapper = mapper;
      this.encryptor = encryptor;
      this.connectorManagerController = connectorManagerController;
    }

    @Override
    public byte[] write(DataSource item) throws IOException {
      try {
        // Any failure, including an unknown connector or type, surfaces as an IOException that
        // names the data source id.
        DataSource encryptedDataSource = encryptDataSource(item);
        return mapper.writeValueAsBytes(encryptedDataSource);
      } catch (Exception e) {
        throw new IOException("Could not encrypt DataSource: " + item.getId(), e);
      }
    }

    /**
     * Looks up the connector and its data source type, then walks the properties against the
     * ObjectType found under "properties" in the type's schema with an encrypting visitor. Unlike
     * the reader, an unknown connector is an error here, so nothing is written without a schema to
     * encrypt against.
     */
    DataSource encryptDataSource(DataSource ds) throws Exception {
      Connector connector = connectorManagerController.getConnector(ds.getConnector());
      if (connector != null) {
        DataSourceType dst = connector.getDataSourceTypes().get(ds.getType());
        if (dst != null) {
          // Works on a new DataSource built from ds, and that new object is what gets serialized.
          DataSource copy = new DataSource(ds);
          SchemaProcessor procesor = new SchemaProcessor(new CryptoSchemaVisitors.EncryptingVisitor(encryptor));
          procesor.acceptProperties(copy.getProperties(), (ObjectType) dst.getSchema().getProperties().get("properties"));
          return copy;
        } else {
          throw new Exception("Could not load DataSourceType '" + ds.getType() + "' for Connector '" + ds.getConnector() + "'");
        }
      } else {
        throw new Exception("Could not load Connector '" + ds.getConnector() + "'");
      }
    }
  }

  @Override
  public void refreshCache() throws Exception {
    zkDataSourceCache.refresh();
  }

  @Override
  public List<DataSource> getItems() throws ItemStoreException {
    // Any exception from the cache, not only ItemStoreException, is logged and answered by a read
    // through ItemStore's own getItems.
    try {
      return zkDataSourceCache.getItems();
    } catch (Exception e) {
      LOG.error("Failed to load datasources from cache.", e);
      return super.getItems();
    }
  }

  /**
   * Package-private so ZkDataSourceCache can build its cache with this same reader.
   */
  static class DataSourceItemReader implements ItemReader<DataSource> {
    private final ObjectMapper mapper;
    private final StringDecryptor decryptor;
    private final ConnectorManagerController connectorManagerController;

    public DataSourceItemReader(ObjectMapper mapper, StringDecryptor decryptor, ConnectorManagerController connectorManagerController) {
      this.mapper = mapper;
      this.decryptor = decryptor;
      this.connectorManagerController = connectorManagerController;
    }

    @Override
    public DataSource read(byte[] bytes) throws IOException {
      // Deserialized before the try so the id is available for the error message; a parse failure
      // propagates directly as Jackson's IOException.
      DataSource dataSource = mapper.readValue(bytes, DataSource.class);
      try {
        decryptDataSource(dataSource);
        return dataSource;
      } catch (Exception e) {
        throw new IOException("Could not decrypt DataSource: " + dataSource.getId(), e);
      }
    }

    /**
     * Decrypts in place, on the object just deserialized. An unknown connector is only logged at
     * debug level and leaves the properties as stored, while an unknown type of a known connector
     * throws.
     */
    void decryptDataSource(DataSource ds) throws Exception {
      Connector connector = connectorManagerController.getConnector(ds.getConnector());
      if (connector == null) {
        LOG.debug("Could not load Connector '" + ds.getConnector() + "'. " +
                "Connectors that are available: " + String.join(",", connectorManagerController.getConnectorTypes()));
        return;
      }
      DataSourceType dst = connector.getDataSourceTypes().get(ds.getType());
      if (dst != null) {
        SchemaProcessor procesor = new SchemaProcessor(new CryptoSchemaVisitors.DecryptingVisitor(decryptor));
        procesor.acceptProperties(ds.getProperties(), (ObjectType) dst.getSchema().getProperties().get("properties"));
      } else {
        throw new Exception("Could not load DataSourceType '" + ds.getType() + "' for Connector '" + ds.getConnector() + "'");
      }
    }
  }
}
