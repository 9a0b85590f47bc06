package com.ixsadex.apollo.pipeline;

/**
 * Configuration data identified by an instance ID and a configuration type.
 */
public interface Configuration {

  /**
   * Id refers to the configuration ID for this configuration, i.e. the ID of this configuration instance, not the
   * ID of this type of configuration
   *
   * @return The configuration ID
   */
  String getId();

  /**
   * Type refers to the type of configuration this is.
   *
   * @return The type of configuration
   */
  public String getType();
}
