/*
 * Bridges the gRPC bidirectional connect call to ConnectEndpoint. The endpoint receives the
 * observer used to push ApiCall messages to the plugin, and returns the observer that consumes the
 * plugin's PluginCall messages.
 */
package com.ixsadex.fusion.service.connectors.plugin;

import com.ixsadex.fusion.proto.connectors.service.plugin.ConnectorPluginServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;

import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

public class GrpcConnectorPluginService extends ConnectorPluginServiceGrpc.ConnectorPluginServiceImplBase {

  private final ConnectEndpoint connectEndpoint;

  @Inject
  public GrpcConnectorPluginService(ConnectEndpoint connectEndpoint) {
    this.connectEndpoint = connectEndpoint;
  }

  @Override
  public StreamObserver<PluginProtos.PluginCall> connect(StreamObserver<PluginProtos.ApiCall> pluginResponseObserver) {
    return connectEndpoint.connect(pluginResponseObserver);
  }
}
