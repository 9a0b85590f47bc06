package com.ixsadex.fusion.connector.plugin.api.config;

/**
 * SecurityTrimmingProperties provides a config framework for security fields.
 *
 * @deprecated Use {@link com.ixsadex.fusion.connector.plugin.api.config.SecurityTrimmingConfig.Properties} properties
 * directly.
 */
@Deprecated
public interface SecurityTrimmingProperties extends SecurityTrimmingConfig {
  /**
   * An empty subtype that adds nothing to SecurityTrimmingConfig.Properties.
   */
  interface Properties extends SecurityTrimmingConfig.Properties {}
}
