/*
 * Persists DataSource configurations through an ItemStore under "/connectors/datasources",
 * encrypting properties on write and decrypting them on read as the type's schema directs. Both
 * directions find the Connector by the DataSource's connector name in ConnectorsRegistryMap, then
 * the DataSourceType by the DataSource's type. They then hand that type's "properties" schema to a
 * SchemaProcessor with an encrypting or a decrypting visitor. An unregistered connector or type
 * makes the write or read fail with an IOException. getItem turns a deserialization failure into
 * an absent item instead of an error.
 */
package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.schema.CryptoSchemaVisitors;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stores DataSource configuration documents for the Connectors service.
 * The {@link #getItem(String)} method is overridden for error handling, so that a DataSource
 * which cannot be deserialized is returned as absent.
 */
@Singleton
@AutoBindSingleton
public class DataSourceStore extends ItemStore<DataSource> {

  @Inject
  public DataSourceStore(CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper, StringEncryptor encryptor, StringDecryptor decryptor, ConnectorsRegistryMap connectorMap) {
    // The reader and the writer share the mapper and the connector map, but each holds only its
    // own half of the crypto pair.
    super(curator, metrics, "/connectors/datasources", new DataSourceItemReader(mapper, decryptor, connectorMap), new DataSourceItemWriter(mapper, encryptor, connectorMap));
  }

  /**
   * Get config from ZK.
   * @param id Id of config
   * @return config doc
   * @throws ItemStoreException
   */
  @Override
  public ItemReadStore.ItemAndVersion<DataSource> getItem(String id) throws ItemStoreException {
    // Only ItemDeserializationException becomes absent, with the id logged; other
    // ItemStoreException subtypes still propagate.
    try {
      return super.getItem(id);
    } catch (ItemStoreException.ItemDeserializationException e) {
      LOG.error("Problem deserializing DataSource: " + id);
      return ItemReadStore.ItemAndVersion.absent();
    }
  }

  /**
   * Writes DataSource config to ZK, while encrypting protected/encrypted fields.
   */
  private static class DataSourceItemWriter implements ItemWriter<DataSource> {

    private final ObjectMapper mapper;
    private final StringEncryptor encryptor;
    private final ConnectorsRegistryMap connectorMap;

    public DataSourceItemWriter(ObjectMapper mapper, StringEncryptor encryptor, ConnectorsRegistryMap connectorMap) {
      this.mapper = mapper;
      this.encryptor = encryptor;
      this.connectorMap = connectorMap;
    }

    @Override
    public byte[] write(DataSource item) throws IOException {
      try {
        // The bytes are written from the object returned by encryptDataSource, so the stored form
        // carries encrypted values.
        DataSource encryptedDataSource = encryptDataSource(item);
        return this.mapper.writeValueAsBytes(encryptedDataSource);
      } catch (Exception e) {
        // Every failure, including an unregistered connector or type, surfaces as an IOException
        // naming the DataSource id.
        throw new IOException("Could not encrypt DataSource: " + item.getId(), e);
      }
    }

    /**
     * Encrypts protected/encrypted field in DA config.
     * @param ds DA config
     * @return A copy of original DA config with protected/encrypted fields encrypted
     * @throws Exception
     */
    DataSource encryptDataSource(DataSource ds) throws Exception  {
      // Both the connector and the type must be registered; otherwise the DataSource cannot be
      // written at all.
      Connector connector = connectorMap.get(ds.getConnector());
      if (connector != null) {
        DataSourceType dst = (DataSourceType) connector.getDataSourceTypes().get(ds.getType());
        if (dst != null)  {
          // The visitor runs over the properties of a new DataSource built from the item, and that
          // new object is the one returned for serialization.
          DataSource copy = new DataSource(ds);
          SchemaProcessor procesor = new SchemaProcessor(new CryptoSchemaVisitors.EncryptingVisitor(encryptor));
          // The cast requires the type's schema to hold a "properties" entry of ObjectType; it
          // serves as the schema for the DataSource's properties map.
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

  /**
   * Reads DataSource config from ZK, decrypting encrypted fields.
   */
  private static class DataSourceItemReader implements ItemReader<DataSource> {

    private final ObjectMapper mapper;
    private final StringDecryptor decryptor;
    private final ConnectorsRegistryMap connectorMap;

    public DataSourceItemReader(ObjectMapper mapper, StringDecryptor decryptor, ConnectorsRegistryMap connectorMap) {
      this.mapper = mapper;
      this.decryptor = decryptor;
      this.connectorMap = connectorMap;
    }


    @Override
    public DataSource read(byte[] bytes) throws IOException {
      // Deserialization runs first and its exceptions propagate unwrapped; only the decrypt step
      // below is wrapped.
      DataSource dataSource = this.mapper.readValue(bytes, DataSource.class);

      try {
        // Decryption works in place on the freshly deserialized object.
        decryptDataSource(dataSource);
      } catch (Exception e) {
        throw new IOException("Could not decrypt DataSource: " + dataSource.getId(), e);
      }

      return dataSource;
    }

    /**
     * Decrypts encrypted fields in DA config
     * @param ds
     * @throws Exception
     */
    void decryptDataSource(DataSource ds) throws Exception  {
      // Follows the same lookups as encryptDataSource but uses the decrypting visitor. The
      // unregistered-connector message also lists the registered names joined by commas, for
      // example "Connectors that are available: a,b".
      Connector connector = connectorMap.get(ds.getConnector());
      if (connector != null) {
        DataSourceType dst = (DataSourceType) connector.getDataSourceTypes().get(ds.getType());
        if (dst != null)  {
          SchemaProcessor procesor = new SchemaProcessor(new CryptoSchemaVisitors.DecryptingVisitor(decryptor));
          procesor.acceptProperties(ds.getProperties(), (ObjectType) dst.getSchema().getProperties().get("properties"));
        } else {
          throw new Exception("Could not load DataSourceType '" + ds.getType() + "' for Connector '" + ds.getConnector() + "'");
        }
      } else {
        throw new Exception("Could not load Connector '" + ds.getConnector() + "'. Connectors that are available: " + connectorMap.keySet().stream().collect(Collectors.joining(",")));
      }
    }
  }
}
