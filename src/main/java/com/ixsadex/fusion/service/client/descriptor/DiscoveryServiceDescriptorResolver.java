/*
 * Resolves connector plugin service descriptors by querying the service registry over gRPC. The
 * registry channel is created on the first call and cached in an atomic reference that later calls
 * reuse; if creation fails the method returns null and the next call tries again.
 */
package com.ixsadex.fusion.service.client.descriptor;

import com.google.inject.Inject;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;

import io.grpc.Channel;
import io.grpc.ManagedChannel;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryServiceDescriptorResolver implements ServiceDescriptorResolver {

  private static final Logger logger = LoggerFactory.getLogger(DiscoveryServiceDescriptorResolver.class);

  private final AtomicReference<Channel> serviceRegistryChannel = new AtomicReference<>();

  private final ChannelFactory channelFactory;

  @Inject
  public DiscoveryServiceDescriptorResolver(ChannelFactory channelFactory) {
    this.channelFactory = channelFactory;
  }

  @Override
  public List<ServiceDescriptor> getServiceDescriptors() {
    if (serviceRegistryChannel.get() == null) {
      ManagedChannel serviceRegistryChannel = null;
      try {
        serviceRegistryChannel =
            (ManagedChannel) channelFactory.newChannel("ixsadex.serviceregistry.ServiceRegistry");
        // If another thread stored a channel first, this one is shut down so only the cached
        // channel stays open.
        if (!this.serviceRegistryChannel.compareAndSet(null, serviceRegistryChannel)) {
          serviceRegistryChannel.shutdownNow();
        }
      } catch (Exception e) {
        if (serviceRegistryChannel != null) {
          serviceRegistryChannel.shutdownNow();
        }
        logger.warn("Service registry not ready - will try again");
        // Null means the registry could not be reached, which callers must tell apart from an
        // empty list of matches.
        return null;
      }
    }
    // This is a blocking call on the cached channel that asks for every instance registered under
    // the connector plugin service name; errors from it are not caught here.
    final List<ServiceDescriptor> connectorPluginApiDescriptor = ServiceRegistryGrpc.newBlockingStub(
        serviceRegistryChannel.get())
        .query(ServiceQueryRequest.newBuilder()
            .setName("ixsadex.connectors.service.plugin.ConnectorPluginService")
            .build()
        )
        .getMatchesList();

    return connectorPluginApiDescriptor;
  }
}
