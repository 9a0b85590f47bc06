/*
 * Gives access-control processor settings the fixed name held in NAME.
 */
package com.ixsadex.fusion.connector.plugin.api.config.processor;

public interface AccessProcessorProperties extends ProcessorProperties {
  String NAME = "access-control";

  @Override
  default String name() {
    return NAME;
  }
}
