/*
 * Turns stored JSON bytes into a ConnectorConfig whose type must be registered in the
 * SchemaRegistry, then decrypts each string field the schema marks as encrypted. Decoding goes
 * from bytes to a map to a generated model, and a schematized copy is made from that model's data.
 * A schema walker with DecryptingVisitor then rewrites encrypted values in place on the copy.
 * Parse, type and decryption failures surface as ItemDeserializationException.
 */
package com.ixsadex.fusion.service.connectors.api.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.connectors.api.schema.SchemaRegistry;

import java.util.Map;

import javax.inject.Inject;

public class ConfigItemReader implements ItemReader<ConnectorConfig> {

  /**
   * The anonymous subclass keeps the generic Map<String,Object> type, so Jackson reads the JSON
   * object as a string-keyed map.
   */
  private final TypeReference<Map<String,Object>> typeRef = new TypeReference<Map<String,Object>>() {};

  private final ObjectMapper mapper;
  private final StringDecryptor decryptor;
  private final SchemaRegistry schemaRegistry;

  @Inject
  public ConfigItemReader(ObjectMapper mapper,
                          StringDecryptor decryptor,
                          SchemaRegistry schemaRegistry) {
    this.mapper = mapper;
    this.decryptor = decryptor;
    this.schemaRegistry = schemaRegistry;
  }

  @Override
  public ConnectorConfig read(byte[] bytes) {
    ConnectorConfig config = getConfigFromBytes(bytes);
    // try to schematize and decrypt
    if (Strings.isNullOrEmpty(config.type())) {
      throw new ItemStoreException.ItemDeserializationException("Empty connector type.");
    } else if (!schemaRegistry.hasType(config.type())) {
      throw new ItemStoreException.ItemDeserializationException(String.format("Connector type '%s' not recognized.", config.type()));
    } else {
      ObjectType schema = schemaRegistry.getSchema(config.type());
      // decrypt a schematized copy rather than the parsed config
      ConnectorConfig copy = ConnectorConfig.schematize(schema, config._data());
      decrypt(schema, copy);
      return copy;
    }
  }

  private ConnectorConfig getConfigFromBytes(byte[] bytes) {
    try {
      // Any exception from JSON parsing or model generation is wrapped, with the original cause
      // kept.
      Map<String, Object> _data = mapper.readValue(new String(bytes), typeRef);
      return ModelGenerator.generate(ConnectorConfig.class, _data);
    } catch (Exception e) {
      throw new ItemStoreException.ItemDeserializationException("Could not read configuration from source.", e);
    }
  }

  private void decrypt(ObjectType schema, ConnectorConfig config) {
    SchemaWalker.Walker walker = new SchemaWalker.Walker(new DecryptingVisitor(decryptor), schema, config._data());
    walker.walk();
  }

  static class DecryptingVisitor implements SchemaWalker.Visitor {
    private final StringDecryptor decryptor;

    DecryptingVisitor(StringDecryptor decryptor) {
      this.decryptor = decryptor;
    }

    @Override
    public void visit(SchemaWalker.StringNode node) {
      // Null values and fields not marked encrypted are left as they are. The decrypted value is
      // written back only when the parent data is a map, under the node's key.
      if (node.getSchema().isEncrypted() && node.getData() != null) {
        try {
          String value = decryptor.decrypt(node.getData());
          if (node.getParent().getData() instanceof Map)
            ((Map)node.getParent().getData()).put(node.getKey(), value);
        } catch (Exception e) {
          throw new ItemStoreException.ItemDeserializationException("Could not decrypt configuration.", e);
        }
      }
    }
  }
}
