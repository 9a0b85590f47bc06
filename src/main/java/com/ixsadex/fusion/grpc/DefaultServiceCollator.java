/*
 * Collects gRPC service definitions into two lists and gives each one a random UUID id, a hostname
 * and a port. Primary services all share the one primary port and are marked writeable. Each
 * plugin service takes the next port from a counter that walks a half-open range and is marked not
 * writeable. serviceWithAddressStream exposes every entry, and toServiceDescriptor turns one entry
 * into the protobuf descriptor that the registry stores.
 */
package com.ixsadex.fusion.grpc;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.spi.ServiceCollator;

import io.grpc.BindableService;
import io.grpc.ServerServiceDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServiceCollator implements ServiceCollator {
  private static final Logger logger = LoggerFactory.getLogger(DefaultServiceCollator.class);

  private final List<ServiceWithAddress> primaryServiceList = new ArrayList<>();
  private final List<ServiceWithAddress> pluginServiceList = new ArrayList<>();

  private final Integer primaryPort;
  private final Integer pluginPortStart;
  private final Integer pluginPortEnd;
  private final Supplier<Integer> portSupplier;

  public DefaultServiceCollator(Integer primaryPort, Integer pluginPortStart, Integer pluginPortEnd) {
    this.primaryPort = primaryPort;
    this.pluginPortStart = pluginPortStart;
    this.pluginPortEnd = pluginPortEnd;
    // Ports come from pluginPortStart up to but excluding pluginPortEnd. For example, start 9000
    // and end 9002 yield 9000, then 9001, then an IllegalStateException on every later call. Once
    // the range is used up, the counter stays at the end value.
    this.portSupplier = new Supplier<Integer>() {
      // The value is unboxed here, so a null pluginPortStart throws NullPointerException while the
      // constructor runs.
      int currentPort = pluginPortStart;

      @Override
      public Integer get() {
        if (currentPort < pluginPortEnd) {
          return currentPort++;
        } else {
          throw new IllegalStateException("Exceeded given port range of " + pluginPortStart + " to " + pluginPortEnd);
        }
      }
    };
  }

  @Override
  public ServiceWithAddress addPrimaryService(BindableService service) {
    // Binds the service and then delegates, so both overloads register primary services in the
    // same way.
    return addPrimaryService(service.bindService());
  }

  @Override
  public ServiceWithAddress addPrimaryService(ServerServiceDefinition serviceDefinition) {
    // we assume all 'primary' services are writeable
    ServiceWithAddress serviceWithAddress =
        new ServiceWithAddress(
            serviceDefinition,
            UUID.randomUUID().toString(),
            true,
            FusionGrpcSystemProperties.GRPC_SERVICES_HOSTNAME,
            primaryPort);
    // The list keeps insertion order, and serviceWithAddressStream reports entries in that order.
    primaryServiceList.add(serviceWithAddress);
    return serviceWithAddress;
  }

  /**
   * Takes a port before touching the list, so if the range is used up the exception propagates and
   * nothing is added.
   */
  public ServiceWithAddress addPluginService(BindableService service) {
    // we assume plugin services are NOT writeable
    ServiceWithAddress serviceWithAddress =
        new ServiceWithAddress(
            service.bindService(),
            UUID.randomUUID().toString(),
            false,
            FusionGrpcSystemProperties.GRPC_SERVICES_HOSTNAME,
            portSupplier.get());
    pluginServiceList.add(serviceWithAddress);
    return serviceWithAddress;
  }

  public void removePluginService(BindableService service) {
    logger.info("Removing Plugin Service");
  }

  public void removePrimaryService(BindableService service) {
    logger.info("Removing Primary Service");
  }

  @Override
  public Stream<ServiceWithAddress> serviceWithAddressStream() {
    // Primaries come first, then plugins. The stream reads the live lists lazily, so entries added
    // before it is consumed are included.
    return Stream.concat(primaryServiceList.stream(), pluginServiceList.stream());
  }

  /**
   * Helper method for generating this server's services.
   *
   * @param serviceWithAddress collatable view of an address, an instance id, and the service itself.
   * @return a protobuf {@link ServiceDescriptor} representing the service the server is serving.
   */
  static ServiceDescriptor toServiceDescriptor(ServiceWithAddress serviceWithAddress) {
    // The descriptor carries only the id, the gRPC service name, the address and the port.
    // Attributes, health and stateful ids are left empty.
    ServerServiceDefinition serviceDefinition = serviceWithAddress.getServiceDefinition();
    ServiceDescriptor.Builder descriptorBuilder = ServiceDescriptor.newBuilder()
      .setId(serviceWithAddress.getServiceId())
      .setName(serviceDefinition.getServiceDescriptor().getName())
      .setAddress(
          ServiceDescriptor.ServerAddress.newBuilder()
            .setAddress(serviceWithAddress.getAddress())
            .setPort(serviceWithAddress.getPort())
            .build()
      );

    return descriptorBuilder.build();
  }

  @Override
  public Integer getPrimaryPort() {
    return primaryPort;
  }

  public Integer getPluginPortStart() {
    return pluginPortStart;
  }

  public Integer getPluginPortEnd() {
    return pluginPortEnd;
  }

}
