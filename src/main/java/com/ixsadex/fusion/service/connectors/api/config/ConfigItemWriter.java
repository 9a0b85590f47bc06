/*
 * Serializes a ConnectorConfig to JSON bytes for storage. First it encrypts each string field that
 * its registered schema marks as encrypted, and stamps created and modified times on the root
 * object. The work is done on a schematized copy walked with EncryptingVisitor, and the copy's
 * data is what gets serialized.
 */
package com.ixsadex.fusion.service.connectors.api.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.SchemaWalker;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.client.connectors.TimeConverter;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.api.schema.SchemaRegistry;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

public class ConfigItemWriter implements ItemWriter<ConnectorConfig> {

  private final ObjectMapper mapper;
  private final StringEncryptor encryptor;
  private final SchemaRegistry schemaRegistry;

  @Inject
  public ConfigItemWriter(ObjectMapper mapper,
                          StringEncryptor encryptor,
                          SchemaRegistry schemaRegistry) {
    this.mapper = mapper;
    this.encryptor = encryptor;
    this.schemaRegistry = schemaRegistry;
  }

  @Override
  public byte[] write(ConnectorConfig config) throws IOException {
    // An unregistered type fails with a not-found ServiceException, so nothing is written for it.
    if (!schemaRegistry.hasType(config.type())) {
      throw ServiceException.notFound(String.format("Connector '%s' not found.", config.type()), "Could not encrypt configuration.");
    }
    else {
      ObjectType schema = schemaRegistry.getSchema(config.type());
      // encrypt a schematized copy rather than the given config
      ConnectorConfig copy = ConnectorConfig.schematize(schema, config._data());
      encrypt(schema, copy);
      return mapper.writeValueAsString(copy._data()).getBytes();
    }
  }

  private void encrypt(ObjectType schema, ConnectorConfig config) {
    SchemaWalker.Walker walker = new SchemaWalker.Walker(new EncryptingVisitor(encryptor), schema, config._data());
    walker.walk();
  }

  static class EncryptingVisitor implements SchemaWalker.Visitor {
    private final StringEncryptor encryptor;

    EncryptingVisitor(StringEncryptor encryptor) {
      this.encryptor = encryptor;
    }

    @Override
    public void visit(SchemaWalker.ObjectNode node) {
      // Only the root object gets timestamps. A map without created gets created and modified set
      // to the same now value. A map that already has created keeps it, and only modified is
      // replaced. For example, writing a new config stamps both fields alike, while a later write
      // of the same data advances only modified.
      if (node.isRoot() && node.getData() instanceof Map) {
        String now = TimeConverter.nowToString();
        Map<String, Object> _data = (Map<String, Object>) node.getData();
        if (!_data.containsKey("created")) {
          ((Map) node.getData()).put("created", now);
          ((Map) node.getData()).put("modified", now);
        } else {
          ((Map) node.getData()).put("modified", now);
        }
      }
    }

    @Override
    public void visit(SchemaWalker.StringNode node) {
      // Null values and fields not marked encrypted are skipped, and encryption errors become an
      // internal ServiceException. The ciphertext replaces the value only when the parent data is
      // a map.
      if (node.getSchema().isEncrypted() && node.getData() != null) {
        try {
          String value = encryptor.encrypt(node.getData());
          if (node.getParent().getData() instanceof Map)
            ((Map)node.getParent().getData()).put(node.getKey(), value);
        } catch (Exception e) {
          throw ServiceException.internal("Could not encrypt configuration.", e);
        }
      }
    }
  }
}
