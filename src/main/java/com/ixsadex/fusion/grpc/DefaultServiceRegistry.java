/*
 * Serves the service registry gRPC API on top of a Curator ServiceDiscovery. register, ping and
 * unregister turn the incoming ServiceDescriptor into a ServiceInstance, with attributes, health
 * and stateful ids as its payload, and then call registerService, updateService or
 * unregisterService. query reads instances back by name and id, by name only, or across every
 * name, and maps them to descriptors again. Each handler catches any Exception, logs it and sends
 * it to the caller as a gRPC status error. On success a handler sends exactly one message and then
 * completes.
 */
package com.ixsadex.fusion.grpc;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryRequest;
import com.ixsadex.fusion.proto.serviceregistry.ServiceQueryResponse;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.client.discovery.ServiceMetadata;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServiceRegistry extends ServiceRegistryGrpc.ServiceRegistryImplBase {
  private static final Logger logger = LoggerFactory.getLogger(DefaultServiceRegistry.class);

  private final ServiceDiscovery<ServiceMetadata> serviceDiscovery;

  @Inject
  DefaultServiceRegistry(ServiceDiscovery<ServiceMetadata> serviceDiscovery) {
    this.serviceDiscovery = serviceDiscovery;
  }

  public void register(ServiceDescriptor request, StreamObserver<ServiceDescriptor> responseObserver) {
    try {
      serviceDiscovery.registerService(descriptorToInstance(request));

      // The unchanged request is echoed back as the acknowledgement.
      responseObserver.onNext(request);
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while registering a service the registry", e);
      // Status.fromThrowable yields UNKNOWN for exceptions that carry no gRPC status, and the
      // description is replaced with the exception message.
      responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  public void ping(ServiceDescriptor request, StreamObserver<ServiceDescriptor> responseObserver) {
    try {
      final ServiceInstance<ServiceMetadata> service = descriptorToInstance(request);
      try {
        serviceDiscovery.updateService(service);
      } catch (Exception e) {
        // Wrapping puts the instance into the message, so the description sent to the caller shows
        // which service failed to update.
        throw new Exception("Problem updating Service: " + service, e);
      }

      responseObserver.onNext(request);
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while pinging a service to the registry", e);
      responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  static ServiceInstance<ServiceMetadata> descriptorToInstance(ServiceDescriptor descriptor) throws Exception {
    // The inverse of serviceInstanceToDescriptor. Curator's builder declares a checked Exception,
    // which each caller's catch handles.
    return ServiceInstance.<ServiceMetadata>builder()
      .id(descriptor.getId())
      .name(descriptor.getName())
      .address(descriptor.getAddress().getAddress())
      .port(descriptor.getAddress().getPort())
      .payload(new ServiceMetadata(
        descriptor.getAttributesMap(),
        descriptor.getHealthMap(),
        descriptor.getStatefulIdsList()
      ))
      .build();
  }

  public void unregister(ServiceDescriptor request, StreamObserver<ServiceDescriptor> responseObserver) {
    try {
      serviceDiscovery.unregisterService(descriptorToInstance(request));

      // Unregister answers with an empty descriptor, not an echo of the request.
      responseObserver.onNext(ServiceDescriptor.newBuilder().build());
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while un-registering a service from the registry with request {}", e);
      responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  public void query(ServiceQueryRequest request, StreamObserver<ServiceQueryResponse> responseObserver) {
    // Declared outside the try so the catch can log the filter in use. Each one stays null for
    // branches that do not set it.
    String name = null;
    String id = null;
    try {
      Stream<ServiceInstance<ServiceMetadata>> instanceStream;

      // Unset proto3 strings read as "", so an empty value means no filter. An id sent without a
      // name lands in the all-instances branch, and the id is ignored.
      if (!request.getName().isEmpty()) {
        if (!request.getId().isEmpty()) { // name and ID
          name = request.getName();
          id = request.getId();
          // queryForInstance returns null when nothing matches. The lookup is retried once at
          // once, and a second null becomes an exception that the caller receives as an error.
          ServiceInstance<ServiceMetadata> serviceInstance = getServiceInstance(name, id);
          if (serviceInstance == null) {
            String error = String.format("Couldn't find service instance with name=%s, id=%s", name, id);
            logger.warn(String.format("%s, retrying", error));
            // retry once
            serviceInstance = getServiceInstance(name, id);
            if (serviceInstance == null) {
              throw new Exception(error);
            }
          }
          instanceStream = Stream.of(serviceInstance);
        } else { // just name
          name = request.getName();
          instanceStream = getAllServiceInstancesByName(name);
        }
      } else {
        // no name, no ID, just rip through everything...
        instanceStream = getAllServiceInstances();
      }

      // Collecting forces the lazy stream here, inside the try. Any RuntimeException from
      // unsafeQueryInstances is therefore caught and reported like the others.
      List<ServiceDescriptor> descriptors = serviceInstanceStreamToDescriptors(instanceStream);

      responseObserver.onNext(ServiceQueryResponse.newBuilder()
        .addAllMatches(descriptors)
        .build());
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while querying the registry with query filtering on name={}, id={}", name, id, e);
      responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  private List<ServiceDescriptor> serviceInstanceStreamToDescriptors(
      Stream<ServiceInstance<ServiceMetadata>> instanceStream) {
    return instanceStream
      .map(this::serviceInstanceToDescriptor)
      .collect(Collectors.toList());
  }

  private ServiceInstance<ServiceMetadata> getServiceInstance(String name, String id) throws Exception {
    return serviceDiscovery.queryForInstance(name, id);
  }

  private Stream<ServiceInstance<ServiceMetadata>> getAllServiceInstancesByName(String name)
      throws Exception {
    return serviceDiscovery.queryForInstances(name).stream();
  }

  private Stream<ServiceInstance<ServiceMetadata>> getAllServiceInstances()
      throws Exception {
    // Lists every registered name and then concatenates the instances of each name, which costs
    // one discovery query per name.
    return serviceDiscovery.queryForNames()
      .stream()
      .flatMap(name -> unsafeQueryInstances(serviceDiscovery, name));
  }

  private ServiceDescriptor serviceInstanceToDescriptor(ServiceInstance<ServiceMetadata> instance) {
    return ServiceDescriptor.newBuilder()
      .setId(instance.getId())
      .setName(instance.getName())
      .setAddress(ServiceDescriptor.ServerAddress.newBuilder()
        .setAddress(instance.getAddress())
        .setPort(instance.getPort())
        .build())
      .putAllAttributes(instance.getPayload().getAttributes())
      .putAllHealth(instance.getPayload().getHealth())
      .addAllStatefulIds(instance.getPayload().getStatefulIds())
      .build();
  }

  <T> Stream<ServiceInstance<T>> unsafeQueryInstances(ServiceDiscovery<T> serviceDiscovery, String name) {
    // Rethrows the checked exception as a RuntimeException so this can run inside flatMap. query's
    // catch then builds the status from the wrapper.
    try {
      return serviceDiscovery.queryForInstances(name).stream();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
