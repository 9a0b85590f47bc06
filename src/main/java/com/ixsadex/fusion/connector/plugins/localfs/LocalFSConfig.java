/*
 * Declares the local file system connector's configuration, whose root schema carries its title,
 * description and category; both the nested properties and the parser id are required.
 */
package com.ixsadex.fusion.connector.plugins.localfs;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.support.fs.config.FSProperties;
import com.ixsadex.fusion.schema.SchemaAnnotations;

@SchemaAnnotations.RootSchema(
  title = "SDK - File System",
  description = "Connector for file systems",
  category = "File System"
)
public interface LocalFSConfig extends ConnectorConfig<LocalFSConfig.Properties> {

  @Override
  @SchemaAnnotations.Property(required = true)
  Properties properties();

  @SchemaAnnotations.Property(required = true)
  String parserId();

  /**
   * Has no members of its own; it merges the file system, size, name pattern, depth and item-count
   * settings into one properties type.
   */
  interface Properties extends FSProperties, SizeLimitConfig, NamePatternConfig, DepthLimitConfig, MaximumItemLimitConfig {}

}
