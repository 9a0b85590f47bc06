/*
 * Wraps a plugin info response and parses its schema string as JSON into a RootSchemaType at
 * construction. An unparseable schema fails construction with a RuntimeException.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.ixsadex.fusion.schema.types.RootSchemaType;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;

import java.io.IOException;

import javax.inject.Inject;

import org.codehaus.jackson.map.ObjectMapper;

public class GrpcConnector {

  private final RootSchemaType schema;
  /**
   * Shared static Jackson mapper, used only to read the schema.
   */
  private final static ObjectMapper om = new ObjectMapper();
  private final ConnApiProto.PluginInfoRes info;

  @Inject
  public GrpcConnector(final ConnApiProto.PluginInfoRes info) {
    try {
      this.schema = om.readValue(info.getSchema(), RootSchemaType.class);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    this.info = info;
  }

  public RootSchemaType getSchema() {
    return schema;
  }
}
