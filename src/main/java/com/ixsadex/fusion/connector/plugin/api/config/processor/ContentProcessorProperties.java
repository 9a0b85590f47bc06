/*
 * Gives content processor settings the fixed name held in NAME, through a default name() that
 * implementers need not override.
 */
package com.ixsadex.fusion.connector.plugin.api.config.processor;

public interface ContentProcessorProperties extends ProcessorProperties {
  String NAME = "content-processor";

  @Override
  default String name() {
    return NAME;
  }
}
