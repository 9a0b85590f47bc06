/*
 * Answers schema lookups from the registry of connected plugin listeners. A type counts as known
 * when a plugin listener is registered for it, and its schema is whatever that registry holds for
 * the type.
 */
package com.ixsadex.fusion.service.connectors.api.schema;

import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import java.util.Optional;

import javax.inject.Inject;

public class PluginSchemaRegistry implements SchemaRegistry {

    private final ConnectorServerStreamObserverRegistry pluginListeners;

    @Inject
    public PluginSchemaRegistry(ConnectorServerStreamObserverRegistry pluginListeners) {
        this.pluginListeners = pluginListeners;
    }

    @Override
    public boolean hasType(String type) {
        return pluginListeners.hasPluginListener(type);
    }

    @Override
    public ObjectType getSchema(String type) {
        Optional<ObjectType> maybeSchema = pluginListeners.getSchema(type);
        // An empty Optional becomes an unchecked RuntimeException that names the type, so this
        // method never returns null.
        if (!maybeSchema.isPresent()) {
            throw new RuntimeException(String.format("Schema for %s not in registry", type));
        }
        return maybeSchema.get();
    }
}
