package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.schema.types.RootSchemaType;

import java.util.List;

/**
 * What a connector plugin tells about itself: its type and version, the schema of its config,
 * its fetch phases, and whether the fetchers of those phases may run at the same time.
 */
public interface ConnectorMetadata {

  String getType();

  String getVersion();

  RootSchemaType getSchema();

  List<Phase> getPhases();

  boolean concurrentFetchers();
}
