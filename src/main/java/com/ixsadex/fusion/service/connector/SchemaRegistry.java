/*
 * Declares how to check for and look up object schemas by type name.
 */
package com.ixsadex.fusion.service.connector;

import com.ixsadex.fusion.schema.types.ObjectType;

public interface SchemaRegistry {

	public boolean hasType(String type);

	public ObjectType getSchema(String type);
}
