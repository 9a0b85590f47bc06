/*
 * Contract for checking whether an object type is known and fetching its schema.
 */
package com.ixsadex.fusion.service.connectors.api.schema;

import com.ixsadex.fusion.schema.types.ObjectType;

public interface SchemaRegistry {
    boolean hasType(String type);
    ObjectType getSchema(String type);
}
