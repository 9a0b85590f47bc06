/*
 * Exposes a Curator ServiceDiscovery store as a gRPC registry service. register, ping and
 * unregister turn the incoming ServiceDescriptor into a ServiceInstance with a ServiceMetadata
 * payload and hand it to the store, while query reads instances back and turns each into a
 * descriptor. descriptorToInstance and serviceInstanceToDescriptor are the two directions of that
 * mapping, copying id, name, host, port, attributes, health and stateful ids. Each handler either
 * sends one message and completes, or logs the caught exception and reports it through onError.
 */
package com.ixsadex.fusion.grpc;

import com.ixsadex.fusion.service.client.discovery.ServiceMetadata;
import com.ixsadex.fusion.service.proto.registry.ServiceDescriptor;
import com.ixsadex.fusion.service.proto.registry.ServiceQueryRequest;
import com.ixsadex.fusion.service.proto.registry.ServiceQueryResponse;
import com.ixsadex.fusion.service.proto.registry.ServiceRegistryGrpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceRegistryImpl extends ServiceRegistryGrpc.ServiceRegistryImplBase {

  private static final Logger logger = LogManager.getLogger(ServiceRegistryImpl.class);
  /**
   * The single store behind every RPC, so instances stored by register are what ping checks and
   * query returns.
   */
  private final ServiceDiscovery<ServiceMetadata> serviceDiscovery;

  @Inject
  ServiceRegistryImpl(ServiceDiscovery<ServiceMetadata> serviceDiscovery) {
    this.serviceDiscovery = serviceDiscovery;
  }

  /**
   * Echoes the request back as the response; a failure in conversion or registration reaches the
   * client through onError as the raw exception.
   */
  @Override
  public void register(
      ServiceDescriptor request, StreamObserver<ServiceDescriptor> responseObserver) {
    try {
      serviceDiscovery.registerService(descriptorToInstance(request));
      responseObserver.onNext(request);
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while registering a service the registry", e);
      responseObserver.onError(e);
    }
  }

  @Override
  public void ping(ServiceDescriptor request, StreamObserver<ServiceDescriptor> responseObserver) {
    try {
      ServiceInstance<ServiceMetadata> service = descriptorToInstance(request);
      // We want to register the service only if it exists (in other words, we don't want an expired service to re-register).
      if (serviceDiscovery.queryForInstance(request.getName(), request.getId()) == null) {
        throw new Exception("Service not registered: " + service);
      }
      serviceDiscovery.registerService(service);
      responseObserver.onNext(request);
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while pinging a service to the registry", e);
      // The exception becomes a status exception whose description is its message, so the client
      // sees the "Service not registered" text.
      responseObserver.onError(Status.fromThrowable(e)
          .withDescription(e.getMessage())
          .asRuntimeException());
    }
  }

  /**
   * Declared to throw because the Curator builder API declares a checked exception; host and port
   * come from the descriptor's nested ServerAddress.
   */
  static ServiceInstance<ServiceMetadata> descriptorToInstance(ServiceDescriptor descriptor)
      throws Exception {
    return ServiceInstance.<ServiceMetadata>builder()
        .id(descriptor.getId())
        .name(descriptor.getName())
        .address(descriptor.getAddress().getAddress())
        .port(descriptor.getAddress().getPort())
        .payload(new ServiceMetadata(
            descriptor.getAttributesMap(),
            descriptor.getHealthMap(),
            descriptor.getStatefulIdsList()))
        .build();
  }

  @Override
  public void unregister(
      ServiceDescriptor request, StreamObserver<ServiceDescriptor> responseObserver) {
    try {
      serviceDiscovery.unregisterService(descriptorToInstance(request));
      // Answers with an empty descriptor rather than echoing the request.
      responseObserver.onNext(ServiceDescriptor.newBuilder().build());
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while unregistering a service from the registry with request {}", request, e);
      responseObserver.onError(e);
    }
  }

  @Override
  public void query(
      ServiceQueryRequest request, StreamObserver<ServiceQueryResponse> responseObserver) {
    // Kept outside the try and set only on the branches that filter by them, so the error log
    // shows which filter applied, e.g. name=a, id=null for a name-only query.
    String name = null;
    String id = null;

    try {
      Stream<ServiceInstance<ServiceMetadata>> instanceStream;
      // Empty strings mean the field is unset, giving three cases: name and id select one
      // instance, name alone selects all instances of that name, and no name selects everything,
      // even when an id is given.
      if (!request.getName().isEmpty()) {
        if (!request.getId().isEmpty()) {
          // Retrieve a particular instance
          name = request.getName();
          id = request.getId();
          ServiceInstance<ServiceMetadata> serviceInstance = getServiceInstance(name, id);
          // A missing specific instance is an error, whereas a name-only query with no instances
          // returns an empty match list.
          if (serviceInstance == null) {
            throw new Exception(String.format("Couldn't find service instance with name=%s, id=%s", name, id));
          }
          instanceStream = Stream.of(serviceInstance);
        } else {
          // Retrieve all instances with the specified name
          name = request.getName();
          instanceStream = getAllServiceInstancesByName(name);
        }
      } else {
        // We want all instances.
        instanceStream = getAllServiceInstances();
      }
      // The stream is lazy, so for the all-instances case the per-name queries run here, and their
      // wrapped failures are caught by the same handler.
      List<ServiceDescriptor> descriptors = serviceInstanceStreamToDescriptors(instanceStream);
      responseObserver.onNext(
          ServiceQueryResponse.newBuilder().addAllMatches(descriptors).build());
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while querying the registry with query filtering on name={}, id={}", name, id, e);
      responseObserver.onError(e);
    }
  }

  private List<ServiceDescriptor> serviceInstanceStreamToDescriptors(Stream<ServiceInstance<ServiceMetadata>> instanceStream) {
    return instanceStream
        .map(this::serviceInstanceToDescriptor)
        .collect(Collectors.toList());
  }

  private ServiceInstance<ServiceMetadata> getServiceInstance(String name, String id)
      throws Exception {
    return serviceDiscovery.queryForInstance(name, id);
  }

  private Stream<ServiceInstance<ServiceMetadata>> getAllServiceInstancesByName(String name)
      throws Exception {
    return serviceDiscovery.queryForInstances(name).stream();
  }

  /**
   * Lists every registered name and flat-maps each to its instances; the lambda cannot throw
   * checked exceptions, hence the wrapping helper.
   */
  private Stream<ServiceInstance<ServiceMetadata>> getAllServiceInstances() throws Exception {
    return serviceDiscovery.queryForNames().stream()
        .flatMap(name -> unsafeQueryInstances(serviceDiscovery, name));
  }

  /**
   * Reverse of descriptorToInstance; it relies on each instance having a payload.
   */
  private ServiceDescriptor serviceInstanceToDescriptor(ServiceInstance<ServiceMetadata> instance) {
    return ServiceDescriptor.newBuilder()
        .setId(instance.getId())
        .setName(instance.getName())
        .setAddress(ServiceDescriptor.ServerAddress
            .newBuilder()
            .setAddress(instance.getAddress())
            .setPort(instance.getPort())
            .build())
        .putAllAttributes(instance.getPayload().getAttributes())
        .putAllHealth(instance.getPayload().getHealth())
        .addAllStatefulIds(instance.getPayload().getStatefulIds())
        .build();
  }

  /**
   * Can be used to unwrap a potential checked exception into a runtime exception.
   */
  <T> Stream<ServiceInstance<T>> unsafeQueryInstances(
      ServiceDiscovery<T> serviceDiscovery, String name) {
    try {
      return serviceDiscovery.queryForInstances(name).stream();
    } catch (Exception e) {
      // Keeps the original as the cause, so the log in query still shows the underlying error.
      throw new RuntimeException(e);
    }
  }
}
