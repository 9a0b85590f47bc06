/*
 * Presents several underlying gRPC servers as a single Server, each paired with the descriptors of
 * the services it hosts. Lifecycle calls go to every server in list order. isShutdown and
 * isTerminated are true only when every server agrees, which includes the case of an empty list.
 * After starting, the servers register all their descriptors with the registry over an in-process
 * channel named "LOCAL". That call fails unless an in-process server of that name hosting the
 * registry is running.
 */
package com.ixsadex.fusion.grpc;

import com.google.common.collect.ImmutableList;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.proto.serviceregistry.ServiceRegistryGrpc;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We want our services to be run through an interceptor. For this we use our own wrapper on the {@link
 * io.grpc.Server}, so that we can interpose an interceptor on the services provided by this service.
 *
 */
public class FusionGrpcServer extends Server {
  private static final Logger logger = LoggerFactory.getLogger(FusionGrpcServer.class);

  public static class ServerAndServices {
    private final Server server;
    private final List<ServiceDescriptor> serviceDescriptors;

    public ServerAndServices(Server server, List<ServiceDescriptor> serviceDescriptors) {
      this.server = server;
      // Both lists are copied into immutable lists, so later changes to the caller's lists do not
      // affect the server.
      this.serviceDescriptors = ImmutableList.copyOf(serviceDescriptors);
    }

    public Server getServer() {
      return server;
    }

    public List<ServiceDescriptor> getServiceDescriptors() {
      return serviceDescriptors;
    }
  }

  private List<ServerAndServices> serverList;

  public FusionGrpcServer(List<ServerAndServices> serverList) {
    this.serverList = ImmutableList.copyOf(serverList);
  }

  @Override
  public Server start() throws IOException {
    for (ServerAndServices serverAndServices : serverList) {
      serverAndServices.getServer().start();
      List<String> names = serverAndServices.getServiceDescriptors().stream()
        .map(ServiceDescriptor::getName)
        .collect(Collectors.toList());
      logger.info("FusionGrpcMain started on " + serverAndServices.getServer().getPort() + ", bound services: " + names);
    }
    logger.info("All servers started!");
    // directExecutor runs call callbacks on the calling thread, which is enough for the blocking
    // stub used below.
    Channel localChannel = InProcessChannelBuilder.forName("LOCAL").directExecutor().build();
    try {
      ServiceRegistryGrpc.ServiceRegistryBlockingStub serviceRegistry = ServiceRegistryGrpc.newBlockingStub(localChannel);
      // Each register is a blocking call. The first failure throws out of start after every server
      // is already running, and the finally block still closes the channel.
      getServiceDescriptors().forEach(serviceRegistry::register);
    } finally {
      ((ManagedChannel) localChannel).shutdownNow();
    }
    return this;
  }

  @Override
  public Server shutdown() {
    for (ServerAndServices serverAndServices : serverList) {
      serverAndServices.getServer().shutdown();
    }
    return this;
  }

  @Override
  public Server shutdownNow() {
    for (ServerAndServices serverAndServices : serverList) {
      serverAndServices.getServer().shutdownNow();
    }
    return this;
  }

  @Override
  public boolean isShutdown() {
    return serverList.stream().allMatch(serverAndServices ->
      serverAndServices.getServer().isShutdown()
    );
  }

  @Override
  public boolean isTerminated() {
    return serverList.stream().allMatch(serverAndServices ->
      serverAndServices.getServer().isTerminated()
    );
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    try {
      // allMatch stops at the first server that times out or fails, so later servers are not
      // awaited. Each server gets the full timeout, so the total wait can reach the server count
      // times the timeout.
      return serverList.stream().allMatch(serverAndServices -> {
        try {
          return serverAndServices.getServer().awaitTermination(timeout, unit);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // The interrupt flag is restored, and the exception is wrapped to leave the lambda. It
          // is unwrapped below and rethrown as the original InterruptedException.
          throw new RuntimeException(e);
        }
      });
    } catch (RuntimeException e) {
      if (e.getCause() instanceof InterruptedException) {
        throw (InterruptedException) e.getCause();
      }
      throw e;
    }

  }

  @Override
  public void awaitTermination() throws InterruptedException {
    // Waits for each server in turn, so this returns only after every server has terminated.
    for (ServerAndServices serverAndService : serverList) {
      serverAndService.getServer().awaitTermination();
    }
  }

  private Stream<ServiceDescriptor> getServiceDescriptors() {
    return serverList.stream()
      .flatMap(serverAndServices ->
        serverAndServices.getServiceDescriptors().stream()
      );
  }
}
