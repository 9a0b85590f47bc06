/*
 * Turns the collated services into a list of server pairs, one per port. build puts the
 * primary-port server first, holding every primary service, then adds one server per non-primary
 * service on that service's own port. buildServerAndService registers each service on both an
 * in-process and a Netty builder, wraps the Netty copies with the interceptors, and applies TLS
 * and the inbound size limit. It also records one descriptor per service. LocalAndDefaultServer
 * then lets callers start, stop and await both servers as one.
 */
package com.ixsadex.fusion.grpc;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.client.DefaultConnectorClientManager;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.channel.SslContextBuilderFactory;
import com.ixsadex.fusion.service.spi.ServiceCollator;

import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.services.ProtoReflectionService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

/**
 * Builds the gRPC servers for the collated services. Each server pairs a Netty server, using TLS when it is enabled,
 * with an InProcess server: LOCAL for the primary server, LOCAL:port for each other one.
 */
public final class SSLServerBuilders {
  private final SslContextBuilderFactory sslContextBuilderFactory;
  
  public SSLServerBuilders(SslContextBuilderFactory sslContextBuilderFactory) {
    this.sslContextBuilderFactory = sslContextBuilderFactory;
  }
  
  /**
   * Example: primary service A plus services B on port 9001 and C on 9002 give three entries:
   * LOCAL on the primary port with A, LOCAL:9001 with B and LOCAL:9002 with C. The primary entry
   * is built even when no service is primary.
   */
  public List<FusionGrpcServer.ServerAndServices> build(ServiceCollator serviceCollator, Executor executor, List<ServerInterceptor> interceptors) {
    List<FusionGrpcServer.ServerAndServices> servers = new ArrayList<>();
    //add First PrimaryServer.
    servers.add(buildServerAndService("LOCAL", serviceCollator.getPrimaryPort(), serviceCollator.serviceWithAddressStream().filter(service -> service.isPrimary()), executor, interceptors));
    //add all other non primary servers.
    servers.addAll(
        serviceCollator.serviceWithAddressStream()
            .filter(((Predicate<ServiceCollator.ServiceWithAddress>) ServiceCollator.ServiceWithAddress::isPrimary).negate())
            .map(service -> buildServerAndService("LOCAL:" + service.getPort(), service.getPort(), Stream.of(service), executor, interceptors))
            .collect(Collectors.toList()));
    return servers;
  }
  
  private FusionGrpcServer.ServerAndServices buildServerAndService(String localName, int port, Stream<ServiceCollator.ServiceWithAddress> services, Executor executor, List<ServerInterceptor> interceptors) {
    // The in-process server runs handlers directly on the calling thread; the executor argument
    // only reaches the Netty builder.
    InProcessServerBuilder inProcessServerBuilder = InProcessServerBuilder.forName(localName).directExecutor();
    //first add interceptors to local grpc service keeping order into account.
    interceptors.forEach(inProcessServerBuilder::intercept);
  
    NettyServerBuilder nettyBuilder = newNettyBuilder(port, executor);
    //add reflection service
    nettyBuilder.addService(ProtoReflectionService.newInstance());
    
    List<ServiceDescriptor> serviceDescriptors =
        services
            .peek(service -> {
              ServerServiceDefinition serviceDef = service.getServiceDefinition();
              //First add services into local grpc service keeping order into account.
              inProcessServerBuilder.addService(serviceDef);
              // Interceptors were already added builder-wide to the in-process server above; Netty
              // gets them per service instead, which leaves the reflection service unintercepted.
              if (interceptors.isEmpty()) {
                //nothing to add just use the service definition as is.
                nettyBuilder.addService(serviceDef);
              } else {
                // A copy of the list is passed, so later changes to the caller's list do not reach
                // this definition.
                nettyBuilder.addService(
                    ServerInterceptors.intercept(serviceDef, Lists.newArrayList(interceptors)));
              }
            })
            .map(service -> DefaultServiceCollator.toServiceDescriptor(service))
            .collect(Collectors.toList());
  
    // If the context cannot be built, the checked SSLException is rethrown unchecked and no server
    // is returned for this port.
    if (sslContextBuilderFactory.isServerTlsEnabled()) {
      try {
        nettyBuilder.sslContext(sslContextBuilderFactory.getServerSslContextBuilder().build());
      } catch (SSLException e) {
        throw new RuntimeException("Could not set the ssl context on grpc server side", e);
      }
    }
  
    // The constant is in megabytes and is converted to bytes here; a value of 4 becomes 4 * 1024 *
    // 1024 = 4194304 bytes.
    nettyBuilder.maxInboundMessageSize(DefaultConnectorClientManager.SERVER_MAX_INBOUND_MESSAGE_SIZE * 1024 * 1024); // megabytes
    
    Server delegateServer = nettyBuilder.build();
    
    Server localServer = inProcessServerBuilder.build();
    
    return new FusionGrpcServer.ServerAndServices(new LocalAndDefaultServer(delegateServer, localServer), serviceDescriptors);
  }
  
  private static NettyServerBuilder newNettyBuilder(int port, Executor executor) {
    NettyServerBuilder build =
        NettyServerBuilder.forAddress(new InetSocketAddress(FusionGrpcSystemProperties.GRPC_SERVER_BIND_ADDRESS, port));
    
    if (executor != null) {
      build.executor(executor);
    }
    
    return build;
  }
  
  /**
   * Presents the Netty server and its in-process twin as one Server, forwarding each lifecycle
   * call to the in-process one first.
   */
  private static final class LocalAndDefaultServer extends Server {
    private final Server delegate;
    private final Server local;
    
    public LocalAndDefaultServer(Server delegate, Server local) {
      this.delegate = delegate;
      this.local = local;
    }
    
    @Override
    public Server start() throws IOException {
      // If starting the in-process server throws, the Netty server is never started.
      local.start();
      delegate.start();
      return this;
    }
    
    @Override
    public Server shutdown() {
      local.shutdown();
      delegate.shutdown();
      return this;
    }
    
    @Override
    public Server shutdownNow() {
      local.shutdownNow();
      delegate.shutdownNow();
      return this;
    }
    
    @Override
    public boolean isShutdown() {
      return local.isShutdown() && delegate.isShutdown();
    }
    
    @Override
    public boolean isTerminated() {
      return local.isTerminated() && delegate.isTerminated();
    }
    
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      // Each server gets the full timeout, so the total wait can reach twice the timeout. If the
      // in-process server does not finish in time, the Netty server is not awaited and false is
      // returned.
      return local.awaitTermination(timeout, unit) && delegate.awaitTermination(timeout, unit);
    }
    
    @Override
    public void awaitTermination() throws InterruptedException {
      local.awaitTermination();
      delegate.awaitTermination();
    }
  }
}
