/*
 * Adapts a plugin's protobuf PluginInfo to the ConnectorMetadata interface. The schema JSON is
 * parsed once at construction, and the fetcher phases and concurrency flag are copied out at the
 * same time. Type and version are read from the stored proto each time they are asked for.
 */
package com.ixsadex.fusion.service.connectors.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorMetadata;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.schema.types.RootSchemaType;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ConnectorMetadataWrapper implements ConnectorMetadata {

  /**
   * One ObjectMapper is shared by all instances; readValue on an already configured mapper can be
   * called from many threads.
   */
  private static final ObjectMapper om = new ObjectMapper();

  private final RootSchemaType schema;
  private final CommonProtos.PluginInfo info;
  private final List<Phase> phases;
  private final boolean concurrentFetchers;

  @Inject
  public ConnectorMetadataWrapper(CommonProtos.PluginInfo info) {
    try {
      // A schema that does not parse makes construction fail with an unchecked exception that
      // wraps the IOException.
      this.schema = om.readValue(info.getSchema(), RootSchemaType.class);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    this.info = info;
    // Each phase descriptor's enum name is resolved to a phase type, and the proto's phase order
    // is kept.
    this.phases = info.getFetcherInfo().getPhasesList().stream()
        .map(fd -> new Phase(FetcherType.resolvePhaseType(fd.getType().name()), fd.getName()))
        .collect(Collectors.toList());
    this.concurrentFetchers = info.getFetcherInfo().getRunConcurrently();
  }

  @Override
  public boolean concurrentFetchers() {
    return concurrentFetchers;
  }

  @Override
  public String getType() {
    return info.getType();
  }

  @Override
  public String getVersion() {
    return info.getPluginVersion();
  }

  @Override
  public RootSchemaType getSchema() {
    return schema;
  }

  @Override
  public List<Phase> getPhases() {
    return phases;
  }
}
