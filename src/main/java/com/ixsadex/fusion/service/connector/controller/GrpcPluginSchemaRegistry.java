/*
 * Answers schema questions for connector types by asking the plugin observer registry: a type is
 * known while a plugin listener is registered for it, and its schema comes from that registry.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.SchemaRegistry;

import java.util.Optional;

import javax.inject.Inject;

public class GrpcPluginSchemaRegistry implements SchemaRegistry {

  private final ConnectorServerStreamObserverRegistry pluginListeners;

  @Inject
  public GrpcPluginSchemaRegistry(ConnectorServerStreamObserverRegistry pluginListeners) {
    this.pluginListeners = pluginListeners;
  }

  @Override
  public boolean hasType(String type) {
    return pluginListeners.hasPluginListener(type);
  }

  @Override
  public ObjectType getSchema(String type) {
    Optional<ObjectType> maybeSchema = pluginListeners.getSchema(type);
    // A missing schema is an error, not an empty result, so callers that are not sure should check
    // hasType first.
    if (!maybeSchema.isPresent()) {
      throw new RuntimeException(String.format("Schema for %s not in registry", type));
    }
    return maybeSchema.get();
  }
}
