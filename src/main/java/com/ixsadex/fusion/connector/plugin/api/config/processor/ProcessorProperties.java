/*
 * Each processor settings type must report its name; the access and content sub-interfaces supply
 * fixed defaults.
 */
package com.ixsadex.fusion.connector.plugin.api.config.processor;

public interface ProcessorProperties {
  String name();
}
